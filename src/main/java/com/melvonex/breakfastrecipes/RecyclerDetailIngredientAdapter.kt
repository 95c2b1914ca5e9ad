/*
 * Lists ingredients as text rows, and a tap writes the ingredient with the recipe id and name to
 * the shoppinglist table through the adapter's own DatabaseHandler, then shows a toast. Nothing is
 * checked for duplicates, so tapping twice stores two rows.
 */
package com.melvonex.breakfastrecipes

import android.app.Activity
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast
import androidx.recyclerview.widget.RecyclerView

/** A recipe's ingredients; a tap puts the ingredient on the shopping list under that recipe. */
class RecyclerDetailIngredientAdapter(val context: Context, val activity: Activity, val id: String,
                                      val recipename: String, val ingredients: ArrayList<String>) :
    RecyclerView.Adapter<RecyclerDetailIngredientAdapter.IngredientHolder>() {
    /**
     * One handler per adapter, shared by every row's click listener.
     */
    private val db = DatabaseHandler(context)

    class IngredientHolder(view: View) : RecyclerView.ViewHolder(view) {
        val text: TextView = view.findViewById(R.id.ingredientTextview)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        IngredientHolder(LayoutInflater.from(context).inflate(R.layout.item_ingredient, parent, false))

    override fun onBindViewHolder(holder: IngredientHolder, position: Int) {
        val ingredient = ingredients[position]
        holder.text.text = ingredient
        // Set again on each bind, so a recycled row adds the ingredient it currently shows.
        holder.itemView.setOnClickListener {
            db.addIngredient(id, recipename, ingredient)
            Toast.makeText(activity, context.getString(R.string.added_to_shopping_list), Toast.LENGTH_SHORT).show()
        }
    }

    override fun getItemCount() = ingredients.size
}
