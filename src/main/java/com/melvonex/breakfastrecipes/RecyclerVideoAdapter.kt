/*
 * Shows videos and recommended videos as one list of picture tiles, the recommended ones after the
 * videos, using RecyclerHomeAdapter's TileHolder. A tap starts VideoPreviewActivity with the
 * item's address, picture, author, author picture and title as extras; the description is not
 * passed.
 */
package com.melvonex.breakfastrecipes

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide

/** Video tiles (picture and title), the videos then the recommended ones; a tap opens the video. */
class RecyclerVideoAdapter(val context: Context, val activity: Activity, videos: ArrayList<ItemVideoData>,
                           recommended: ArrayList<ItemVideoData>) : RecyclerView.Adapter<RecyclerHomeAdapter.TileHolder>() {
    /**
     * Joined once at construction into a new list, so later changes to either argument do not
     * reach the adapter.
     */
    private val items = videos + recommended

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerHomeAdapter.TileHolder {
        val view = LayoutInflater.from(context).inflate(R.layout.item_recipe, parent, false)
        // Overrides the layout's width so the tile fills its cell.
        view.layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT
        return RecyclerHomeAdapter.TileHolder(view)
    }

    override fun onBindViewHolder(holder: RecyclerHomeAdapter.TileHolder, position: Int) {
        val item = items[position]
        Glide.with(context).load(item.storyimgurl).placeholder(R.drawable.placeholder_picture).centerCrop().into(holder.image)
        // Entity decoding applies only to the caption; the storytitle extra carries the raw text.
        holder.text.text = HtmlContentCleaner().htmlcontentclearer(item.storytitle)
        holder.itemView.setOnClickListener {
            val intent = Intent(activity, VideoPreviewActivity::class.java)
            intent.putExtra("storyurl", item.storyurl)
            intent.putExtra("storyimgurl", item.storyimgurl)
            intent.putExtra("auther", item.auther)
            intent.putExtra("autherimg", item.autherimg)
            intent.putExtra("storytitle", item.storytitle)
            activity.startActivity(intent)
        }
    }

    override fun getItemCount() = items.size
}
