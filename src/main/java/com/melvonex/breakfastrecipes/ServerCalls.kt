package com.melvonex.breakfastrecipes

import android.app.Activity
import android.view.View
import android.webkit.WebView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.net.MalformedURLException
import java.net.URL
import org.json.JSONObject

// The server calls: each pair reads off the main thread (…Result) and then hands the answer to the
// screen on the main thread (…Ui).

fun loadFromServerResult(url: URL?): String = url!!.readText()

/**
 * Keeps [result] as the offlinestore copy of [urlarg]: added when there was none, replaced when it
 * changed. True when there was none, so the caller still has to show it.
 */
fun storeFresh(db: DatabaseHandler, urlarg: String, result: String): Boolean {
    // Returns false whenever a copy existed, even after replacing a changed one, so the caller
    // shows nothing new.
    if (db.responseCountOfflinestore(urlarg) > 0) {
        if (db.getResponseOfflinestore(urlarg) != result) {
            db.updateResponseOfflinestore(urlarg, result)
        }
        return false
    }
    db.addOfflinestore(urlarg, result)
    return true
}

/** Cache first: shows the stored copy of [urlarg] at once, then loads, stores and (if nothing was shown) shows the fresh one. */
fun AppCompatActivity.loadPage(db: DatabaseHandler, urlarg: String, progressBar: View, show: (String) -> Unit) {
    // A cached copy is shown at once and the fresh one is only stored, so changes appear on the
    // next visit. The bar shows only when nothing is cached.
    if (db.responseCountOfflinestore(urlarg) > 0) {
        show(db.getResponseOfflinestore(urlarg))
    } else {
        progressBar.visibility = View.VISIBLE
    }
    // A malformed address becomes null. The !! in the read then throws, and the catch below
    // swallows it like any network failure.
    val url = try { URL(urlarg) } catch (e: MalformedURLException) { null }
    val deferred = lifecycleScope.async(Dispatchers.IO) { loadFromServerResult(url) }
    lifecycleScope.launch(Dispatchers.Main) {
        try {
            val result = deferred.await()
            if (storeFresh(db, urlarg, result)) {
                show(result)
            }
        } catch (e: Exception) {
        }
        // Runs after success or failure.
        progressBar.visibility = View.GONE
    }
}

/** Stores the fresh page in offlinestore and shows it over the cached copy. */
suspend fun loadFromServerUi(deferred: Deferred<String>, activity: DetailActivity, urlarg: String, url: URL?) {
    try {
        val result = deferred.await()
        storeFresh(activity.db, urlarg, result)
        // Unlike loadPage, the fresh result is shown even when a cached copy is already on screen.
        activity.jsonProcess(result)
        activity.showResult()
    } catch (e: Exception) {
    }
    activity.progressBar.visibility = View.GONE
}

/**
 * readText blocks and decodes as UTF-8, so every …Result function must run off the main thread.
 */
fun requestServerResult(url: URL?): String = url!!.readText()

/**
 * Waits for the call and discards both the answer and any failure.
 */
suspend fun requestServerUi(deferred: Deferred<String>) {
    try {
        deferred.await()
    } catch (e: Exception) {
    }
}

fun uploadImageInfoToServerResult(url: URL?): String = url!!.readText()

suspend fun uploadImageInfoToServerUi(deferred: Deferred<String>, activity: DetailActivity) {
    // Only success or failure matters; the server's text is not read.
    val message = try {
        deferred.await()
        activity.getString(R.string.photo_uploaded)
    } catch (e: Exception) {
        activity.getString(R.string.something_went_wrong)
    }
    activity.progressBar.visibility = View.GONE
    Toast.makeText(activity, message, Toast.LENGTH_SHORT).show()
}

/** Builds the printable page (name, picture, ingredients, directions) and loads it into [webView], whose onPageFinished prints it. */
suspend fun doWebViewPrintResult(webView: WebView, imageurl: String,
                                 ingredients: ArrayList<String>, directions: ArrayList<String>,
                                 recipename: String, activity: Activity) {
    // The name, image address and list entries go into the markup unescaped, so any tags in them
    // take effect.
    val page = StringBuilder("<html><body><h1>").append(recipename).append("</h1>")
    page.append("<img src=\"").append(imageurl).append("\" width=\"100%\"/>")
    page.append("<h2>").append(activity.getString(R.string.ingredients)).append("</h2><ul>")
    ingredients.forEach { page.append("<li>").append(it).append("</li>") }
    page.append("</ul><h2>").append(activity.getString(R.string.directions)).append("</h2><ol>")
    directions.forEach { page.append("<li>").append(it).append("</li>") }
    page.append("</ol></body></html>")
    // The WebView must be used on the main thread, while the string is built on the caller's
    // dispatcher.
    withContext(Dispatchers.Main) {
        webView.loadDataWithBaseURL(null, page.toString(), "text/HTML", "UTF-8", null)
    }
}

/** The objects of the [key] array of [data], less the last one, which the server leaves empty, as the app's parsers read them. */
fun <T> parseArray(data: String, key: String, make: (JSONObject) -> T): ArrayList<T> {
    val list = ArrayList<T>()
    try {
        val array = JSONObject(data).getJSONArray(key)
        // Stops one short: a 4-item array gives items 0 to 2, and an empty one gives none. On a
        // parse error, the items made before it are returned.
        for (i in 0 until array.length() - 1) {
            list.add(make(array.getJSONObject(i)))
        }
    } catch (e: Exception) {
    }
    return list
}
