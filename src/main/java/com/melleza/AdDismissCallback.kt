/*
 * Full-screen ad callback that clears the stored interstitial once the ad is dismissed or fails to
 * show. It then finishes the host activity when shouldFinish is set.
 */
package com.melleza

import android.app.Activity
import android.content.Context
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.FullScreenContentCallback

class AdDismissCallback(private val shouldFinish: Boolean, private val context: Context) : FullScreenContentCallback() {
    override fun onAdDismissedFullScreenContent() {
        MainActivity.setInterstitialAd(null)
        // When shouldFinish is true, context must be an Activity, or the cast throws
        // ClassCastException.
        if (shouldFinish) {
            (context as Activity).finish()
        }
    }

    override fun onAdFailedToShowFullScreenContent(adError: AdError) {
        MainActivity.setInterstitialAd(null)
        if (shouldFinish) {
            (context as Activity).finish()
        }
    }

    override fun onAdShowedFullScreenContent() {
    }
}
