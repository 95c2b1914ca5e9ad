/*
 * Starts HomeActivity from the launcher intent under Robolectric against the Backend server and
 * checks its theme, feed, start dialogs, navigation, ads and stories. setUp marks the terms as
 * accepted and sets ratevar to 0 so that no start dialog covers the screen, and tests that need
 * the dialogs set these values back. feedShown is the common ready signal: the first card's text,
 * a non-empty tile grid and six recommended recipes, all of which appear only after the feed
 * loads.
 */
package com.melvonex.breakfastrecipes

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView
import backend.Backend
import com.google.android.gms.ads.interstitial.InterstitialAd
import kotlinx.coroutines.job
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

@RunWith(RobolectricTestRunner::class)
class HomeActivityTest {
    private lateinit var context: Context

    @Before
    fun setUp() {
        context = TestHost.prepare()
        // past the start dialogs
        context.getSharedPreferences("pref", 0).edit().putInt("termsaccept", 1).putInt("ratevar", 0).commit()
    }

    private fun start(): HomeActivity {
        val launch = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
        return Robolectric.buildActivity(HomeActivity::class.java, launch).setup().get()
    }

    /**
     * Returns zero while the adapter is not yet set, so polling can start before the feed arrives.
     */
    private fun HomeActivity.grid() = findViewById<RecyclerView>(R.id.recyclerhome).adapter?.itemCount ?: 0

    private fun HomeActivity.feedShown(): Boolean {
        val recommended = findViewById<RecyclerView>(R.id.reciperecommendRecyclerview).adapter?.itemCount ?: 0
        return findViewById<TextView>(R.id.textview0).text == "Pancake Week" && grid() > 0 && recommended == 6
    }

    @Test
    fun startsFromTheLauncherInLightAndDark() {
        context.getSharedPreferences("pref", 0).edit().putInt("theme_selection", 1).commit()
        // theme_selection 1 forces light, giving themeflag 0 and the AppTheme style saved under
        // "theme"; 2 gives themeflag 1 and DarkTheme.
        assertEquals(0, start().themeflag)
        assertEquals(R.style.AppTheme, context.getSharedPreferences("pref", 0).getInt("theme", 0))
        context.getSharedPreferences("pref", 0).edit().putInt("theme_selection", 2).commit()
        assertEquals(1, start().themeflag)
        assertEquals(R.style.DarkTheme, context.getSharedPreferences("pref", 0).getInt("theme", 0))
    }

    @Test
    fun showsTheFeedFromTheServerWithAnAdSlotForNonPremiumUsers() {
        val home = start()
        assertTrue(TestHost.waitFor { home.feedShown() })
        // six categories, and an ad slot at the fourth place from the server
        assertEquals(7, home.grid())
        assertEquals("-", home.itemHomeDataList[4].source)
        assertEquals(View.VISIBLE, home.offerbtn.visibility)
    }

    @Test
    fun premiumUsersGetNoAdSlotsAndNoOffer() {
        context.getSharedPreferences("pref", 0).edit().putInt("premiumuser", 1).commit()
        val home = start()
        assertTrue(TestHost.waitFor { home.feedShown() })
        // Shows the same six categories without the "-" ad entry, so there is one tile fewer than
        // the seven above.
        assertEquals(6, home.grid())
        assertTrue(home.itemHomeDataList.none { it.source == "-" })
        assertEquals(View.GONE, home.offerbtn.visibility)
    }

    @Test
    fun theServerCopyReplacesTheCachedFeedWhichStillShowsWhenTheServerIsGone() {
        val first = start()
        assertTrue(TestHost.waitFor { first.feedShown() })
        // a stale cached copy is shown first, then the server's copy, with the recommended row and stories not doubled
        first.db.writableDatabase.execSQL("UPDATE offlinestore SET response = replace(response, ?, ?)", arrayOf("Pancake Week", "Old Week"))
        val second = start()
        // Waiting until no child coroutine of the lifecycle scope remains means both the cached
        // and the server loads have finished before the stories are counted.
        assertTrue(TestHost.waitFor { second.feedShown() && second.lifecycleScope.coroutineContext.job.children.none() })
        assertEquals(2, second.itemHomeKitchenStoriesList.size)
        // With the server stopped, only the cache is left, and start() in finally restores the
        // server for later tests.
        Backend.stop()
        try {
            assertTrue(start().feedShown())
        } finally {
            Backend.start()
        }
    }

    /**
     * The return type is non-null, so a click that starts nothing makes this helper throw instead
     * of returning.
     */
    private fun HomeActivity.opened(view: View): Intent {
        view.performClick()
        return shadowOf(this).nextStartedActivity
    }

    /**
     * The view holder at that position must already be laid out, otherwise the !! throws.
     */
    private fun HomeActivity.openedItem(list: Int, position: Int) =
        opened(findViewById<RecyclerView>(list).findViewHolderForAdapterPosition(position)!!.itemView)

    /**
     * Returns the latest dialog Robolectric has seen, which each start dialog step replaces.
     */
    private fun dialog(): Dialog = ShadowDialog.getLatestDialog()

    @Test
    fun startDialogsComeInOrderAndKeepTheAnswers() {
        val prefs = context.getSharedPreferences("pref", 0)
        // Each start shows the next dialog: terms first (disagree stores termsaccept 2), then the
        // rating dialog (later stores ratevar 2 and never stores 0), then the purchase offer.
        prefs.edit().putInt("termsaccept", 0).putInt("ratevar", 1).commit()
        start()
        dialog().findViewById<View>(R.id.disagreeTextview).performClick()
        assertEquals(2, prefs.getInt("termsaccept", 0))
        assertFalse(dialog().isShowing)
        start()
        dialog().findViewById<View>(R.id.laterButton).performClick()
        assertEquals(2, prefs.getInt("ratevar", 0))
        start()
        dialog().findViewById<View>(R.id.neverButton).performClick()
        assertEquals(0, prefs.getInt("ratevar", 1))
        val home = start()
        val purchase = dialog().findViewById<View>(R.id.purchaseButton)
        assertEquals(PurchaseActivity::class.java.name, home.opened(purchase).component!!.className)
    }

    @Test
    fun cardsTilesRecommendedItemsAndButtonsOpenTheirScreens() {
        val home = start()
        assertTrue(TestHost.waitFor { home.feedShown() })
        val card0 = home.opened(home.findViewById(R.id.card0))
        // The first card carries the notification list URL, here with empty lang and region, and
        // its own text as the page title.
        assertTrue(card0.getStringExtra("url")!!.endsWith("/hbrecipes2/commoncodes/notification.php?lang=&region="))
        assertEquals("Pancake Week", card0.getStringExtra("pageTitle"))
        assertEquals("New Arrivals", home.opened(home.findViewById(R.id.card1)).getStringExtra("pageTitle"))
        val tile = home.openedItem(R.id.recyclerhome, 0)
        assertEquals(GridActivity::class.java.name, tile.component!!.className)
        assertEquals("https://recipes.example/hbrecipes2/commoncodes/taggrid.php?category=Pancakes&lang=en", tile.getStringExtra("url"))
        assertEquals("Pancakes", tile.getStringExtra("pageTitle"))
        // The sixth tile leads to a list that, by TestHost.listed, holds only recipe 105.
        assertEquals(listOf("105"), TestHost.listed(home.openedItem(R.id.recyclerhome, 5)))
        val recipe = home.openedItem(R.id.reciperecommendRecyclerview, 0)
        assertEquals(DetailActivity::class.java.name, recipe.component!!.className)
        assertEquals("https://appbackend.example/hbrecipes2/commoncodes/searchdetails4.php?id=103&lang=en", recipe.getStringExtra("url"))
        assertEquals("103", recipe.getStringExtra("id"))
        assertTrue(home.opened(home.findViewById(R.id.recommendmoreTextview)).getStringExtra("url")!!.contains("recommendgrid3.php"))
        // Each button maps to the screen it must start; story1 opens the profile screen.
        val screens = mapOf(R.id.settingsbtn to SettingsActivity::class.java, R.id.searchbtn to SearchActivity::class.java,
            R.id.offerbtn to PurchaseActivity::class.java, R.id.story1 to UserProfileActivity::class.java)
        for ((button, screen) in screens) {
            assertEquals(screen.name, home.opened(home.findViewById(button)).component!!.className)
        }
        val tabs = mapOf(R.id.favorites to FavoritesActivity::class.java, R.id.recipe_finder to RecipeStoreActivity::class.java,
            R.id.shopping_list to ShoppinglistActivity::class.java, R.id.videos to VideosActivity::class.java)
        for ((tab, screen) in tabs) {
            // Selecting a bottom tab starts its activity, which is read back as the next started
            // intent.
            home.bottomNavigationView.selectedItemId = tab
            assertEquals(screen.name, shadowOf(home).nextStartedActivity.component!!.className)
        }
    }

    @Test
    fun aTopCardOpensItsListAfterAnAdEachTime() {
        val home = start()
        assertTrue(TestHost.waitFor { home.feedShown() })
        // an interstitial shows once: shown again, it fails and never reports a dismissal
        var shows = 0
        // The dismissal is posted to the main looper rather than called inline, so it arrives only
        // when the looper is idled after the click.
        home.mInterstitialAd = object : InterstitialAd() {
            override fun show(activity: Activity) {
                if (shows++ == 0) Handler(Looper.getMainLooper()).post { fullScreenContentCallback?.onAdDismissedFullScreenContent() }
            }
        }
        for (tap in 1..2) {
            // more than 50 seconds after the last ad
            context.getSharedPreferences("pref", 0).edit().putLong("adintervaltracker", 0).commit()
            home.findViewById<View>(R.id.card0).performClick()
            // Runs the posted dismissal and any other pending main-thread work before the started
            // intent is checked.
            shadowOf(Looper.getMainLooper()).idle()
            // Both taps must open GridActivity: the first after the dismissal and the second
            // without one.
            assertEquals(GridActivity::class.java.name, shadowOf(home).nextStartedActivity?.component?.className)
        }
    }

    @Test
    fun storiesStepThroughAndTurnSeen() {
        val home = start()
        // Stories arrive with the feed, so the clicks wait for the list to fill.
        assertTrue(TestHost.waitFor { home.itemHomeUserRecipesStoriesList.isNotEmpty() })
        home.story2.performClick()
        assertEquals("Food Book Originals", dialog().findViewById<TextView>(R.id.authernameTextview).text)
        // viewright steps to the next story in the dialog, and past the last one it closes the
        // dialog.
        dialog().findViewById<View>(R.id.viewright).performClick()
        assertEquals("Crumb Club", dialog().findViewById<TextView>(R.id.authernameTextview).text)
        val video = home.opened(dialog().findViewById(R.id.watchvideoButton))
        assertEquals("https://www.youtube.com/watch?v=toast04", video.getStringExtra("storyurl"))
        dialog().findViewById<View>(R.id.viewright).performClick()
        assertFalse(dialog().isShowing)
        // After the last story, the ring switches to the seen drawable and the URL of the last
        // story is stored in kitchenstoryseen.
        assertEquals(R.drawable.circle_border_seen, shadowOf(home.story2.background).createdFromResId)
        assertEquals("https://www.youtube.com/watch?v=oats03", context.getSharedPreferences("pref", 0).getString("kitchenstoryseen", ""))
        // Stories of other kinds open other screens: story4 opens a recipe detail, and story5
        // opens a user recipe through myrecipedetail2.php.
        home.story4.performClick()
        val photo = home.opened(dialog().findViewById(R.id.watchvideoButton))
        assertEquals(DetailActivity::class.java.name, photo.component!!.className)
        assertEquals("101", photo.getStringExtra("id"))
        home.story5.performClick()
        val userRecipe = home.opened(dialog().findViewById(R.id.watchvideoButton))
        assertEquals(MyRecipeDetailActivity::class.java.name, userRecipe.component!!.className)
        assertTrue(userRecipe.getStringExtra("url")!!.endsWith("myrecipedetail2.php?id=u1"))
    }
}
