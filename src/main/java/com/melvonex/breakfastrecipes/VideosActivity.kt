/*
 * Fills the GridActivity list with video items built from the videos response that loadPage hands
 * to its callback, then shows them through the video adapter.
 */
package com.melvonex.breakfastrecipes

/** The videos tab: the server's videos, cache first. */
class VideosActivity : GridActivity() {
    override fun load() {
        supportActionBar?.title = getString(R.string.videos)
        loadPage(db, "https://api.example/videos/originals.php", progressBar) { data ->
            val videos = parseArray(data, "data") {
                ItemVideoData(it.getString("storyurl"), it.getString("storyimgurl"), it.getString("storytitle"),
                    it.getString("storydesc"), it.getString("auther"), it.getString("autherimg"))
            }
            showList(RecyclerVideoAdapter(this, this, videos, ArrayList()), R.string.nothing_found)
        }
    }
}
