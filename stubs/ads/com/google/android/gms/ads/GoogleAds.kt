// Stand-in for the parts of Google's ads SDK that the app calls (the SDK is not served here, and ad
// services are not rebuilt): a banner view that records its load, and an interstitial that is loaded
// once loadAd ran and is no longer loaded once shown. Nothing is fetched or drawn.
package com.google.android.gms.ads

import android.content.Context
import android.util.AttributeSet
import android.view.View

class AdRequest private constructor() {
    class Builder {
        fun build() = AdRequest()
    }
}

class AdView(context: Context, attrs: AttributeSet?) : View(context, attrs) {
    var loadedRequest: AdRequest? = null
        private set

    fun loadAd(request: AdRequest) {
        loadedRequest = request
    }
}

class InterstitialAd(context: Context) {
    var adUnitId = ""
    var isLoaded = false
        private set

    fun loadAd(request: AdRequest) {
        // True at once here; the real SDK loads asynchronously.
        isLoaded = true
    }

    fun show() {
        isLoaded = false
    }
}

object MobileAds {
    @JvmStatic
    fun initialize(context: Context, appId: String) {
    }
}
