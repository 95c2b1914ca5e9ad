/*
 * Drives DetailActivity under Robolectric against the Backend server, whose received requests and
 * stop/start the tests use, and opens recipes by id with the intent extras the app sends. Helpers
 * build the request URL, open a recipe and wait until its name shows, click a view and return the
 * intent it started, and poll for a request. Each test covers one group of features: caching,
 * favourites and the rating prompt, the side views, premium printing, reports and blocks, and
 * signed-in uploads and reviews.
 */
package com.melvonex.breakfastrecipes

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.view.View
import android.webkit.WebView
import android.widget.ImageView
import android.widget.RadioButton
import android.widget.TextView
import backend.Backend
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.net.URL

@RunWith(RobolectricTestRunner::class)
class DetailActivityTest {
    private lateinit var context: Context

    @Before
    fun setUp() {
        context = TestHost.prepare()
    }

    /**
     * Has the same shape as the URL the app requests; for example, id 101 gives
     * ...searchdetails4.php?id=101&lang=en.
     */
    private fun url(id: String) = "https://appbackend.example/hbrecipes2/commoncodes/searchdetails4.php?id=$id&lang=en"

    private fun open(id: String): DetailActivity {
        val intent = Intent(context, DetailActivity::class.java).putExtra("url", url(id)).putExtra("id", id)
            .putExtra("lang", "en").putExtra("pageTitle", "")
        // setup() runs create, start and resume, so the load has already begun when the activity
        // is returned.
        return Robolectric.buildActivity(DetailActivity::class.java, intent).setup().get()
    }

    /**
     * A non-empty recipe name marks the load as done; the assert fails the test if
     * TestHost.waitFor reports false.
     */
    private fun opened(id: String) = open(id).also { detail -> assertTrue(TestHost.waitFor { detail.recipenameTextview.text.isNotEmpty() }) }

    /**
     * Returns the next intent recorded as started after the click, or null when the click started
     * nothing, which printIsForPremiumUsersOnly expects for premium users.
     */
    private fun Activity.started(view: View): Intent? {
        view.performClick()
        return shadowOf(this).nextStartedActivity
    }

    /**
     * Matches each received request by prefix, so "favoriteadd.php" matches whatever query follows
     * it.
     */
    private fun sent(page: String) = TestHost.waitFor { Backend.received.any { it.startsWith(page) } }

    @Test
    fun loadsFreshThenFromTheCache() {
        val detail = opened("101")
        assertEquals("Fluffy Pancakes", detail.toolbar.title)
        assertEquals("20 min", detail.durationTextview.text)
        assertEquals(5, detail.ingredientlist.adapter!!.itemCount)
        assertEquals("5\nitems", detail.ingredientcount.text)
        assertEquals("3\nsteps", detail.directioncount.text)
        assertTrue(detail.directionsTextview.text.startsWith("Whisk the flour, sugar and baking powder.\n\nBeat in"))
        assertEquals(View.VISIBLE, detail.detailcontentRelativelayout.visibility)
        // a photo added on the server replaces the cached copy on the next open, once
        URL("https://recipes.example/hbrecipesvideos/userrecipeimage2.php?id=101&imageurl=https://appmedia.example/p.png&username=Zed").readText()
        val reopened = open("101")
        assertTrue(TestHost.waitFor { reopened.imagelist.adapter!!.itemCount > 1 })
        assertEquals(listOf("Dana", "Zed"), reopened.itemPhotoDataList.map { it.username })
        assertEquals("Fluffy Pancakes", reopened.toolbar.title)
        // With the server stopped, only the cached copy can fill the screen, and start() in
        // finally keeps later tests from meeting a dead server.
        Backend.stop()
        try {
            assertEquals("Fluffy Pancakes", open("101").recipenameTextview.text)
        } finally {
            Backend.start()
        }
    }

    @Test
    fun favouriteTogglesOnAndOffAndAsksForARatingEveryThirdTime() {
        // Seeded so that the first favourite click in this test raises the love_using rating
        // dialog checked below.
        context.getSharedPreferences("pref", 0).edit().putInt("ratevar", 3).commit()
        val detail = opened("102")
        detail.favoriteImageview.performClick()
        assertEquals(1, detail.db.getFavoriteCount(102))
        // createdFromResId tells which drawable was set: favrg after adding and favr after
        // removing.
        assertEquals(R.drawable.favrg, shadowOf(detail.favoriteImageview.drawable).createdFromResId)
        assertTrue(sent("favoriteadd.php"))
        assertEquals(context.getString(R.string.love_using), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).title)
        detail.favoriteImageview.performClick()
        assertEquals(0, detail.db.getFavoriteCount(102))
        assertEquals(R.drawable.favr, shadowOf(detail.favoriteImageview.drawable).createdFromResId)
        assertTrue(sent("favoriteminus.php"))
    }

    @Test
    fun shareUnitChartNutritionPhotoAndTagOpenTheirViews() {
        val detail = opened("101")
        // The started intent is a chooser, and the share text sits in its EXTRA_INTENT.
        val share = detail.started(detail.sharerecipeLinearlayout)!!.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT)!!.startsWith("Fluffy Pancakes\n\n\nIngredients\n__________\n\n2 cups flour\n\n"))
        detail.unitchartLinearlayout.performClick()
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing)
        detail.nutrifactsLinearlayout.performClick()
        assertEquals("Salt: 0.9 g", ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.titem8).text)
        // The first photo opens a preview dialog whose image loads asynchronously, so the test
        // waits for a laid-out bitmap.
        detail.imagelist.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        val preview = ShadowDialog.getLatestDialog().findViewById<ImageView>(R.id.previewImageview)
        assertTrue(TestHost.waitFor { preview.width > 0 && preview.drawable is BitmapDrawable })
        val tag = detail.started(detail.tag_group.getChildAt(1))!!
        assertEquals("https://recipes.example/hbrecipes2/commoncodes/taggrid.php?category=Sweet&lang=en", tag.getStringExtra("url"))
        // The first tag of recipe 105 leads to a list that, by TestHost.listed, holds only recipe
        // 105.
        val toast = opened("105")
        assertEquals(listOf("105"), TestHost.listed(toast.started(toast.tag_group.getChildAt(0))!!))
    }

    @Test
    fun printIsForPremiumUsersOnly() {
        val unpaid = opened("101")
        // Without premiumuser, the print button sends the user to PurchaseActivity instead of
        // printing.
        assertEquals(PurchaseActivity::class.java.name, unpaid.started(unpaid.printLinearlayout)!!.component!!.className)
        context.getSharedPreferences("pref", 0).edit().putInt("premiumuser", 1).commit()
        val premium = opened("101")
        assertNull(premium.started(premium.printLinearlayout))
        val webView = WebView(premium)
        // The page builder runs off the main thread here, so the test polls until the WebView has
        // been given HTML and then checks the title, ingredient and step markup.
        GlobalScope.launch(Dispatchers.IO) {
            doWebViewPrintResult(webView, "https://appmedia.example/recipes/101.jpg", arrayListOf("2 eggs"),
                arrayListOf("Whisk."), "Fluffy Pancakes", premium)
        }
        assertTrue(TestHost.waitFor { shadowOf(webView).lastLoadDataWithBaseURL != null })
        val page = shadowOf(webView).lastLoadDataWithBaseURL.data
        assertTrue(page.contains("<h1>Fluffy Pancakes</h1>") && page.contains("<li>2 eggs</li>") && page.contains("<li>Whisk.</li>"))
    }

    /**
     * Picks a report reason by radio id, confirms it, and expects the activity to send the user
     * back to HomeActivity.
     */
    private fun report(detail: DetailActivity, choice: Int) {
        detail.reportproblemText.performClick()
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        dialog.findViewById<RadioButton>(choice).isChecked = true
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        TestHost.waitFor { shadowOf(detail).peekNextStartedActivity() != null }
        assertEquals(HomeActivity::class.java.name, shadowOf(detail).nextStartedActivity.component!!.className)
    }

    /**
     * A blocked recipe shows the blocked_content toast and finishes itself on open.
     */
    private fun assertBlocked(id: String) {
        val detail = opened(id)
        assertEquals(context.getString(R.string.blocked_content), ShadowToast.getTextOfLatestToast())
        assertTrue(detail.isFinishing)
    }

    @Test
    fun reportsBlockTheRecipeOrItsAuthor() {
        // radio4 blocks recipe 105 alone, as recipe 102 still opens. radio6 stores the author of
        // 104 between bars in blockedListAuthor, which then blocks recipe 101 as well.
        report(opened("105"), R.id.radio4)
        assertTrue(sent("reportbug.php"))
        assertBlocked("105")
        assertFalse(opened("102").isFinishing)
        report(opened("104"), R.id.radio6)
        assertEquals("|Anna Baker|", context.getSharedPreferences("pref", 0).getString("blockedListAuthor", ""))
        assertBlocked("101")
    }

    @Test
    fun signedOutUsersSignInFirstThenUploadAPhotoAndWriteAReview() {
        val signedOut = opened("103")
        // While signed out, both the upload and the review buttons go to UserProfileActivity
        // instead, and the upload button also shows a please_sign_in toast.
        assertEquals(UserProfileActivity::class.java.name, signedOut.started(signedOut.uploadimage)!!.component!!.className)
        assertEquals(context.getString(R.string.please_sign_in), ShadowToast.getTextOfLatestToast())
        assertEquals(UserProfileActivity::class.java.name, signedOut.started(signedOut.writereview)!!.component!!.className)

        val profile = Robolectric.buildActivity(UserProfileActivity::class.java).setup().get()
        // The first click, with an empty name, only shows the enter_name toast.
        profile.signinButton.performClick()
        assertEquals(context.getString(R.string.enter_name), ShadowToast.getTextOfLatestToast())
        profile.nameEditText.setText("Tess")
        profile.emailEditText.setText("tess@mail.example")
        profile.signinButton.performClick()
        // Sign-in completes in a Firebase callback, so the test waits for the sign-out button to
        // show.
        TestHost.waitFor { profile.signoutButton.visibility == View.VISIBLE }
        assertEquals("Tess", context.getSharedPreferences("pref", 0).getString("displayname", ""))

        // The permissions are granted before opening, so the upload click can start the chooser
        // intent that is asserted next.
        shadowOf(context as android.app.Application).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA)
        val detail = opened("103")
        val chooser = detail.started(detail.uploadimage)!!
        val picture = File(context.cacheDir, "photo.png").apply { writeBytes(URL("https://appmedia.example/p.png").readBytes()) }
        // Returns a file URI of a fetched PNG to the picker as a successful result; the test then
        // waits for the upload request.
        shadowOf(detail).receiveResult(chooser, Activity.RESULT_OK, Intent().setData(Uri.fromFile(picture)))
        assertTrue(sent("userrecipeimage2.php"))
        // The uploaded photo is credited to the signed-in name in the server response for the
        // recipe.
        assertTrue(URL(url("103")).readText().contains("\"username\":\"Tess\""))

        val reviews = detail.started(detail.writereview)!!
        assertEquals("103", reviews.getStringExtra("recipeid"))
        val comments = Robolectric.buildActivity(CommentsActivity::class.java, reviews).setup().get()
        // An empty review only shows the enter_review toast, while the filled one appears in the
        // list as "name: text".
        comments.postReview()
        assertEquals(context.getString(R.string.enter_review), ShadowToast.getTextOfLatestToast())
        comments.reviewEditText.setText("Creamy and easy.")
        comments.postReview()
        assertTrue(TestHost.waitFor { comments.reviewsTextview.text.contains("Tess: Creamy and easy.") })

        // Signing out clears the stored name and returns the shared prefs to the signed-out state.
        profile.signoutButton.performClick()
        assertEquals("", context.getSharedPreferences("pref", 0).getString("displayname", ""))
    }
}
