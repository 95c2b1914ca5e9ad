package com.melvonex.breakfastrecipes

/** A recipe card: picture address, recipe id, language, duration. */
data class ItemHomePersonal(val source: String, val qsource: String, val lang: String, val duration: String)
