// Stand-in for the Google Mobile Ads SDK banner classes (play-services-ads), which no registry here
// serves. AdView shows a plain placeholder banner of the requested size once an ad is "loaded".
package com.google.android.gms.ads

import android.content.Context
import android.graphics.Color
import android.view.Gravity
import android.widget.TextView

class AdSize(val width: Int, val height: Int) {
    companion object {
        @JvmStatic
        fun getPortraitAnchoredAdaptiveBannerAdSize(context: Context, width: Int): AdSize =
            AdSize(width, if (width >= 728) 90 else 50)
    }
}

class AdRequest private constructor() {
    class Builder {
        fun build(): AdRequest = AdRequest()
    }
}

class AdView(context: Context) : TextView(context) {
    var adUnitId: String = ""
    var adSize: AdSize? = null
        private set

    fun setAdSize(size: AdSize) {
        adSize = size
        minimumHeight = (size.height * resources.displayMetrics.density).toInt()
    }

    /**
     * The request is ignored and a fixed label is shown at once, whereas the SDK fetches an ad
     * over the network.
     */
    fun loadAd(request: AdRequest) {
        text = "Ad"
        gravity = Gravity.CENTER
        setTextColor(Color.BLACK)
        setBackgroundColor(Color.rgb(0xFF, 0xE0, 0x82))
    }
}
