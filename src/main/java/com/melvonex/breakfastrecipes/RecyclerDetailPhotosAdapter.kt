/*
 * Shows each photo as a tile with the picture loaded by Glide and the sender's name as caption,
 * reusing RecyclerHomeAdapter's TileHolder and the item_recipe layout. A tap hands the photo
 * address to DetailActivity's photoPreviewDialog, so this adapter needs that activity, not just
 * any Activity.
 */
package com.melvonex.breakfastrecipes

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide

/** The users' photos of a recipe; a tap opens the photo preview. */
class RecyclerDetailPhotosAdapter(val context: Context, val activity: DetailActivity, val photos: ArrayList<ItemPhotoData>) :
    RecyclerView.Adapter<RecyclerHomeAdapter.TileHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        RecyclerHomeAdapter.TileHolder(LayoutInflater.from(context).inflate(R.layout.item_recipe, parent, false))

    override fun onBindViewHolder(holder: RecyclerHomeAdapter.TileHolder, position: Int) {
        val photo = photos[position]
        // The placeholder stays until Glide has the photo, and centerCrop fills the tile.
        Glide.with(context).load(photo.photourl).placeholder(R.drawable.placeholder_picture).centerCrop().into(holder.image)
        holder.text.text = photo.username
        holder.itemView.setOnClickListener {
            activity.photoPreviewDialog(photo.photourl)
        }
    }

    override fun getItemCount() = photos.size
}
