package com.meltalio.alarmclockringtonesfreealarmsounds.data

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData

/**
 * The ringtone lists the screen shows, straight from the database, and the user's current choice.
 */
class RingtonesViewModel(application: Application) : AndroidViewModel(application) {

    private val dao = RingtonesDB.getInstance(application).ringtoneDao

    /**
     * Stays null until set.
     */
    var selectedRingtone: Ringtone? = null
    /** The adapter position of selectedRingtone. */
    var selectedPosition: Int = 0

    /**
     * Each call builds a new live query over the table.
     */
    fun getAllRingtones(): LiveData<List<Ringtone>> = dao.all

    fun getFavoriteRingtones(): LiveData<List<Ringtone>> = dao.favorites

    fun getDownloadedRingtones(): LiveData<List<Ringtone>> = dao.downloaded

    fun getRingtonesCount(): LiveData<Int> = dao.count
}
