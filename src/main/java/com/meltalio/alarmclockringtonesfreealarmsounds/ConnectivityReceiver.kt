package com.meltalio.alarmclockringtonesfreealarmsounds

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.meltalio.alarmclockringtonesfreealarmsounds.utils.AppUtils

/** Tells its listener to reload the ringtones when the device is online again. */
class ConnectivityReceiver : BroadcastReceiver() {
    /**
     * At most one listener. setListener replaces it, and broadcasts are ignored until one is set.
     */
    private var listener: RefreshListener? = null

    fun setListener(listener: RefreshListener) {
        this.listener = listener
    }

    override fun onReceive(context: Context, intent: Intent) {
        // Offline broadcasts are ignored. The reload passes false for resetPager.
        if (AppUtils.isOnline(context)) {
            listener?.refreshRingtoneData(false)
        }
    }
}
