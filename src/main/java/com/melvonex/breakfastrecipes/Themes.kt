package com.melvonex.breakfastrecipes

import android.app.Activity
import android.content.Context
import android.content.res.Configuration
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar

/**
 * Sets the theme that the "theme_selection" preference picks (0 follows the system night mode,
 * 1 light, 2 dark) and saves it under "theme", as every screen does before setContentView.
 */
fun Activity.applyThemeSelection() {
    val prefs = getSharedPreferences("pref", Context.MODE_PRIVATE)
    val dark = when (prefs.getInt("theme_selection", 0)) {
        // Mode 0 reads the night bit of the current configuration, so it follows the system on
        // every activity creation.
        0 -> resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK == Configuration.UI_MODE_NIGHT_YES
        2 -> true
        else -> false
    }
    val theme = if (dark) R.style.DarkTheme else R.style.AppTheme
    // Stores the style resource id, not the 0/1/2 selection.
    prefs.edit().putInt("theme", theme).commit()
    // Must run before setContentView; views inflated earlier keep the previous theme.
    setTheme(theme)
}

/** Makes the screen's toolbar its action bar, titled [title], with an up arrow that goes back. */
fun AppCompatActivity.setUpToolbar(title: CharSequence) {
    val toolbar = findViewById<Toolbar>(R.id.toolbar)
    setSupportActionBar(toolbar)
    supportActionBar?.setDisplayHomeAsUpEnabled(true)
    supportActionBar?.title = title
    // The up arrow behaves exactly like the system back action.
    toolbar.setNavigationOnClickListener { onBackPressed() }
}
