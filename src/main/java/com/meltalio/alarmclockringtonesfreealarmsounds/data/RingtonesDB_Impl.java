package com.meltalio.alarmclockringtonesfreealarmsounds.data;

import androidx.room.g0;
import androidx.room.o0;
import androidx.room.q0;
import androidx.room.y0.g_2;
import androidx.room.z;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class RingtonesDB_Impl extends RingtonesDB {
    /**
     * Volatile so the unsynchronized first read in getRingtoneDao sees a fully built DAO published
     * by another thread.
     */
    private volatile RingtoneDao ringtoneDao;

    public final RingtoneDao getRingtoneDao() {
        if (ringtoneDao != null) {
            return ringtoneDao;
        }

        // Double-checked locking: at most one RingtoneDaoImpl is created per database instance.
        synchronized(this) {
            if (ringtoneDao == null) {
                ringtoneDao = new RingtoneDaoImpl(this);
            }
            return ringtoneDao;
        }
    }

    protected g0 e() {
        HashMap<String, String> hashMap = new HashMap(0);
        HashMap<String, Set<String>> hashmap1 = new HashMap(0);

        return new g0(this, hashMap, hashmap1, "ringtones");
    }

    protected c.s.a.c_2 f(z config) {
        q0 openHelper = new q0(config, (new q0.a(1) {
            public void a(c.s.a.b_2 db) {
                // Column names, types and nullability here must match the table description
                // checked in g, or validation reports a mismatch.
                db.z("CREATE TABLE IF NOT EXISTS `ringtones` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `fileName` TEXT NOT NULL, `categoryName` TEXT NOT NULL, `categoryIndex` INTEGER NOT NULL, `locationOriginal` TEXT, `locationFilesystem` TEXT, `downloadId` INTEGER, `isRewarded` INTEGER NOT NULL, `isFavorite` INTEGER NOT NULL, `isDownloaded` INTEGER NOT NULL, `length` INTEGER NOT NULL)");
                db.z("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
                // The identity hash stored here is the same string passed to the open helper
                // below; changing the schema without changing both makes Room treat the file as a
                // different schema.
                db.z("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '8e989fca65524da5305745b876c26ef2')");
            }

            // Drops the table and then notifies every registered callback, which are given the db
            // with the table already gone.
            public void b(c.s.a.b_2 db) {
                db.z("DROP TABLE IF EXISTS `ringtones`");
                if (h != null) {
                    int size = h.size();
                    for (int i = 0; i < size; i++) {
                        o0.b_2 callback = (o0.b_2)h.get(i);
                        callback.b(db);
                    }
                }
            }

            // Forwards creation to registered callbacks, which is how PrefillCallback.a gets
            // invoked.
            protected void c(c.s.a.b_2 db) {
                if (h != null) {
                    int size = h.size();
                    for (int i = 0; i < size; i++) {
                        o0.b_2 callback = (o0.b_2) h.get(i);
                        callback.a(db);
                    }
                }
            }

            // The database reference is stored before r is run and before the callbacks are
            // notified, so callbacks see a database already in place.
            public void d(c.s.a.b_2 db) {
                a_4 = db;
                r(db);
                if (h != null) {
                    int size = h.size();
                    for (int i = 0; i < size; i++) {
                        o0.b_2 cb = (o0.b_2) h.get(i);
                        cb.c(db);
                    }
                }
            }

            public void e(c.s.a.b_2 db) {
            }

            public void f(c.s.a.b_2 db) {
                androidx.room.y0.c_2.a(db);
            }

            // Builds the expected table shape (11 columns, id as primary key position 1, no
            // foreign keys or indices) and compares it with what is found on disk.
            protected q0.b_2 g(c.s.a.b_2 db) {
                HashMap<String, g_2.a> hashMap = new HashMap(11);
                hashMap.put("id", new g_2.a("id", "INTEGER", true, 1, null, 1));
                hashMap.put("fileName", new g_2.a("fileName", "TEXT", true, 0, null, 1));
                hashMap.put("categoryName", new g_2.a("categoryName", "TEXT", true, 0, null, 1));
                hashMap.put("categoryIndex", new g_2.a("categoryIndex", "INTEGER", true, 0, null, 1));
                hashMap.put("locationOriginal", new g_2.a("locationOriginal", "TEXT", false, 0, null, 1));
                hashMap.put("locationFilesystem", new g_2.a("locationFilesystem", "TEXT", false, 0, null, 1));
                hashMap.put("downloadId", new g_2.a("downloadId", "INTEGER", false, 0, null, 1));
                hashMap.put("isRewarded", new g_2.a("isRewarded", "INTEGER", true, 0, null, 1));
                hashMap.put("isFavorite", new g_2.a("isFavorite", "INTEGER", true, 0, null, 1));
                hashMap.put("isDownloaded", new g_2.a("isDownloaded", "INTEGER", true, 0, null, 1));
                hashMap.put("length", new g_2.a("length", "INTEGER", true, 0, null, 1));
                HashSet<g_2.b_2> hashset = new HashSet(0);
                HashSet<g_2.d_2> hashset1 = new HashSet(0);
                g_2 expected = new g_2("ringtones", hashMap, hashset, hashset1);
                g_2 found = g_2.a(db, "ringtones");

                // On mismatch the message carries both descriptions so the differing column can be
                // read from the error.
                return !expected.equals(found) ? new q0.b_2(false, "ringtones(com.meltalio.alarmclockringtonesfreealarmsounds.data.Ringtone).\n Expected:\n" + expected + "\n Found:\n" + found) : new q0.b_2(true, null);
            }
        }), "8e989fca65524da5305745b876c26ef2", "eb35e55243f3e3c5fba59b16f1f9409e");
        c.s.a.c_2.b_2.a builder = c.s.a.c_2.b_2.a(config.b);
        builder.c(config.c);
        builder.b(openHelper);
        c.s.a.c_2.b_2 helperConfig = builder.a();

        return config.a.a(helperConfig);
    }

    protected Map<Class<?>, List<Class<?>>> l() {
        HashMap<Class<?>, List<Class<?>>> map = new HashMap();
        map.put(RingtoneDao.class, RingtoneDaoImpl.getRequiredConverters());
        return map;
    }
}
