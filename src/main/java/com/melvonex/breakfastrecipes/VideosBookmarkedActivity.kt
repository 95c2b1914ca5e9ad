/*
 * Shows the videos bookmarked in the local database, rebuilding the list on every resume so that
 * bookmarks changed on other screens appear on return.
 */
package com.melvonex.breakfastrecipes

/** The videos bookmarked on this device. */
class VideosBookmarkedActivity : GridActivity() {
    override fun load() {
        supportActionBar?.title = getString(R.string.bookmarked_videos)
    }

    override fun onResume() {
        super.onResume()
        showList(RecyclerVideoAdapter(this, this, db.getVideoBookmarks(), ArrayList()), R.string.no_bookmarks)
    }
}
