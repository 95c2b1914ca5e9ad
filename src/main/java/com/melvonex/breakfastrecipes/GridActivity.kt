/*
 * onCreate sets up the grid, the database handler and the stored language, then calls load, which
 * subclasses override to fill the grid another way. The default load goes through loadPage, so a
 * cached copy of the url extra is shown at once and the fresh answer is shown only when no copy
 * existed. showList is where an adapter is attached and where the decision to show the empty
 * message is made.
 */
package com.melvonex.breakfastrecipes

import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.progressindicator.LinearProgressIndicator

/** A list of recipes from the server (extras url and pageTitle), in a grid; the other list screens build on it. */
open class GridActivity : AppCompatActivity() {
    lateinit var db: DatabaseHandler
    lateinit var progressBar: LinearProgressIndicator
    lateinit var emptyTextview: TextView
    lateinit var gridlist: RecyclerView
    var lang = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        applyThemeSelection()
        setContentView(R.layout.activity_grid)
        db = DatabaseHandler(this)
        progressBar = findViewById(R.id.progressBar)
        emptyTextview = findViewById(R.id.emptyTextview)
        gridlist = findViewById(R.id.gridlist)
        setUpToolbar(intent.getStringExtra("pageTitle") ?: "")
        // The column count comes from a resource, so it can vary with resource qualifiers such as
        // screen size.
        gridlist.layoutManager = GridLayoutManager(this, resources.getInteger(R.integer.grid_screen_size_finder))
        // An unset preference gives the empty string.
        lang = getSharedPreferences("pref", MODE_PRIVATE).getString("lang", "").toString()
        // Called last, after every lateinit field is set, since overrides use db, lang and the
        // views.
        load()
    }

    open fun load() {
        loadPage(db, intent.getStringExtra("url").toString(), progressBar) { data ->
            val items = parseArray(data, "data") {
                ItemHomePersonal(it.getString("source"), it.getString("qsource"), it.getString("lang"), it.getString("duration"))
            }
            showList(RecyclerRecipeRecommendAdapter(this, this, items), R.string.nothing_found)
        }
    }

    fun showList(adapter: RecyclerView.Adapter<*>, emptyText: Int) {
        gridlist.adapter = adapter
        emptyTextview.setText(emptyText)
        // Decided from the adapter's count when it is attached, so later changes to its list do
        // not toggle the message.
        emptyTextview.visibility = if (adapter.itemCount == 0) View.VISIBLE else View.GONE
    }
}
