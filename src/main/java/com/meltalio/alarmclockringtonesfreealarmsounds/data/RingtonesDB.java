/*
 * Holds the process-wide Room database for ringtones. The first getInstance call builds it with
 * the given context, registers PrefillCallback so that a newly created database gets filled, and
 * caches it in a static field; later calls return the cached instance. The static methods and the
 * Companion methods forward to each other and expose the same database name, log tag and instance.
 */
package com.meltalio.alarmclockringtonesfreealarmsounds.data;

import android.content.Context;

import androidx.room.Room;
import androidx.room.RoomDatabase;

import java.util.Objects;

public abstract class RingtonesDB extends RoomDatabase {

    private static RingtonesDB instance;

    public abstract RingtoneDao getRingtoneDao();

    private static final String TAG = "RingtonesDB";

    private static final String databaseName = "ringtones.db";

    public static final String getDatabaseName() {
        return databaseName;
    }

    public static final Companion Companion = new Companion();

    public static final String getTag() {
        return TAG;
    }

    public static final RingtonesDB getInstance(Context context) {
        return Companion.getInstance(context);
    }

    public static final class Companion {
        public final String getDatabaseName() {
            return RingtonesDB.getDatabaseName();
        }

        public final String getTag() {
            return RingtonesDB.getTag();
        }

        private final RingtonesDB buildDatabase(Context context) {
            return Room.databaseBuilder(context, RingtonesDB.class, getDatabaseName())
                    .addCallback(new PrefillCallback(context))
                    .build();
        }

        /**
         * Synchronized, so that threads calling this at once on first use share one database.
         */
        public final synchronized RingtonesDB getInstance(Context context) {
            Objects.requireNonNull(context, "context");
            // The context from the first call is the one kept by the database and the prefill
            // callback; contexts passed on later calls are ignored.
            if (instance == null) {
                instance = buildDatabase(context);
            }
            return instance;
        }

        private Companion() {
        }

    }
}
