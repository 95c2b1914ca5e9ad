package com.melvonex.breakfastrecipes

import android.content.Context
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import backend.Backend
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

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

    private fun HomeActivity.grid() = findViewById<RecyclerView>(R.id.recyclerhome).adapter?.itemCount ?: 0

    private fun HomeActivity.feedShown(): Boolean {
        val recommended = findViewById<RecyclerView>(R.id.reciperecommendRecyclerview).adapter?.itemCount ?: 0
        return findViewById<TextView>(R.id.textview0).text == "Pancake Week" && grid() > 0 && recommended == 6
    }

    @Test
    fun startsFromTheLauncherInLightAndDark() {
        context.getSharedPreferences("pref", 0).edit().putInt("theme_selection", 1).commit()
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
    }

    @Test
    fun showsTheCachedFeedWhenTheServerIsGone() {
        val first = start()
        assertTrue(TestHost.waitFor { first.feedShown() })
        Backend.stop()
        try {
            val second = start()
            assertTrue(second.feedShown())
        } finally {
            Backend.start()
        }
    }
}
