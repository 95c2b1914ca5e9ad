/*
 * Tests the shopping list screen. Ingredients reach it through a recipe's DetailActivity, whose
 * ingredient rows are clicked, and the list then shows one card per recipe with bullet lines.
 * Personal items come through the floating button's dialog. cards() reads every card back as title
 * and text, so a whole list compares in one assertion.
 */
package com.melvonex.breakfastrecipes

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class ShoppinglistActivityTest {
    private lateinit var context: Context

    @Before
    fun setUp() {
        context = TestHost.prepare()
    }

    private fun list() = Robolectric.buildActivity(ShoppinglistActivity::class.java).setup().get()

    /**
     * The !! make the test fail if the list has no adapter or a row isn't laid out yet.
     */
    private fun ShoppinglistActivity.cards() = (0 until shoppinglist.adapter!!.itemCount).map { position ->
        val card = shoppinglist.findViewHolderForAdapterPosition(position)!!.itemView
        card.findViewById<TextView>(R.id.titleTextview).text.toString() to card.findViewById<TextView>(R.id.ingredientTextview).text.toString()
    }

    /**
     * rows are positions in the recipe's ingredient list, so 0 and 1 pick its first two
     * ingredients.
     */
    private fun addFromRecipe(id: String, vararg rows: Int) {
        val intent = Intent(context, DetailActivity::class.java)
            .putExtra("url", "https://appbackend.example/hbrecipes2/commoncodes/searchdetails4.php?id=$id&lang=en")
            .putExtra("id", id).putExtra("lang", "en").putExtra("pageTitle", "")
        val detail = Robolectric.buildActivity(DetailActivity::class.java, intent).setup().get()
        assertTrue(TestHost.waitFor { (detail.ingredientlist.adapter?.itemCount ?: 0) > 0 })
        for (row in rows) {
            detail.ingredientlist.findViewHolderForAdapterPosition(row)!!.itemView.performClick()
        }
    }

    @Test
    fun ingredientsOfRecipesShowUnderTheirRecipes() {
        addFromRecipe("101", 0, 1)
        // Only position 3 of recipe 102 is taken, so its card is expected to hold one line.
        addFromRecipe("102", 3)
        val shopping = list()
        // Runs the looper the full 500 ms so the cards are laid out before cards() reads them.
        TestHost.waitFor(500) { false }
        assertEquals(View.GONE, shopping.tv1.visibility)
        assertEquals(listOf("Fluffy Pancakes" to "• 2 cups flour\n• 2 eggs", "Cheese Omelette" to "• salt & pepper"), shopping.cards())
    }

    @Test
    fun personalItemsAreAddedAndEmptyOnesIgnored() {
        val shopping = list()
        assertEquals(View.VISIBLE, shopping.tv1.visibility)
        assertEquals(View.VISIBLE, shopping.tv2.visibility)
        assertNull(shopping.shoppinglist.adapter)
        // The empty text goes first: after it the adapter must still be null, and only the second
        // entry may reach the list.
        for (text in listOf("", "Coffee beans")) {
            shopping.shoppinglistButtonFloat.performClick()
            val dialog = ShadowAlertDialog.getLatestAlertDialog()
            dialog.findViewById<EditText>(R.id.ingredient).setText(text)
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
            TestHost.waitFor(300) { false }
            if (text == "") {
                assertNull(shopping.shoppinglist.adapter)
            }
        }
        assertEquals(listOf("Personal shopping list" to "• Coffee beans"), shopping.cards())
        // Picking the videos tab must start VideosActivity.
        shopping.bottomNavigationView.selectedItemId = R.id.videos
        assertEquals(VideosActivity::class.java.name, shadowOf(shopping).nextStartedActivity.component!!.className)
    }
}
