/*
 * Shows an anchored adaptive banner ad centred at the bottom of a full-width box, wrapping a
 * classic AdView in Compose through AndroidView, sized to the screen width and loaded once when
 * the view is created.
 */
package com.pelvonor.ivdrugs

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView

@Composable
fun AdmobBanner(
    modifier: Modifier = Modifier,
) {
    // Screen width in dp feeds both the adaptive ad size and the view's width, so the two stay
    // equal.
    val screenWidthDp = LocalConfiguration.current.screenWidthDp
    Box(
        modifier = Modifier
            .then(modifier)
            .fillMaxWidth(),
        contentAlignment = Alignment.BottomCenter
    ) {
        AndroidView(
            factory = { context ->
                AdView(context).apply {
                    // Set inside factory, which runs once per view; with no update block, a later
                    // width change does not resize the ad.
                    setAdSize(
                        AdSize.getPortraitAnchoredAdaptiveBannerAdSize(
                            context,
                            screenWidthDp
                        )
                    )
                    adUnitId = "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX"
                    // The ad request is sent only when the view is first created, not on each
                    // recomposition.
                    loadAd(
                        AdRequest.Builder().build()
                    )
                }
            },
            modifier = Modifier
                .width(screenWidthDp.dp)
        )

    }

}
