package com.meltalio.alarmclockringtonesfreealarmsounds.data;

import android.content.Context;

import androidx.room.n0;
import androidx.room.o0;

/**
 * Room database holding the ringtones table, reached through a single lazily built instance.
 */
public abstract class RingtonesDB extends o0 {

    private static RingtonesDB instance;

    public abstract RingtoneDao getRingtoneDao();

    private static final String TAG = "RingtonesDB";

    private static final String databaseName = "ringtones.db";

    public static final String getDatabaseName() {
        return databaseName;
    }

    public static final Companion Companion = new Companion(null);

    public static final String getTag() {
        return TAG;
    }

    public static final class Companion {
        public final String getDatabaseName() {
            return RingtonesDB.getDatabaseName();
        }

        public final String getTag() {
            return RingtonesDB.getTag();
        }

        /**
         * Registers PrefillCallback so the table is filled the first time the database file is
         * created.
         */
        private final RingtonesDB buildDatabase(Context context) {
            o0.a<RingtonesDB> db =
                    n0.a(context, RingtonesDB.class, getDatabaseName())
                            .a(new PrefillCallback(context));

            return db.d();
        }

        /**
         * The check and assignment are not synchronized, so two threads calling this at once on
         * first use can each build a database.
         */
        public final RingtonesDB getInstance(Context context) {
            f.k.b.c_2.d(context, "context");
            if (instance == null) {
                instance = buildDatabase(context);
            }
            return instance;
        }

        private Companion() {
        }

        public Companion(f.k.b.a constructorMarker) {
            this();
        }

    }
}
