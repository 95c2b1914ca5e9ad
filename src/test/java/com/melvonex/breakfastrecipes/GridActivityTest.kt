/*
 * Opens GridActivity directly with the url, pageTitle and sortable extras that a tag click would
 * send. It then checks that the list the server returns for that URL fills the grid under the
 * given title.
 */
package com.melvonex.breakfastrecipes

import android.content.Intent
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class GridActivityTest {
    @Test
    fun showsTheListOfTheServerUnderItsTitle() {
        val context = TestHost.prepare()
        val intent = Intent(context, GridActivity::class.java)
            .putExtra("url", "https://recipes.example/hbrecipes2/commoncodes/taggrid.php?category=Sweet&lang=en")
            .putExtra("pageTitle", "#Sweet").putExtra("sortable", "no")
        val grid = Robolectric.buildActivity(GridActivity::class.java, intent).setup().get()
        val list = grid.findViewById<RecyclerView>(R.id.gridlist)
        // The adapter may be absent until the response arrives, so a null adapter counts as zero
        // items while polling.
        assertTrue(TestHost.waitFor { (list.adapter?.itemCount ?: 0) > 0 })
        // the four sweet recipes, most liked first
        assertEquals(4, list.adapter!!.itemCount)
        assertEquals("103", (list.adapter as RecyclerRecipeRecommendAdapter).items[0].qsource)
        assertEquals("#Sweet", grid.supportActionBar!!.title)
    }
}
