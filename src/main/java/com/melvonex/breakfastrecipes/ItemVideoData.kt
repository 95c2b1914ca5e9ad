package com.melvonex.breakfastrecipes

/** A video: its address, picture, title, description, author and author picture. */
data class ItemVideoData(val storyurl: String, val storyimgurl: String, val storytitle: String,
                         val storydesc: String, val auther: String, val autherimg: String)

/** Home's video and kitchen stories are the same six fields. */
typealias ItemHomeVideoFeed = ItemVideoData
