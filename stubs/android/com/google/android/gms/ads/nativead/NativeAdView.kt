// Stand-in for AdMob's native ad views: the views an ad layout holds. No ad ever arrives.
package com.google.android.gms.ads.nativead

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import com.google.android.gms.ads.MediaContent

class NativeAdView(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs) {
    var headlineView: View? = null
    var mediaView: MediaView? = null
    var callToActionView: View? = null

    /**
     * Ignores the ad; AdMob's binds it to these views.
     */
    fun setNativeAd(nativeAd: NativeAd) {}
}

class MediaView(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs) {
    fun setMediaContent(mediaContent: MediaContent) {}
}
