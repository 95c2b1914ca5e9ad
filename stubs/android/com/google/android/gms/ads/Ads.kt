// Stand-in for the AdMob API (com.google.android.gms.ads), which no registry serves at the version
// the app uses. Only the members the app calls; no ad is ever loaded or shown.
package com.google.android.gms.ads

import android.content.Context
import android.os.Bundle
import com.google.android.gms.ads.nativead.NativeAd

object MobileAds {
    @JvmStatic
    fun initialize(context: Context, listener: OnInitializationCompleteListener) {
        // Calls the listener at once with Unit, unlike the Mobile Ads SDK, which passes an
        // InitializationStatus.
        listener.onInitializationComplete(Unit)
    }
}

fun interface OnInitializationCompleteListener {
    fun onInitializationComplete(status: Any)
}

class AdRequest private constructor(val networkExtras: Map<Class<*>, Bundle>) {
    class Builder {
        private val extras = HashMap<Class<*>, Bundle>()
        fun addNetworkExtrasBundle(adapterClass: Class<*>, networkExtras: Bundle): Builder {
            extras[adapterClass] = networkExtras
            return this
        }
        fun build() = AdRequest(extras)
    }
}

class LoadAdError(val code: Int, val message: String)

open class FullScreenContentCallback {
    open fun onAdDismissedFullScreenContent() {}
}

interface MediaContent

/** Loads native ads: here every request ends with no ad, so the listener is never called. */
class AdLoader private constructor(val adUnitId: String) {
    fun loadAd(request: AdRequest) {}

    class Builder(context: Context, private val adUnitId: String) {
        fun forNativeAd(listener: NativeAd.OnNativeAdLoadedListener): Builder = this
        fun build() = AdLoader(adUnitId)
    }
}
