package com.melvonex.breakfastrecipes

/** A home grid tile: picture address, caption (the category), language. "-" everywhere marks an ad slot. */
data class ItemHomeData(val source: String, val qsource: String, val lang: String)
