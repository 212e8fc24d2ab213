package com.meltalio.alarmclockringtonesfreealarmsounds.utils

import android.content.Context
import androidx.recyclerview.widget.RecyclerView
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdLoader
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.nativead.NativeAdOptions
import com.meltalio.alarmclockringtonesfreealarmsounds.BaseApplication

/**
 * Loads the native ads of the list's ad slots. Loaded ads are kept in BaseApplication.nativeAdsList
 * and reused, one per slot position; a slot with no ad to show is hidden.
 */
class AdLoader2(private val adUnitId: String, private val adapter: RecyclerView.Adapter<*>) {

    fun loadAd(context: Context, holder: NativeAdViewHolder) {
        val ads = BaseApplication.nativeAdsList
        // Ten positions map to one ad: positions 20 to 29 all use nativeAdsList[2].
        val slot = holder.bindingAdapterPosition / 10
        if (slot < ads.size) {
            NativeAdUtils.populateNativeAdView(ads[slot], holder.adView)
            holder.show()
            return
        }
        // Collapsed while loading, so the slot takes no space until an ad arrives.
        holder.hide()
        AdLoader.Builder(context, adUnitId)
            .forNativeAd { nativeAd ->
                ads.add(nativeAd)
                // The slot rebinds and shows the ad it now finds.
                holder.bindingAdapterPosition.takeIf { it != RecyclerView.NO_POSITION }?.let { adapter.notifyItemChanged(it) }
            }
            .withAdListener(object : AdListener() {
                override fun onAdFailedToLoad(loadAdError: LoadAdError) {
                    // A failed load leaves the slot hidden.
                    holder.hide()
                }
            })
            .withNativeAdOptions(NativeAdOptions.Builder().build())
            .build()
            .loadAd(AdRequest.Builder().build())
    }
}
