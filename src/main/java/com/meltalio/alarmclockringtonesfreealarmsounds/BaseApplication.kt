package com.meltalio.alarmclockringtonesfreealarmsounds

import android.app.Application
import android.content.Context
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback
import com.google.android.gms.ads.nativead.NativeAd
import com.meltalio.alarmclockringtonesfreealarmsounds.utils.AppUtils

/**
 * Holds the ads shared by the app's screens for as long as the app runs.
 */
class BaseApplication : Application() {

    companion object {
        /** A loaded interstitial, waiting to be shown. */
        var interstitialAd: InterstitialAd? = null
        /** Loaded native ads, reused by the screens and the list's ad slots. */
        val nativeAdsList = ArrayList<NativeAd>()
        /** Ringtone clicks counted since the start; the interstitial shows from the second. */
        var clickCount = 0

        /**
         * While offline no request is made and the callback is never called.
         */
        fun loadInterstitialAd(context: Context, callback: InterstitialAdLoadCallback) {
            if (AppUtils.shouldShowAds(context)) {
                InterstitialAd.load(context, context.getString(R.string.interstitial_ad_id), AdRequest.Builder().build(), callback)
            }
        }

        /** The user leaves the app: what was held for this run is dropped. */
        fun onExit() {
            // Cleared so the next run loads its ads again and counts clicks from zero.
            interstitialAd = null
            nativeAdsList.clear()
            clickCount = 0
        }
    }
}
