/*
 * Binds recipe cards into RecyclerHomeAdapter's TileHolder with the picture from source and the
 * duration as caption. A tap starts DetailActivity with the searchdetails4 address for the card's
 * recipe id and language, plus id and lang as their own extras and an empty pageTitle.
 */
package com.melvonex.breakfastrecipes

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide

/** Recipe cards (picture and duration); a tap opens the recipe. */
class RecyclerRecipeRecommendAdapter(val context: Context, val activity: Activity, val items: ArrayList<ItemHomePersonal>) :
    RecyclerView.Adapter<RecyclerHomeAdapter.TileHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        RecyclerHomeAdapter.TileHolder(LayoutInflater.from(context).inflate(R.layout.item_recipe, parent, false))

    override fun onBindViewHolder(holder: RecyclerHomeAdapter.TileHolder, position: Int) {
        val item = items[position]
        Glide.with(context).load(item.source).placeholder(R.drawable.placeholder_picture).centerCrop().into(holder.image)
        holder.text.text = item.duration
        holder.itemView.setOnClickListener {
            // qsource and lang go into the address without encoding; e.g. id 42 and lang en give
            // searchdetails4.php?id=42&lang=en.
            val urlarg = "https://appbackend.example/" + context.getString(R.string.hbrecipes2) +
                    "/commoncodes/searchdetails4.php?id=" + item.qsource + "&lang=" + item.lang
            val intent = Intent(activity, DetailActivity::class.java)
            intent.putExtra("url", urlarg)
            intent.putExtra("id", item.qsource)
            intent.putExtra("lang", item.lang)
            intent.putExtra("pageTitle", "")
            activity.startActivity(intent)
        }
    }

    override fun getItemCount() = items.size
}
