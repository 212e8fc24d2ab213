/*
 * Implements RingtoneDao on a RoomDatabase with prebuilt insert and update statements and
 * hand-read SQL queries. Inserts and updates run in their own transaction; getByCategory queries
 * on the calling thread, while getAll, getFavorites, getDownloaded and getCount return LiveData
 * from the invalidation tracker, which re-runs the query whenever the ringtones table changes.
 * Rows are read through readRingtones and written through bindColumns, so the parameter order
 * there must match both SQL strings.
 */
package com.meltalio.alarmclockringtonesfreealarmsounds.data;

import android.database.Cursor;

import androidx.lifecycle.LiveData;
import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Written by hand in the form Room generates, for the queries of RingtoneDao.
 */
public final class RingtoneDaoImpl implements RingtoneDao {

    /**
     * The tables whose changes make the live queries re-run.
     */
    private static final String[] TABLES = {"ringtones"};

    private final RoomDatabase __db;

    private final EntityInsertionAdapter<Ringtone> __insertionAdapterOfRingtone;

    private final EntityDeletionOrUpdateAdapter<Ringtone> __updateAdapterOfRingtone;

    public RingtoneDaoImpl(RoomDatabase __db) {
        this.__db = __db;
        this.__insertionAdapterOfRingtone = new EntityInsertionAdapter<Ringtone>(__db) {
            @Override
            public String createQuery() {
                return "INSERT OR REPLACE INTO `ringtones` (`fileName`,`categoryName`,`categoryIndex`,`locationOriginal`,`locationFilesystem`,`downloadId`,`isRewarded`,`isFavorite`,`isDownloaded`,`length`,`id`) VALUES (?,?,?,?,?,?,?,?,?,?,nullif(?, 0))";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, Ringtone value) {
                bindColumns(stmt, value);
            }
        };
        this.__updateAdapterOfRingtone = new EntityDeletionOrUpdateAdapter<Ringtone>(__db) {
            @Override
            public String createQuery() {
                return "UPDATE OR ABORT `ringtones` SET `fileName` = ?,`categoryName` = ?,`categoryIndex` = ?,`locationOriginal` = ?,`locationFilesystem` = ?,`downloadId` = ?,`isRewarded` = ?,`isFavorite` = ?,`isDownloaded` = ?,`length` = ?,`id` = ? WHERE `id` = ?";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, Ringtone value) {
                bindColumns(stmt, value);
                // Parameter 12 is the WHERE id; parameter 11 sets id to the same value, so the key
                // never changes.
                stmt.bindLong(12, value.getId());
            }
        };
    }

    /** Binds the 11 columns in table order, id last. */
    private static void bindColumns(SupportSQLiteStatement stmt, Ringtone value) {
        stmt.bindString(1, value.getFileName());
        stmt.bindString(2, value.getCategoryName());
        stmt.bindLong(3, value.getCategoryIndex());
        bindNullable(stmt, 4, value.getLocationOriginal());
        bindNullable(stmt, 5, value.getLocationFilesystem());
        // downloadId is nullable and is bound as SQL NULL when absent.
        if (value.getDownloadId() == null) {
            stmt.bindNull(6);
        } else {
            stmt.bindLong(6, value.getDownloadId());
        }
        // Booleans are stored as 1 or 0; readRingtones turns any non-zero value back into true.
        stmt.bindLong(7, value.isRewarded() ? 1 : 0);
        stmt.bindLong(8, value.isFavorite() ? 1 : 0);
        stmt.bindLong(9, value.isDownloaded() ? 1 : 0);
        stmt.bindLong(10, value.getLength());
        stmt.bindLong(11, value.getId());
    }

    private static void bindNullable(SupportSQLiteStatement stmt, int index, String value) {
        if (value == null) {
            stmt.bindNull(index);
        } else {
            stmt.bindString(index, value);
        }
    }

    @Override
    public void insertAll(List<Ringtone> ringtones) {
        __db.assertNotSuspendingTransaction();
        // All rows go in one transaction: if any insert throws, setTransactionSuccessful is
        // skipped and endTransaction rolls the whole batch back.
        __db.beginTransaction();
        try {
            __insertionAdapterOfRingtone.insert(ringtones);
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
        }
    }

    @Override
    public void update(Ringtone ringtone) {
        __db.assertNotSuspendingTransaction();
        __db.beginTransaction();
        try {
            // Runs the UPDATE for this one row; when its id is not in the table, no row matches
            // and nothing changes.
            __updateAdapterOfRingtone.handle(ringtone);
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
        }
    }

    @Override
    public List<Ringtone> getByCategory(int categoryIndex) {
        RoomSQLiteQuery query = RoomSQLiteQuery.acquire("SELECT * FROM ringtones WHERE categoryIndex = ? ORDER BY id", 1);
        query.bindLong(1, categoryIndex);
        __db.assertNotSuspendingTransaction();
        // Runs synchronously on the caller's thread, unlike the LiveData getters.
        return readRingtones(query);
    }

    @Override
    public LiveData<List<Ringtone>> getAll() {
        return liveRingtones("SELECT * FROM ringtones ORDER BY id", null, 0);
    }

    @Override
    public LiveData<List<Ringtone>> getFavorites() {
        return liveRingtones("SELECT * FROM ringtones WHERE isFavorite = ? ORDER BY id", "isFavorite", 1);
    }

    @Override
    public LiveData<List<Ringtone>> getDownloaded() {
        return liveRingtones("SELECT * FROM ringtones WHERE isDownloaded = ? ORDER BY id", "isDownloaded", 1);
    }

    @Override
    public LiveData<Integer> getCount() {
        // false means the query is not wrapped in a transaction; the lambda runs again after each
        // change to the ringtones table.
        return __db.getInvalidationTracker().createLiveData(TABLES, false, () -> {
            RoomSQLiteQuery query = RoomSQLiteQuery.acquire("SELECT COUNT(*) FROM ringtones", 0);
            Cursor cursor = DBUtil.query(__db, query, false, null);
            try {
                // Guards against an empty cursor, though COUNT(*) yields one row even for an empty
                // table, with count 0.
                return cursor.moveToFirst() ? cursor.getInt(0) : 0;
            } finally {
                cursor.close();
                query.release();
            }
        });
    }

    /** A live query; a flag column, when given, is bound to the value. */
    private LiveData<List<Ringtone>> liveRingtones(String sql, String flag, int value) {
        return __db.getInvalidationTracker().createLiveData(TABLES, false, () -> {
            // flag only decides whether one argument is bound; the column name is already in the
            // SQL text, so its value is never used.
            RoomSQLiteQuery query = RoomSQLiteQuery.acquire(sql, flag == null ? 0 : 1);
            if (flag != null) {
                query.bindLong(1, value);
            }
            return readRingtones(query);
        });
    }

    private List<Ringtone> readRingtones(RoomSQLiteQuery query) {
        Cursor cursor = DBUtil.query(__db, query, false, null);
        try {
            // Presized to the row count; an empty result gives an empty list, never null.
            List<Ringtone> result = new ArrayList<>(cursor.getCount());
            while (cursor.moveToNext()) {
                // Columns are looked up by name, so the SELECT * column order does not matter; a
                // missing column throws IllegalArgumentException.
                Ringtone item = new Ringtone(
                        cursor.getString(cursor.getColumnIndexOrThrow("fileName")),
                        cursor.getString(cursor.getColumnIndexOrThrow("categoryName")),
                        cursor.getInt(cursor.getColumnIndexOrThrow("categoryIndex")),
                        cursor.getString(cursor.getColumnIndexOrThrow("locationOriginal")),
                        cursor.getString(cursor.getColumnIndexOrThrow("locationFilesystem")),
                        cursor.isNull(cursor.getColumnIndexOrThrow("downloadId")) ? null : cursor.getLong(cursor.getColumnIndexOrThrow("downloadId")),
                        cursor.getInt(cursor.getColumnIndexOrThrow("isRewarded")) != 0,
                        cursor.getInt(cursor.getColumnIndexOrThrow("isFavorite")) != 0,
                        cursor.getInt(cursor.getColumnIndexOrThrow("isDownloaded")) != 0,
                        cursor.getInt(cursor.getColumnIndexOrThrow("length")));
                // id is not a constructor parameter, so it is set after construction.
                item.setId(cursor.getInt(cursor.getColumnIndexOrThrow("id")));
                result.add(item);
            }
            return result;
        } finally {
            // The cursor is closed and the pooled query released even when reading throws.
            cursor.close();
            query.release();
        }
    }

    /**
     * No type converters: every column is a string, an integer or null.
     */
    public static List<Class<?>> getRequiredConverters() {
        return Collections.emptyList();
    }
}
