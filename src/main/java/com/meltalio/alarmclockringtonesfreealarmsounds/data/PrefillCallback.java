/*
 * Room callback that fills a newly created ringtone database: on creation it starts a background
 * thread that loads the ringtone list from the source singleton, inserts all of it through the
 * database singleton's DAO, and logs how many entries were loaded.
 */
package com.meltalio.alarmclockringtonesfreealarmsounds.data;

import android.content.Context;
import android.util.Log;

import androidx.room.RoomDatabase;
import androidx.sqlite.db.SupportSQLiteDatabase;

import java.util.ArrayList;
import java.util.Objects;

class PrefillCallback extends RoomDatabase.Callback {

    Context context;

    PrefillCallback(Context context) {
        this.context = context;
    }

    public void onCreate(SupportSQLiteDatabase db) {
        Objects.requireNonNull(db, "db");
        super.onCreate(db);

        // The work runs on a separate thread that is never joined, so the inserts may finish after
        // onCreate has returned.
        new Thread(new Runnable() {
            @Override
            public final void run() {
                ArrayList<Ringtone> list = RingtoneSource.Companion.getInstance().loadRingtones(context);

                RingtonesDB database = RingtonesDB.Companion.getInstance(context);
                if (database != null) {
                    RingtoneDao ringtoneDao = database.getRingtoneDao();
                    if (ringtoneDao != null) {
                        ringtoneDao.insertAll(list);
                    }
                }

                Log.d(RingtonesDB.Companion.getTag(), "DB was pre-filled successfully: " + list.size());
            }
        }).start();
    }
}
