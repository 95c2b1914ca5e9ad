/*
 * Drives the purchase screen in one Robolectric test, without calling TestHost.prepare first.
 * After the looper runs, a progress dialog shows over invisible content. Every plan card answers
 * with the same toast, restore leaves the premium flag at 0, and the manage and terms buttons
 * start view intents. The dialog's cancel button and a second instance's close button each finish
 * the activity.
 */
package com.melvonex.breakfastrecipes

import android.app.Dialog
import android.content.Intent
import android.view.View
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class PurchaseActivityTest {
    @Test
    fun opensUnpaidWithoutAStoreAndEveryControlAnswers() {
        val prefs = RuntimeEnvironment.getApplication().getSharedPreferences("pref", 0)
        val purchase = Robolectric.buildActivity(PurchaseActivity::class.java).setup().get()
        // A condition that never holds makes waitFor run the main looper for the whole 500 ms, so
        // work posted during setup has run before the checks.
        TestHost.waitFor(500) { false }
        val progress: Dialog = ShadowDialog.getLatestDialog()
        assertTrue(progress.isShowing)
        assertEquals("Please wait…", progress.findViewById<TextView>(R.id.progressTextview).text)
        assertEquals(View.INVISIBLE, purchase.hostRelativelayout.visibility)
        for (card in listOf(purchase.monthlycard, purchase.yearlycard, purchase.onetimecard)) {
            card.performClick()
            assertEquals("Please wait or reload", ShadowToast.getTextOfLatestToast())
        }
        purchase.findViewById<View>(R.id.button_restore).performClick()
        TestHost.waitFor(500) { false }
        // 0 is also the default read here, so the check passes both when restore wrote 0 and when
        // it wrote nothing.
        assertEquals(0, prefs.getInt("premiumuser", 0))
        purchase.managesubscriptionbtn.performClick()
        val manage = shadowOf(purchase).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, manage.action)
        assertEquals("https://play.google.com/store/account/subscriptions", manage.dataString)
        purchase.findViewById<View>(R.id.termsofuse).performClick()
        assertEquals("http://app-legal.example/terms.php", shadowOf(purchase).nextStartedActivity.dataString)
        progress.findViewById<View>(R.id.cancelbutton).performClick()
        assertTrue(purchase.isFinishing)

        val closed = Robolectric.buildActivity(PurchaseActivity::class.java).setup().get()
        closed.findViewById<View>(R.id.close_button).performClick()
        assertTrue(closed.isFinishing)
    }
}
