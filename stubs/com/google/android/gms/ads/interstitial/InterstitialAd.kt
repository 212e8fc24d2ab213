// Stand-in for the Google Mobile Ads SDK's interstitial ads (see ../Ads.kt): a load delivers only an ad
// that a test's own call handed it; a shown ad reports shown, then dismissed.
package com.google.android.gms.ads.interstitial

import android.app.Activity
import android.content.Context
import com.google.android.gms.ads.AdLoadCallback
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.ResponseInfo
import com.google.android.gms.ads.deliver
import com.google.android.gms.ads.onMain

open class InterstitialAd(val responseInfo: ResponseInfo? = null) {
    var fullScreenContentCallback: FullScreenContentCallback? = null

    /**
     * The activity is ignored and nothing is displayed, unlike the SDK.
     */
    fun show(activity: Activity) {
        fullScreenContentCallback?.onAdShowedFullScreenContent()
        onMain { fullScreenContentCallback?.onAdDismissedFullScreenContent() }
    }

    companion object {
        /** The ad that the next load delivers; only a test's own call sets it. */
        @JvmField
        var fill: InterstitialAd? = null

        @JvmStatic
        fun load(context: Context, adUnitId: String, request: AdRequest, callback: InterstitialAdLoadCallback) {
            deliver(fill, callback)
            fill = null
        }
    }
}

abstract class InterstitialAdLoadCallback : AdLoadCallback<InterstitialAd>()
