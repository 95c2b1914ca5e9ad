/*
 * Renders home items as two view types chosen by getItemViewType: picture tiles and native ad
 * frames. A tile opens GridActivity with a taggrid address built from its caption and language, so
 * the category list is loaded and cached like any grid page. An ad frame requests a new native ad
 * each time it is bound, and only when that ad arrives is its view inflated, placed in the frame
 * and the frame made visible.
 */
package com.melvonex.breakfastrecipes

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.google.android.gms.ads.AdLoader
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.nativead.NativeAdView
import java.net.URLEncoder

/** Home grid: a tile per category opening its recipe list; "-" items are native-ad slots, hidden until an ad arrives. */
class RecyclerHomeAdapter(val context: Context, val activity: Activity, val items: ArrayList<ItemHomeData>) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    class TileHolder(view: View) : RecyclerView.ViewHolder(view) {
        val image: ImageView = view.findViewById(R.id.itemImageview)
        val text: TextView = view.findViewById(R.id.itemTextview)
    }

    /**
     * onBindViewHolder casts itemView to FrameLayout, so item_home_ad's root must be one.
     */
    class AdHolder(view: View) : RecyclerView.ViewHolder(view)

    /**
     * Only source is checked: an item whose source is "-" is an ad slot whatever its other fields
     * hold.
     */
    override fun getItemViewType(position: Int) = if (items[position].source == "-") AD else TILE

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(context)
        if (viewType == AD) {
            return AdHolder(inflater.inflate(R.layout.item_home_ad, parent, false))
        }
        val view = inflater.inflate(R.layout.item_recipe, parent, false)
        // Overrides the layout's width so the tile fills its grid cell.
        view.layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT
        return TileHolder(view)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val item = items[position]
        if (holder is AdHolder) {
            val frame = holder.itemView as FrameLayout
            // A new AdLoader and AdRequest are built on every bind, including when a recycled
            // frame comes back on screen.
            AdLoader.Builder(context, context.getString(R.string.native_ad_unit_content)).forNativeAd { nativeAd ->
                val adView = LayoutInflater.from(context).inflate(R.layout.nativead_detail2, null) as NativeAdView
                adView.headlineView = adView.findViewById(R.id.contentad_headline)
                (adView.headlineView as TextView).text = nativeAd.headline
                adView.setNativeAd(nativeAd)
                // Clears any earlier ad first, so the frame holds one ad view at a time.
                frame.removeAllViews()
                frame.addView(adView)
                frame.visibility = View.VISIBLE
            }.build().loadAd(AdRequest.Builder().build())
            return
        }
        // Every holder that is not an AdHolder was created as a TileHolder in onCreateViewHolder.
        holder as TileHolder
        Glide.with(context).load(item.source).placeholder(R.drawable.placeholder_picture).centerCrop().into(holder.image)
        holder.text.text = item.qsource
        holder.itemView.setOnClickListener {
            // The caption is URL-encoded and lang appended as is; e.g. "Eggs & Toast" with lang en
            // gives category=Eggs+%26+Toast&lang=en.
            val url = "https://recipes.example/" + context.getString(R.string.hbrecipes2) + "/commoncodes/" +
                    "taggrid.php?category=" + URLEncoder.encode(item.qsource, "utf-8") + "&lang=" + item.lang
            val intent = Intent(activity, GridActivity::class.java)
            intent.putExtra("url", url)
            intent.putExtra("pageTitle", item.qsource)
            intent.putExtra("sortable", "no")
            activity.startActivity(intent)
        }
    }

    override fun getItemCount() = items.size

    companion object {
        /**
         * View type ids returned by getItemViewType and checked in onCreateViewHolder.
         */
        const val TILE = 0
        const val AD = 1
    }
}
