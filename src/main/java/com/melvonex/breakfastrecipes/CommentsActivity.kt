/*
 * Loads a recipe's reviews and posts new ones, both through request, which reads the address on
 * the IO dispatcher within lifecycleScope and hands the answer, or null on any failure, to a
 * callback on the main thread. onCreate must set recipeid before loadReviews runs, because
 * commoncodes puts it into every address. A successful post clears the field and calls loadReviews
 * again, so the list shown is always the server's, not edited locally.
 */
package com.melvonex.breakfastrecipes

import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.google.android.material.progressindicator.LinearProgressIndicator
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import java.net.URL

/** A recipe's reviews (extras frompage = reviews, recipeid) and a field to post one under the signed-in name. */
class CommentsActivity : AppCompatActivity() {
    lateinit var progressBar: LinearProgressIndicator
    lateinit var reviewsTextview: TextView
    lateinit var reviewEditText: EditText
    /**
     * Taken from the recipeid extra; toString() turns a missing extra into the text "null".
     */
    lateinit var recipeid: String

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        applyThemeSelection()
        setContentView(R.layout.activity_comments)
        setUpToolbar(getString(R.string.reviews))
        progressBar = findViewById(R.id.progressBar)
        reviewsTextview = findViewById(R.id.reviewsTextview)
        reviewEditText = findViewById(R.id.reviewEditText)
        recipeid = intent.getStringExtra("recipeid").toString()
        findViewById<Button>(R.id.postButton).setOnClickListener { postReview() }
        loadReviews()
    }

    /**
     * Returns a Uri.Builder with recipeid already appended, so callers add their own parameters
     * before build() and Uri encodes each value.
     */
    private fun commoncodes(page: String) =
        Uri.parse("https://recipes.example/" + getString(R.string.hbrecipes2) + "/commoncodes/" + page).buildUpon()
            .appendQueryParameter("recipeid", recipeid)

    private fun request(urlarg: String, done: (String?) -> Unit) {
        progressBar.visibility = View.VISIBLE
        // async keeps any exception from the read inside the Deferred, so the await below rethrows
        // it and the catch turns it into null.
        val deferred = lifecycleScope.async(Dispatchers.IO) { requestServerResult(URL(urlarg)) }
        lifecycleScope.launch(Dispatchers.Main) {
            val result = try { deferred.await() } catch (e: Exception) { null }
            // Hidden whether the read worked or not, before the callback runs.
            progressBar.visibility = View.GONE
            done(result)
        }
    }

    fun loadReviews() {
        request(commoncodes("reviews.php").build().toString()) { data ->
            if (data == null) {
                reviewsTextview.text = getString(R.string.something_went_wrong)
                return@request
            }
            val clean = HtmlContentCleaner()
            // Each review becomes "username: review" with entities decoded; parseArray skips the
            // array's last object and returns an empty list on malformed JSON, which shows
            // no_reviews here rather than the error text.
            val reviews = parseArray(data, "data") { clean.htmlcontentclearer(it.getString("username") + ": " + it.getString("review")) }
            reviewsTextview.text = if (reviews.isEmpty()) getString(R.string.no_reviews) else reviews.joinToString("\n\n")
        }
    }

    fun postReview() {
        val review = reviewEditText.text.toString().trim()
        // Trimmed first, so a review of only spaces counts as empty and nothing is sent.
        if (review.isEmpty()) {
            Toast.makeText(this, getString(R.string.enter_review), Toast.LENGTH_SHORT).show()
            return
        }
        // A missing displayname or email preference is sent as an empty parameter.
        val prefs = getSharedPreferences("pref", MODE_PRIVATE)
        val url = commoncodes("addreview.php")
            .appendQueryParameter("username", prefs.getString("displayname", ""))
            .appendQueryParameter("usermail", prefs.getString("email", ""))
            .appendQueryParameter("review", review)
            .build().toString()
        request(url) { result ->
            if (result == null) {
                Toast.makeText(this, getString(R.string.something_went_wrong), Toast.LENGTH_SHORT).show()
            } else {
                reviewEditText.setText("")
                Toast.makeText(this, getString(R.string.review_posted), Toast.LENGTH_SHORT).show()
                // Reloads from the server so the new review appears in the order the server
                // returns.
                loadReviews()
            }
        }
    }
}
