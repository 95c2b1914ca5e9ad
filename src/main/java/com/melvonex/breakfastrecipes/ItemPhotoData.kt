package com.melvonex.breakfastrecipes

/** A photo of a recipe and the user who sent it. */
data class ItemPhotoData(val photourl: String, val username: String)
