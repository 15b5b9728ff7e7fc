// Stand-in for the parts of Yandex's ads SDK that the app calls (the SDK is not served here, and ad
// services are not rebuilt): a banner view that keeps its block id and size and records its load,
// and an interstitial that is loaded once loadAd ran and is no longer loaded once shown.
package com.yandex.mobile.ads

import android.content.Context
import android.util.AttributeSet
import android.view.View

class AdRequest private constructor() {
    class Builder {
        fun build() = AdRequest()
    }
}

class AdSize private constructor(val width: Int, val height: Int) {
    companion object {
        @JvmField val BANNER_320x50 = AdSize(320, 50)
        @JvmField val BANNER_300x250 = AdSize(300, 250)
    }
}

class AdView(context: Context, attrs: AttributeSet?) : View(context, attrs) {
    var blockId = ""
        private set
    var adSize: AdSize? = null
        private set
    var loadedRequest: AdRequest? = null
        private set

    fun setBlockId(id: String) {
        blockId = id
    }

    fun setAdSize(size: AdSize) {
        adSize = size
    }

    fun loadAd(request: AdRequest) {
        loadedRequest = request
    }
}

class InterstitialAd(context: Context) {
    private var blockId = ""
    var isLoaded = false
        private set

    fun setBlockId(id: String) {
        blockId = id
    }

    fun loadAd(request: AdRequest) {
        // True at once here; the real SDK loads asynchronously over the network.
        isLoaded = true
    }

    fun show() {
        isLoaded = false
    }
}
