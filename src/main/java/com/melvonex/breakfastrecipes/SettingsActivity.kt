/*
 * Shows the theme radio group and the privacy policy fragment. The group reads and writes the same
 * "theme_selection" index that applyThemeSelection turns into a style. A change is therefore saved
 * first, and then the activity recreates itself so the new style applies.
 */
package com.melvonex.breakfastrecipes

import android.os.Bundle
import android.widget.RadioGroup
import androidx.appcompat.app.AppCompatActivity

/** Settings: the theme choice (stored as "theme_selection" and applied at once) and the privacy policy. */
class SettingsActivity : AppCompatActivity() {
    private val choices = intArrayOf(R.id.themeSystem, R.id.themeLight, R.id.themeDark)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        applyThemeSelection()
        setContentView(R.layout.activity_settings)
        setUpToolbar(getString(R.string.settings))

        val prefs = getSharedPreferences("pref", MODE_PRIVATE)
        val themeRadioGroup = findViewById<RadioGroup>(R.id.themeRadioGroup)
        // Stored indexes outside 0..2 are clamped, so a bad value checks the nearest end choice
        // instead of throwing.
        themeRadioGroup.check(choices[prefs.getInt("theme_selection", 0).coerceIn(0, 2)])
        // commit() writes synchronously, so the applyThemeSelection of the recreated activity
        // already reads the new index.
        themeRadioGroup.setOnCheckedChangeListener { _, checkedId ->
            prefs.edit().putInt("theme_selection", choices.indexOf(checkedId)).commit()
            recreate()
        }

        // This runs only on the first create, because after recreate() the fragment manager
        // restores the fragment itself and adding it again would stack a second copy.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction().replace(R.id.privacyContainer, PrivacyPolicy()).commit()
        }
    }
}
