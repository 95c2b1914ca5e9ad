/*
 * Shows one card per (id, title) group from getIngredientTitles, with that group's ingredients
 * read from the database on each bind. The set of cards is fixed when the adapter is built, while
 * the ingredient lines reflect the table at the moment a card is bound.
 */
package com.melvonex.breakfastrecipes

import android.app.Activity
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView

/** The shopping list: a card per recipe title with its ingredients. */
class RecyclerShoppinglistAdapter(val context: Context, val activity: Activity, val titles: ArrayList<ItemShoppinglistTitleData>) :
    RecyclerView.Adapter<RecyclerShoppinglistAdapter.TitleHolder>() {
    private val db = DatabaseHandler(context)

    class TitleHolder(view: View) : RecyclerView.ViewHolder(view) {
        val title: TextView = view.findViewById(R.id.titleTextview)
        val ingredients: TextView = view.findViewById(R.id.ingredientTextview)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        TitleHolder(LayoutInflater.from(context).inflate(R.layout.item_shoppinglist, parent, false))

    override fun onBindViewHolder(holder: TitleHolder, position: Int) {
        val title = titles[position]
        holder.title.text = title.title
        // One bullet line per stored ingredient, e.g. ["2 eggs", "milk"] gives "• 2 eggs\n• milk";
        // a group with no rows gives empty text.
        holder.ingredients.text = db.getIngredients(title.id, title.title).joinToString("\n") { "• $it" }
    }

    override fun getItemCount() = titles.size
}
