/*
 * Copies a NativeAd's headline, body, price, call to action and icon into the matching asset views
 * of a NativeAdView.
 */
package com.meltalio.alarmclockringtonesfreealarmsounds.utils

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.google.android.gms.ads.nativead.NativeAd
import com.google.android.gms.ads.nativead.NativeAdView

object NativeAdUtils {

    /** Fills the ad's asset views, hiding those the ad has nothing for, and hands the ad to its view. */
    fun populateNativeAdView(nativeAd: NativeAd, adView: NativeAdView) {
        setText(adView.headlineView, nativeAd.headline)
        setText(adView.bodyView, nativeAd.body)
        setText(adView.priceView, nativeAd.price)
        setText(adView.callToActionView, nativeAd.callToAction)
        (adView.iconView as? ImageView)?.apply {
            setImageDrawable(nativeAd.icon?.drawable)
            visibility = if (nativeAd.icon == null) View.GONE else View.VISIBLE
        }
        // Set after the asset views are filled, which registers the ad with this view.
        adView.nativeAd = nativeAd
    }

    private fun setText(view: View?, text: String?) {
        (view as? TextView)?.text = text
        // A null text hides the view, even when it is not a TextView; a null view is skipped.
        view?.visibility = if (text == null) View.GONE else View.VISIBLE
    }
}
