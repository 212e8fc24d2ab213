// Stand-in for the Google Mobile Ads SDK (com.google.android.gms:play-services-ads), which no registry
// here serves: only the classes and members the app calls. No ad is ever fetched: every load reports
// "no fill" through the callback it is given, unless a test's own call handed the loader an ad first.
package com.google.android.gms.ads

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.google.android.gms.ads.nativead.NativeAd
import com.google.android.gms.ads.nativead.NativeAdOptions

/** Delivers load results on the main thread, as the SDK does. */
internal fun onMain(block: () -> Unit) {
    Handler(Looper.getMainLooper()).post(block)
}

internal fun noFill() = LoadAdError(3, "No fill.", "com.google.android.gms.ads")

/** A full-screen ad's load: the ad a test handed in, else no fill. */
internal fun <AdT> deliver(ad: AdT?, callback: AdLoadCallback<AdT>) =
    onMain { if (ad != null) callback.onAdLoaded(ad) else callback.onAdFailedToLoad(noFill()) }

class AdRequest private constructor() {
    class Builder {
        fun build() = AdRequest()
    }
}

open class AdError(val code: Int, val message: String, val domain: String) {
    override fun toString() = "AdError(code=$code, message=$message, domain=$domain)"
}

class LoadAdError(code: Int, message: String, domain: String) : AdError(code, message, domain)

class ResponseInfo(val responseId: String?)

abstract class AdListener {
    open fun onAdLoaded() {}
    open fun onAdFailedToLoad(loadAdError: LoadAdError) {}
}

abstract class AdLoadCallback<AdT> {
    open fun onAdLoaded(ad: AdT) {}
    open fun onAdFailedToLoad(loadAdError: LoadAdError) {}
}

abstract class FullScreenContentCallback {
    open fun onAdDismissedFullScreenContent() {}
    open fun onAdFailedToShowFullScreenContent(adError: AdError) {}
    open fun onAdShowedFullScreenContent() {}
}

fun interface OnUserEarnedRewardListener {
    fun onUserEarnedReward(rewardItem: com.google.android.gms.ads.rewarded.RewardItem)
}

class AdLoader private constructor(
    private val onLoaded: NativeAd.OnNativeAdLoadedListener?,
    private val listener: AdListener?
) {
    var isLoading = false
        private set

    fun loadAd(request: AdRequest) {
        isLoading = true
        val ad = fill.removeFirstOrNull()
        onMain {
            isLoading = false
            if (ad != null) {
                onLoaded?.onNativeAdLoaded(ad)
                listener?.onAdLoaded()
            } else {
                listener?.onAdFailedToLoad(noFill())
            }
        }
    }

    /**
     * context and adUnitId are ignored here, while the SDK loads ads for that unit.
     */
    class Builder(context: Context, adUnitId: String) {
        private var onLoaded: NativeAd.OnNativeAdLoadedListener? = null
        private var listener: AdListener? = null

        fun forNativeAd(onLoaded: NativeAd.OnNativeAdLoadedListener) = apply { this.onLoaded = onLoaded }
        fun withAdListener(listener: AdListener) = apply { this.listener = listener }
        /**
         * The options are dropped here, while the SDK applies them to loaded ads.
         */
        fun withNativeAdOptions(options: NativeAdOptions) = this
        fun build() = AdLoader(onLoaded, listener)
    }

    companion object {
        /** Ads that the next loads deliver; only a test's own call puts one here. */
        @JvmField
        val fill = ArrayDeque<NativeAd>()
    }
}
