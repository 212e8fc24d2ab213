/*
 * Room database implementation for a single ringtones table at schema version 1. createOpenHelper
 * sets up a RoomOpenHelper delegate that creates, drops, validates and opens the schema, passing
 * lifecycle events on to registered callbacks such as the prefill callback. The DAO is created
 * lazily and cached once per database object. clearAllTables empties the table inside a
 * transaction and then compacts the file.
 */
package com.meltalio.alarmclockringtonesfreealarmsounds.data;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class RingtonesDB_Impl extends RingtonesDB {
    /**
     * volatile so that a DAO stored by one thread is fully visible to another thread that reads it
     * outside the lock in getRingtoneDao.
     */
    private volatile RingtoneDao ringtoneDao;

    public final RingtoneDao getRingtoneDao() {
        if (ringtoneDao != null) {
            return ringtoneDao;
        }

        // Double-checked locking: the unlocked read above handles the common case, and the second
        // null check under the lock ensures that two threads racing on first access still create
        // only one RingtoneDaoImpl.
        synchronized(this) {
            if (ringtoneDao == null) {
                ringtoneDao = new RingtoneDaoImpl(this);
            }
            return ringtoneDao;
        }
    }

    protected InvalidationTracker createInvalidationTracker() {
        HashMap<String, String> shadowTablesMap = new HashMap<>(0);
        HashMap<String, Set<String>> viewTables = new HashMap<>(0);

        // Only the ringtones table is observed; there are no shadow tables or views, so both maps
        // stay empty.
        return new InvalidationTracker(this, shadowTablesMap, viewTables, "ringtones");
    }

    protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration config) {
        // 1 is the schema version; the first string passed after this delegate is the identity
        // hash that Room checks against the one stored in room_master_table when the file is
        // opened.
        RoomOpenHelper openHelper = new RoomOpenHelper(config, (new RoomOpenHelper.Delegate(1) {
            public void createAllTables(SupportSQLiteDatabase db) {
                // Column names, types and nullability here must match the table description
                // checked in onValidateSchema, or validation reports a mismatch.
                db.execSQL("CREATE TABLE IF NOT EXISTS `ringtones` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `fileName` TEXT NOT NULL, `categoryName` TEXT NOT NULL, `categoryIndex` INTEGER NOT NULL, `locationOriginal` TEXT, `locationFilesystem` TEXT, `downloadId` INTEGER, `isRewarded` INTEGER NOT NULL, `isFavorite` INTEGER NOT NULL, `isDownloaded` INTEGER NOT NULL, `length` INTEGER NOT NULL)");
                db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
                // The stored hash must equal the identity hash passed to RoomOpenHelper below; if
                // the table schema changes, both strings and the checks in onValidateSchema must
                // change together.
                db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '8e989fca65524da5305745b876c26ef2')");
            }

            public void dropAllTables(SupportSQLiteDatabase db) {
                db.execSQL("DROP TABLE IF EXISTS `ringtones`");
                // Callbacks hear about the destructive migration only after the table is gone; the
                // null check covers the case where no callbacks were registered.
                if (mCallbacks != null) {
                    int size = mCallbacks.size();
                    for (int i = 0; i < size; i++) {
                        mCallbacks.get(i).onDestructiveMigration(db);
                    }
                }
            }

            // Forwards creation to registered callbacks, which is how PrefillCallback.onCreate gets
            // invoked.
            protected void onCreate(SupportSQLiteDatabase db) {
                if (mCallbacks != null) {
                    int size = mCallbacks.size();
                    for (int i = 0; i < size; i++) {
                        mCallbacks.get(i).onCreate(db);
                    }
                }
            }

            // The database reference is stored before the invalidation tracker is set up and before the callbacks are
            // notified, so callbacks see a database already in place.
            public void onOpen(SupportSQLiteDatabase db) {
                mDatabase = db;
                internalInitInvalidationTracker(db);
                if (mCallbacks != null) {
                    int size = mCallbacks.size();
                    for (int i = 0; i < size; i++) {
                        mCallbacks.get(i).onOpen(db);
                    }
                }
            }

            public void onPreMigrate(SupportSQLiteDatabase db) {
            }

            // Removes any full-text-search sync triggers after a migration.
            public void onPostMigrate(SupportSQLiteDatabase db) {
                DBUtil.dropFtsSyncTriggers(db);
            }

            // Compares the live table, read with TableInfo.read, against the expected eleven
            // columns; each column entry gives its name, SQL type, whether it is NOT NULL and its
            // position in the primary key (1 only for id, 0 for the rest), with no default. A
            // mismatch returns an invalid result whose message prints both descriptions, and Room
            // reports it as a failed schema check instead of opening the database.
            protected RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase db) {
                HashMap<String, TableInfo.Column> columns = new HashMap<>(11);
                columns.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, 1));
                columns.put("fileName", new TableInfo.Column("fileName", "TEXT", true, 0, null, 1));
                columns.put("categoryName", new TableInfo.Column("categoryName", "TEXT", true, 0, null, 1));
                columns.put("categoryIndex", new TableInfo.Column("categoryIndex", "INTEGER", true, 0, null, 1));
                columns.put("locationOriginal", new TableInfo.Column("locationOriginal", "TEXT", false, 0, null, 1));
                columns.put("locationFilesystem", new TableInfo.Column("locationFilesystem", "TEXT", false, 0, null, 1));
                columns.put("downloadId", new TableInfo.Column("downloadId", "INTEGER", false, 0, null, 1));
                columns.put("isRewarded", new TableInfo.Column("isRewarded", "INTEGER", true, 0, null, 1));
                columns.put("isFavorite", new TableInfo.Column("isFavorite", "INTEGER", true, 0, null, 1));
                columns.put("isDownloaded", new TableInfo.Column("isDownloaded", "INTEGER", true, 0, null, 1));
                columns.put("length", new TableInfo.Column("length", "INTEGER", true, 0, null, 1));
                HashSet<TableInfo.ForeignKey> foreignKeys = new HashSet<>(0);
                HashSet<TableInfo.Index> indices = new HashSet<>(0);
                TableInfo expected = new TableInfo("ringtones", columns, foreignKeys, indices);
                TableInfo found = TableInfo.read(db, "ringtones");

                return !expected.equals(found) ? new RoomOpenHelper.ValidationResult(false, "ringtones(com.meltalio.alarmclockringtonesfreealarmsounds.data.Ringtone).\n Expected:\n" + expected + "\n Found:\n" + found) : new RoomOpenHelper.ValidationResult(true, null);
            }
        }), "8e989fca65524da5305745b876c26ef2", "eb35e55243f3e3c5fba59b16f1f9409e");
        // The open helper goes into a configuration that keeps the file name from the Room
        // configuration, and that configuration's factory builds the actual SQLite helper.
        SupportSQLiteOpenHelper.Configuration.Builder builder = SupportSQLiteOpenHelper.Configuration.builder(config.context);
        builder.name(config.name);
        builder.callback(openHelper);
        SupportSQLiteOpenHelper.Configuration helperConfig = builder.build();

        return config.sqliteOpenHelperFactory.create(helperConfig);
    }

    public void clearAllTables() {
        // Room throws here when this runs on the main thread.
        assertNotMainThread();
        SupportSQLiteDatabase db = getOpenHelper().getWritableDatabase();
        try {
            beginTransaction();
            db.execSQL("DELETE FROM `ringtones`");
            setTransactionSuccessful();
        } finally {
            // The finally block runs even if the delete fails: the transaction is always ended,
            // and rolled back if setTransactionSuccessful was not reached, before a full WAL
            // checkpoint is forced.
            endTransaction();
            db.query("PRAGMA wal_checkpoint(FULL)").close();
            // VACUUM cannot run inside a transaction, so it is skipped when an outer transaction
            // is still open; in that case the freed space is not reclaimed.
            if (!db.inTransaction()) {
                db.execSQL("VACUUM");
            }
        }
    }

    /**
     * Lists the type converters that RingtoneDaoImpl needs, so Room can check that they were
     * supplied for the DAO.
     */
    protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
        HashMap<Class<?>, List<Class<?>>> map = new HashMap<>();
        map.put(RingtoneDao.class, RingtoneDaoImpl.getRequiredConverters());
        return map;
    }
}
