package com.melvonex.breakfastrecipes

/** A recipe written by a user, shown as a story. */
data class ItemHomeRecipeFeed(val id: String, val name: String, val username: String, val userphoto: String, val imageurl: String)
