package com.melvonex.breakfastrecipes

/** A shopping list group: the recipe id and title its ingredients came from. */
data class ItemShoppinglistTitleData(val id: String, val title: String)
