/*
 * Covers the favourites, search, ingredient finder, settings and user recipe screens under
 * Robolectric, with TestHost.prepare run before each test. Screens that load from the server are
 * polled with TestHost.waitFor until a view shows the data. Clicks that open another screen are
 * checked through the intent Robolectric records as the next started activity, and results() then
 * builds that intent into a grid by hand.
 */
package com.melvonex.breakfastrecipes

import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.Button
import android.widget.RadioGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** The screens that the first commit starts and that held nothing: favourites, search, finder, settings, user recipes. */
@RunWith(RobolectricTestRunner::class)
class ScreensTest {
    private lateinit var context: Context

    @Before
    fun setUp() {
        context = TestHost.prepare()
    }

    private fun results(intent: Intent): RecyclerRecipeRecommendAdapter {
        val grid = Robolectric.buildActivity(GridActivity::class.java, intent).setup().get()
        // waitFor gives false after its 10 s default, so assertTrue turns a timeout into a test
        // failure rather than a cast of a null adapter.
        assertTrue(TestHost.waitFor { grid.gridlist.adapter != null })
        return grid.gridlist.adapter as RecyclerRecipeRecommendAdapter
    }

    @Test
    fun favouritesListTheKeptRecipes() {
        val empty = Robolectric.buildActivity(FavoritesActivity::class.java).setup().get()
        assertEquals(View.VISIBLE, empty.emptyTextview.visibility)
        assertEquals("No favourites yet", empty.emptyTextview.text)
        // Writes the favourite straight into the local database and builds a new activity, so the
        // list is read after the row exists; empty strings fill the other columns.
        DatabaseHandler(context).addFavoriteRecipe(104, "Banana Smoothie", "https://appmedia.example/recipes/104.jpg", "5 min", "", "", "", "", "")
        val favourites = Robolectric.buildActivity(FavoritesActivity::class.java).setup().get()
        assertEquals(View.GONE, favourites.emptyTextview.visibility)
        // Lets the grid lay out its rows, since findViewHolderForAdapterPosition gives null for a
        // row not yet laid out.
        TestHost.waitFor(300) { false }
        favourites.gridlist.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        assertEquals("104", shadowOf(favourites).nextStartedActivity.getStringExtra("id"))
    }

    @Test
    fun searchAndFinderOpenTheServersMatches() {
        // Each triple is a screen, the text typed into it and the recipe ids expected on its
        // result list, in that order.
        for ((screen, text, ids) in listOf(Triple(SearchActivity::class.java, "pancake", listOf("101")),
            Triple(RecipeStoreActivity::class.java, "eggs", listOf("101", "106", "102")))) {
            val search = Robolectric.buildActivity(screen).setup().get()
            // With the field still empty, a direct search() call must answer with this toast.
            search.search()
            assertEquals("Please type something first", ShadowToast.getTextOfLatestToast())
            search.searchEditText.setText(text)
            search.findViewById<Button>(R.id.searchButton).performClick()
            val list = shadowOf(search).nextStartedActivity
            assertEquals(text, list.getStringExtra("pageTitle"))
            assertEquals(ids, results(list).items.map { it.qsource })
        }
    }

    @Test
    fun settingsKeepTheThemeAndShowThePrivacyPolicy() {
        val settings = Robolectric.buildActivity(SettingsActivity::class.java).setup()
        // Checking the dark button must store 2 under theme_selection at once, before any
        // recreate.
        settings.get().findViewById<RadioGroup>(R.id.themeRadioGroup).check(R.id.themeDark)
        assertEquals(2, context.getSharedPreferences("pref", 0).getInt("theme_selection", 0))
        val recreated = settings.recreate().get()
        assertEquals(R.style.DarkTheme, context.getSharedPreferences("pref", 0).getInt("theme", 0))
        // A new HomeActivity is expected to pick up the stored theme as themeflag 1.
        assertEquals(1, Robolectric.buildActivity(HomeActivity::class.java).setup().get().themeflag)
        assertTrue(recreated.findViewById<TextView>(R.id.privacy).text.contains("Privacy Policy"))
        recreated.findViewById<Button>(R.id.privacyweb).performClick()
        assertEquals("http://www.policy-site.example/privacy.php", shadowOf(recreated).nextStartedActivity.dataString)
    }

    @Test
    fun userRecipesShowFromTheServer() {
        val intent = Intent(context, MyRecipeDetailActivity::class.java).putExtra("id", "u1").putExtra("frompage", "home")
            .putExtra("url", "https://appbackend.example/hbrecipes2/commoncodes/myrecipedetail2.php?id=u1").putExtra("pageTitle", "Grandma's Waffles")
        val recipe = Robolectric.buildActivity(MyRecipeDetailActivity::class.java, intent).setup().get()
        val name = recipe.findViewById<TextView>(R.id.recipenameTextview)
        // The name text stays empty until the server's answer is shown, so it marks the end of
        // loading.
        assertTrue(TestHost.waitFor { name.text.isNotEmpty() })
        assertEquals("Grandma's Waffles", name.text)
        assertEquals("Dana", recipe.findViewById<TextView>(R.id.authernametext).text)
        assertEquals("Mix everything.\n\nBake in a hot waffle iron.", recipe.findViewById<TextView>(R.id.directionsTextview).text)
    }
}
