package com.meltalio.alarmclockringtonesfreealarmsounds.data

import android.content.Context

/**
 * Where the ringtone catalogue that prefills the database comes from.
 */
abstract class RingtoneSource {

    abstract fun loadRingtones(context: Context): ArrayList<Ringtone>

    companion object {
        // lazy creates it once, on first use, even when it is first called from several threads.
        private val provider: RingtoneSource by lazy { RingtoneProvider() }

        fun getInstance(): RingtoneSource = provider
    }
}
