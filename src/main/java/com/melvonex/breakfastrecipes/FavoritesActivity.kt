/*
 * Fills GridActivity's grid from the favorites table instead of the server.
 */
package com.melvonex.breakfastrecipes

/** The favourite recipes kept on this device. */
class FavoritesActivity : GridActivity() {
    /**
     * Replaces the server load, so only the title is set; onResume fills the grid.
     */
    override fun load() {
        supportActionBar?.title = getString(R.string.favorites)
    }

    override fun onResume() {
        super.onResume()
        // Rebuilt on every resume, so changes made on other screens show on return.
        showList(RecyclerRecipeRecommendAdapter(this, this, db.getFavoriteRecipes(lang)), R.string.no_favorites)
    }
}
