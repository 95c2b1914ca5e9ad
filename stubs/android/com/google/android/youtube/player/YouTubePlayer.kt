// Stand-in for the YouTube Android Player API, which no registry serves. The player view shows
// which video is cued; nothing is fetched or played.
package com.google.android.youtube.player

import android.app.Activity
import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.TextView

open class YouTubeBaseActivity : Activity()

enum class YouTubeInitializationResult { SUCCESS, SERVICE_MISSING }

interface YouTubePlayer {
    fun cueVideo(videoId: String)

    interface Provider

    interface OnInitializedListener {
        fun onInitializationSuccess(provider: Provider?, youTubePlayer: YouTubePlayer?, wasRestored: Boolean)
        fun onInitializationFailure(provider: Provider?, youTubeInitializationResult: YouTubeInitializationResult?)
    }
}

class YouTubePlayerView(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs),
    YouTubePlayer.Provider, YouTubePlayer {
    private val label = TextView(context)
    var cuedVideoId: String? = null
        private set

    init {
        setBackgroundColor(0xFF212121.toInt())
        label.setTextColor(0xFFFFFFFF.toInt())
        label.gravity = Gravity.CENTER
        addView(label, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
    }

    fun initialize(developerKey: String, listener: YouTubePlayer.OnInitializedListener) {
        // An empty key gives SERVICE_MISSING and any other key succeeds at once here; the real
        // player reports its result through the installed YouTube app service.
        if (developerKey.isEmpty()) {
            listener.onInitializationFailure(this, YouTubeInitializationResult.SERVICE_MISSING)
        } else {
            listener.onInitializationSuccess(this, this, false)
        }
    }

    override fun cueVideo(videoId: String) {
        cuedVideoId = videoId
        label.text = "Video cued: $videoId"
    }
}
