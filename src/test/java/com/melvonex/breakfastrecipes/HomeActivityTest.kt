package com.melvonex.breakfastrecipes

import android.content.Context
import android.provider.Settings
import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class HomeActivityTest {
    private val context: Context = RuntimeEnvironment.getApplication()

    private fun startWithTheme(choice: Int): HomeActivity {
        Settings.Secure.putString(context.contentResolver, Settings.Secure.ANDROID_ID, "0123456789abcdef")
        context.getSharedPreferences("pref", 0).edit().putInt("theme_selection", choice).commit()
        val launch = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
        return Robolectric.buildActivity(HomeActivity::class.java, launch).setup().get()
    }

    @Test
    fun startsFromTheLauncherInLightAndDark() {
        val light = startWithTheme(1)
        assertEquals(0, light.themeflag)
        assertEquals(R.style.AppTheme, context.getSharedPreferences("pref", 0).getInt("theme", 0))
        val dark = startWithTheme(2)
        assertEquals(1, dark.themeflag)
        assertEquals(R.style.DarkTheme, context.getSharedPreferences("pref", 0).getInt("theme", 0))
    }
}
