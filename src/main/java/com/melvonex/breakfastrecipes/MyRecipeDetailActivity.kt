/*
 * Fills the recipe screen from the first object of the data array read through loadPage. When a
 * cached copy exists it is what the screen shows, and the fresh answer is only stored for the next
 * visit. An empty or malformed answer leaves the views as the layout sets them.
 */
package com.melvonex.breakfastrecipes

import android.os.Bundle
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.bumptech.glide.Glide

/** A recipe written by a user (extras url, id, pageTitle, frompage), cache first. */
class MyRecipeDetailActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        applyThemeSelection()
        setContentView(R.layout.activity_my_recipe_detail)
        setUpToolbar(intent.getStringExtra("pageTitle") ?: "")

        val clean = HtmlContentCleaner()
        // loadPage shows and hides this layout's progress bar around the read.
        loadPage(DatabaseHandler(this), intent.getStringExtra("url").toString(), findViewById(R.id.progressBar)) { data ->
            parseArray(data, "data") { it }.firstOrNull()?.let { recipe ->
                Glide.with(this).load(recipe.getString("imageurl")).placeholder(R.drawable.placeholder_picture)
                    .centerCrop().into(findViewById<ImageView>(R.id.recipeImageview))
                findViewById<TextView>(R.id.recipenameTextview).text = clean.htmlcontentclearer(recipe.getString("name"))
                findViewById<TextView>(R.id.authernametext).text = clean.htmlcontentclearer(recipe.getString("username"))
                // Ingredients and directions are entity-decoded but keep their <br> tags, which
                // lines then splits on.
                findViewById<TextView>(R.id.ingredientsTextview).text = lines(clean.htmlcontentclearer(recipe.getString("ingredients")))
                findViewById<TextView>(R.id.directionsTextview).text = lines(clean.htmlcontentclearer(recipe.getString("directions")))
            }
        }
    }

    /**
     * Splits on "<br>", drops blank parts and trims the rest; e.g. "2 eggs<br> <br>Salt " becomes
     * "2 eggs\n\nSalt".
     */
    private fun lines(text: String) = text.split("<br>").filter { it.isNotBlank() }.joinToString("\n\n") { it.trim() }
}
