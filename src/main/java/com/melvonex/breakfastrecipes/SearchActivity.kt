/*
 * Reads a search text and opens GridActivity with the address from searchUrl and the text as page
 * title. Subclasses change only titleRes, hintRes and searchUrl, as RecipeStoreActivity does, and
 * onCreate and search read those members, so the overrides reach the toolbar, the hint and the
 * address. The keyboard action and the button both go through search.
 */
package com.melvonex.breakfastrecipes

import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import java.net.URLEncoder

/** Search by recipe name: the matches open in GridActivity. */
open class SearchActivity : AppCompatActivity() {
    lateinit var searchEditText: EditText
    open val titleRes = R.string.search
    open val hintRes = R.string.search_hint

    /**
     * The text is URL-encoded and lang appended as stored; e.g. "French toast" with lang en gives
     * search.php?q=French+toast&lang=en.
     */
    open fun searchUrl(text: String, lang: String) = "https://appbackend.example/" + getString(R.string.hbrecipes2) +
            "/commoncodes/search.php?q=" + URLEncoder.encode(text, "utf-8") + "&lang=" + lang

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        applyThemeSelection()
        setContentView(R.layout.activity_search)
        setUpToolbar(getString(titleRes))
        searchEditText = findViewById(R.id.searchEditText)
        searchEditText.setHint(hintRes)
        // Any editor action starts a search, and returning true marks it handled.
        searchEditText.setOnEditorActionListener { _, _, _ ->
            search()
            true
        }
        findViewById<Button>(R.id.searchButton).setOnClickListener { search() }
    }

    fun search() {
        // Trimmed, so text of only spaces counts as empty.
        val text = searchEditText.text.toString().trim()
        if (text.isEmpty()) {
            Toast.makeText(this, getString(R.string.enter_text), Toast.LENGTH_SHORT).show()
            return
        }
        // An unset lang preference gives the empty string, sent as "lang=".
        val lang = getSharedPreferences("pref", MODE_PRIVATE).getString("lang", "").toString()
        val intent = Intent(this, GridActivity::class.java)
        intent.putExtra("url", searchUrl(text, lang))
        intent.putExtra("pageTitle", text)
        intent.putExtra("sortable", "no")
        startActivity(intent)
    }
}
