// Stand-in for the Google Mobile Ads SDK's native ads (see ../Ads.kt): an ad holds the texts and icon
// that a test's own call gave it; NativeAdView is a plain FrameLayout that names its asset views.
package com.google.android.gms.ads.nativead

import android.content.Context
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout

open class NativeAd(
    val headline: String?,
    val body: String? = null,
    val price: String? = null,
    val callToAction: String? = null,
    val icon: Image? = null
) {
    class Image(val drawable: Drawable?)

    fun interface OnNativeAdLoadedListener {
        fun onNativeAdLoaded(nativeAd: NativeAd)
    }
}

class NativeAdOptions private constructor() {
    class Builder {
        fun build() = NativeAdOptions()
    }
}

class NativeAdView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {
    var headlineView: View? = null
    var bodyView: View? = null
    var priceView: View? = null
    var iconView: View? = null
    var callToActionView: View? = null
    /**
     * Setting nativeAd only stores it; the SDK also registers the asset views.
     */
    var nativeAd: NativeAd? = null
}
