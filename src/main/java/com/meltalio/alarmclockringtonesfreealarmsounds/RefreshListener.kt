/*
 * Reload callback; ConnectivityReceiver calls refreshRingtoneData(false) when back online.
 */
package com.meltalio.alarmclockringtonesfreealarmsounds

interface RefreshListener {
    fun refreshRingtoneData(resetPager: Boolean)
}
