package com.melvonex.breakfastrecipes

import android.app.Application
import android.content.Intent
import android.os.Looper
import android.provider.Settings
import android.view.View
import backend.Backend
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The host's part that a device and the network would do: a device id, and the backend stand-in on this machine. */
object TestHost {
    fun prepare(): Application {
        val app = RuntimeEnvironment.getApplication()
        // A fixed device id, so whatever the app derives from ANDROID_ID is the same in every run.
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "0123456789abcdef")
        Backend.start()
        // start does nothing once the server runs, so reset is what reloads the data and clears
        // received between tests.
        Backend.reset()
        return app
    }

    /** Runs the main looper until [done] holds (the app's network calls run on other threads meanwhile). */
    fun waitFor(millis: Long = 10000, done: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + millis
        while (System.currentTimeMillis() < end) {
            // Results from other threads reach the main looper as posted work; idle runs it so
            // done can see them.
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) {
                return true
            }
            Thread.sleep(20)
        }
        return false
    }

    /** The recipe ids that the GridActivity of [intent] lists once the server has answered. */
    fun listed(intent: Intent): List<String> {
        val grid = Robolectric.buildActivity(GridActivity::class.java, intent).setup().get()
        // Also stops once the progress bar hides with no adapter; that case gives an empty list,
        // not a failure.
        waitFor { grid.progressBar.visibility == View.GONE }
        return (grid.gridlist.adapter as? RecyclerRecipeRecommendAdapter)?.items?.map { it.qsource }.orEmpty()
    }
}
