package com.melvonex.breakfastrecipes

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import java.io.File

/**
 * The host's part of a start: Robolectric plays the device, and the backend stand-in serves on this
 * machine. Starts the launcher activity of the manifest, lets it load for a few seconds, writes the screen to a PNG (-Dstart.png) and prints the
 * texts it shows, the open dialog's included. Run by the README's start command, not by the tests.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStart {
    @Test
    fun start() {
        val app = TestHost.prepare()
        // Uses the manifest's launcher entry, so it follows whichever activity declares it.
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        val activity = Robolectric.buildActivity(Class.forName(launch.component!!.className) as Class<Activity>, launch).setup().get()
        // The condition is always false, so this waits the full time: start.seconds, 4 by default,
        // times 1000 ms.
        TestHost.waitFor(System.getProperty("start.seconds", "4").toLong() * 1000) { false }
        val png = File(System.getProperty("start.png", "target/screen.png"))
        capture(activity.window.decorView, png)
        println("screen written to ${png.absolutePath}")
        println("texts on ${activity.javaClass.simpleName}:")
        texts(activity.window.decorView).forEach { println("  $it") }
        // A dialog draws in its own window, outside the activity's decor view, so its texts are
        // read separately.
        val dialog = ShadowDialog.getLatestDialog()
        if (dialog != null && dialog.isShowing) {
            println("texts of the open dialog:")
            texts(dialog.window!!.decorView).forEach { println("  $it") }
        }
    }

    private fun capture(view: View, png: File) {
        // The decor view is measured and laid out at a fixed 1080×1920 before drawing; without
        // this it has no size and draws nothing.
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        view.layout(0, 0, 1080, 1920)
        val bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        png.parentFile?.mkdirs()
        png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    private fun texts(view: View): List<String> = when {
        // Views that are not VISIBLE are skipped with their whole subtree; among the rest, only
        // TextViews with non-blank text are listed.
        view.visibility != View.VISIBLE -> emptyList()
        view is TextView -> listOf(view.text.toString()).filter { it.isNotBlank() }
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }
}
