// Stand-in for the Google Mobile Ads SDK's rewarded ads (see ../Ads.kt): a load delivers only an ad that
// a test's own call handed it; a shown ad grants its reward only when that call gave it one, then it is
// dismissed.
package com.google.android.gms.ads.rewarded

import android.app.Activity
import android.content.Context
import com.google.android.gms.ads.AdLoadCallback
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.OnUserEarnedRewardListener
import com.google.android.gms.ads.deliver
import com.google.android.gms.ads.onMain

interface RewardItem {
    val amount: Int
    val type: String
}

open class RewardedAd(private val reward: RewardItem? = null) {
    var fullScreenContentCallback: FullScreenContentCallback? = null

    /**
     * The activity is unused and nothing is displayed, unlike the SDK.
     */
    fun show(activity: Activity, listener: OnUserEarnedRewardListener) {
        fullScreenContentCallback?.onAdShowedFullScreenContent()
        onMain {
            reward?.let { listener.onUserEarnedReward(it) }
            fullScreenContentCallback?.onAdDismissedFullScreenContent()
        }
    }

    companion object {
        /** The ad that the next load delivers; only a test's own call sets it. */
        @JvmField
        var fill: RewardedAd? = null

        @JvmStatic
        fun load(context: Context, adUnitId: String, request: AdRequest, callback: RewardedAdLoadCallback) {
            deliver(fill, callback)
            fill = null
        }
    }
}

abstract class RewardedAdLoadCallback : AdLoadCallback<RewardedAd>()
