// Stand-in for the Google Mobile Ads SDK (play-services-ads), which no registry here serves.
// It has only what the app calls; no ad network is contacted.
package com.google.android.gms.ads

import android.content.Context

class InitializationStatus

fun interface OnInitializationCompleteListener {
    fun onInitializationComplete(status: InitializationStatus)
}

object MobileAds {
    /**
     * The listener is called back at once, whereas the SDK starts up asynchronously.
     */
    @JvmStatic
    fun initialize(context: Context, listener: OnInitializationCompleteListener) {
        listener.onInitializationComplete(InitializationStatus())
    }
}
