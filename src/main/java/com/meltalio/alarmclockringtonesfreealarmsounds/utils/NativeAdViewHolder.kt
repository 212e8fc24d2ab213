/*
 * Wraps a NativeAdView list item, connects its asset views by id, and shows or collapses the slot.
 */
package com.meltalio.alarmclockringtonesfreealarmsounds.utils

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.google.android.gms.ads.nativead.NativeAdView
import com.meltalio.alarmclockringtonesfreealarmsounds.R

/** A list slot for a native ad; the slot collapses when no ad is shown. */
class NativeAdViewHolder(view: View) : RecyclerView.ViewHolder(view) {
    /**
     * The item's root view must itself be a NativeAdView, or this cast throws ClassCastException.
     */
    val adView: NativeAdView = (view as NativeAdView).apply {
        headlineView = findViewById(R.id.ad_headline)
        bodyView = findViewById(R.id.ad_body)
        priceView = findViewById(R.id.ad_price)
        iconView = findViewById(R.id.ad_icon)
        callToActionView = findViewById(R.id.ad_call_to_action)
    }

    fun show() {
        itemView.visibility = View.VISIBLE
        itemView.layoutParams = itemView.layoutParams?.apply { height = RecyclerView.LayoutParams.WRAP_CONTENT }
    }

    fun hide() {
        itemView.visibility = View.GONE
        // Height 0 together with GONE leaves no gap in the list; show restores wrap_content. A
        // view without layout params only changes visibility.
        itemView.layoutParams = itemView.layoutParams?.apply { height = 0 }
    }
}
