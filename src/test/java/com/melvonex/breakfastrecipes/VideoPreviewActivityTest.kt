/*
 * Tests the video preview screen, the bookmarked videos list and the videos tab. open() builds a
 * preview from the extras it reads, with a title of "A &amp; B" so the first test checks that the
 * entity is decoded. Besides the cued video and the related grid, the tests cover the subscribe
 * button shown for the originals author, bookmarks kept in the activity's database and the share
 * intent. They also cover reports, after which a blocked video or channel finishes when opened.
 */
package com.melvonex.breakfastrecipes

import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.RadioButton
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.google.android.youtube.player.YouTubePlayerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class VideoPreviewActivityTest {
    private lateinit var context: Context

    @Before
    fun setUp() {
        context = TestHost.prepare()
    }

    private fun open(video: String, auther: String = "Morning Kitchen"): VideoPreviewActivity {
        val intent = Intent(context, VideoPreviewActivity::class.java).putExtra("storyurl", "https://www.youtube.com/watch?v=$video")
            .putExtra("storyimgurl", "https://appmedia.example/videos/$video.jpg").putExtra("auther", auther)
            .putExtra("autherimg", "https://appmedia.example/users/a.jpg").putExtra("storytitle", "A &amp; B")
        return Robolectric.buildActivity(VideoPreviewActivity::class.java, intent).setup().get()
    }

    /**
     * Waits up to 10 s for the list to fill and returns its item count, or 0 if it never filled.
     */
    private fun grid(list: RecyclerView) = TestHost.waitFor { (list.adapter?.itemCount ?: 0) > 0 }.let { list.adapter?.itemCount ?: 0 }

    @Test
    fun cuesTheVideoAndShowsTheOriginalsGrid() {
        val video = open("pancake01")
        // The cued id is expected to be the part after v= in the storyurl extra.
        assertEquals("pancake01", video.findViewById<YouTubePlayerView>(R.id.playerview).cuedVideoId)
        assertEquals("A & B", video.storytitleTextView.text)
        assertEquals(4, grid(video.recyclervideos))
        assertEquals(View.GONE, video.subscribe.visibility)
        // Position 1 of the related grid is expected to open omelet02.
        video.recyclervideos.findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        assertEquals("https://www.youtube.com/watch?v=omelet02", shadowOf(video).nextStartedActivity.getStringExtra("storyurl"))
    }

    @Test
    fun originalsShowSubscribeInsteadOfTheGrid() {
        val video = open("oats03", "Food Book Originals")
        assertEquals(View.VISIBLE, video.subscribe.visibility)
        assertEquals(View.GONE, video.recyclervideos.visibility)
        video.subscribe.performClick()
        val channel = shadowOf(video).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, channel.action)
        assertTrue(channel.dataString!!.startsWith("https://www.youtube.com/channel/"))
    }

    @Test
    fun bookmarksAreKeptListedAndRemoved() {
        val video = open("toast04")
        video.storybookmark.performClick()
        // createdFromResId names the resource the image was last set from, so it tells the
        // bookmarked icon from the plain one.
        assertEquals(R.drawable.faverg, shadowOf(video.storybookmark.drawable).createdFromResId)
        assertEquals(1, video.db.getVideoBookmarksCount("toast04"))
        // The bookmarked list is built anew after each change so it reads the current rows.
        val bookmarked = Robolectric.buildActivity(VideosBookmarkedActivity::class.java).setup().get()
        assertEquals(1, bookmarked.gridlist.adapter!!.itemCount)
        video.storybookmark.performClick()
        assertEquals(R.drawable.ic_bookmark_border_black_24dp, shadowOf(video.storybookmark.drawable).createdFromResId)
        assertEquals(0, Robolectric.buildActivity(VideosBookmarkedActivity::class.java).setup().get().gridlist.adapter!!.itemCount)
    }

    @Test
    fun sharesTheWatchLink() {
        val video = open("pancake01")
        video.storyshare.performClick()
        // The share intent arrives wrapped in EXTRA_INTENT of the started one, as a chooser sends
        // it.
        val share = shadowOf(video).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("Watch this recipe video: https://www.youtube.com/watch?v=pancake01", share.getStringExtra(Intent.EXTRA_TEXT))
    }

    /**
     * choice is the id of a radio button in the report dialog; after the positive button and 500
     * ms of looper time the screen must be finishing.
     */
    private fun report(video: VideoPreviewActivity, choice: Int) {
        video.report.performClick()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        dialog.findViewById<RadioButton>(choice)!!.isChecked = true
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        TestHost.waitFor(500) { false }
        assertTrue(video.isFinishing)
    }

    @Test
    fun reportsBlockTheVideoOrItsChannel() {
        // radio0 blocks the single video: reopening it finishes at once with the blocked toast,
        // while omelet02 still opens.
        report(open("pancake01"), R.id.radio0)
        assertTrue(open("pancake01").isFinishing)
        assertEquals(context.getString(R.string.blocked_content), ShadowToast.getTextOfLatestToast())
        assertFalse(open("omelet02").isFinishing)
        // radio1 blocks the author's channel, so another video by the same author also finishes on
        // opening.
        report(open("toast04", "Crumb Club"), R.id.radio1)
        assertTrue(open("other05", "Crumb Club").isFinishing)
    }

    @Test
    fun theVideosTabShowsTheServersVideos() {
        val videos = Robolectric.buildActivity(VideosActivity::class.java).setup().get()
        assertEquals(4, grid(videos.gridlist))
        videos.gridlist.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        assertEquals(VideoPreviewActivity::class.java.name, shadowOf(videos).nextStartedActivity.component!!.className)
    }
}
