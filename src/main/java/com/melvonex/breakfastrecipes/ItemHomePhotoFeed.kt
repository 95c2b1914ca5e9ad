package com.melvonex.breakfastrecipes

/** A user's photo of a recipe, shown as a story. */
data class ItemHomePhotoFeed(val recipeid: String, val imageurl: String, val username: String, val userphoto: String)
