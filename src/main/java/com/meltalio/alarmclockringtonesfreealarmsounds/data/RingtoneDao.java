/*
 * The ringtone table's operations; the LiveData getters re-run their query whenever the table
 * changes.
 */
package com.meltalio.alarmclockringtonesfreealarmsounds.data;

import androidx.lifecycle.LiveData;

import java.util.List;

public interface RingtoneDao {

    void insertAll(List<Ringtone> ringtones);

    void update(Ringtone ringtone);

    List<Ringtone> getByCategory(int categoryIndex);

    LiveData<List<Ringtone>> getAll();

    LiveData<List<Ringtone>> getFavorites();

    LiveData<List<Ringtone>> getDownloaded();

    LiveData<Integer> getCount();
}
