package com.melvonex.breakfastrecipes

import java.net.URLEncoder

/** The recipe finder: recipes that use an ingredient the user has. */
class RecipeStoreActivity : SearchActivity() {
    override val titleRes = R.string.recipe_finder
    override val hintRes = R.string.finder_hint

    /**
     * Only the address differs from SearchActivity: the ingredient is encoded, and lang is
     * appended as it is.
     */
    override fun searchUrl(text: String, lang: String) = "https://appbackend.example/" + getString(R.string.hbrecipes2) +
            "/commoncodes/finder.php?ingredient=" + URLEncoder.encode(text, "utf-8") + "&lang=" + lang
}
