/*
 * Implements the DAO on a Room database over timeshow_enable_table, which holds one row per
 * (adSetId, adInfoId) pair. The constructor builds three reusable statements once: an
 * insert-or-replace adapter, a delete-by-key adapter and a clear-table statement. The write
 * methods run these statements inside a database transaction. The two read methods follow one
 * pattern: acquire a pooled RoomSQLiteQuery, resolve column indexes by name, and map each cursor
 * row to a new entity through its setters. They then close the cursor and release the query in a
 * finally block.
 */
package com.dorvito.capturefree.recorder.module.receivead.timeshow.model;

import android.arch.persistence.db.SupportSQLiteStatement;
import android.arch.persistence.room.EntityDeletionOrUpdateAdapter;
import android.arch.persistence.room.EntityInsertionAdapter;
import android.arch.persistence.room.RoomDatabase;
import android.arch.persistence.room.RoomSQLiteQuery;
import android.arch.persistence.room.SharedSQLiteStatement;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

public class TimeShowAdInfoDaoImpl implements TimeShowAdInfoDao {
    private final RoomDatabase database;
    /**
     * Binds entity fields to the five placeholders in column order and is reused for every row of
     * an insertAll call.
     */
    private final EntityInsertionAdapter insertionAdapter;
    private final EntityDeletionOrUpdateAdapter deletionAdapter;
    private final SharedSQLiteStatement clearStatement;

    public TimeShowAdInfoDaoImpl(final RoomDatabase database) {
        this.database = database;
        this.insertionAdapter = new EntityInsertionAdapter<TimeShowAdInfoEntity>(database) {
            public void bind(SupportSQLiteStatement statement, TimeShowAdInfoEntity entity) {
                statement.bindLong(1, entity.getAdSetId());
                // bindString is only called with a non-null value, so a null type is stored as SQL
                // NULL.
                if (entity.getAdSetType() == null) {
                    statement.bindNull(2);
                } else {
                    statement.bindString(2, entity.getAdSetType());
                }

                statement.bindLong(3, entity.getAdInfoId());
                if (entity.getAdInfoType() == null) {
                    statement.bindNull(4);
                } else {
                    statement.bindString(4, entity.getAdInfoType());
                }

                // The flag is stored as integer 1 or 0, and the readers turn any nonzero value
                // back into true.
                statement.bindLong(5, (long)(entity.isAdInfoEnable() ? 1 : 0));
            }

            public String createQuery() {
                // INSERT OR REPLACE makes insertAll an upsert: a row whose adSetId and adInfoId
                // match an existing row replaces it, and within one list the later duplicate wins.
                // Example: inserting (7, 3, enable=false) over a stored (7, 3, enable=true) leaves
                // one row with enable=false.
                return "INSERT OR REPLACE INTO `timeshow_enable_table`(`adSetId`,`adSetType`,`adInfoId`,`adInfoType`,`adInfoEnable`) VALUES (?,?,?,?,?)";
            }
        };
        this.deletionAdapter = new EntityDeletionOrUpdateAdapter<TimeShowAdInfoEntity>(database) {
            public void bind(SupportSQLiteStatement statement, TimeShowAdInfoEntity entity) {
                // Only the two key columns are bound, so the type strings and the enable flag of a
                // passed entity don't affect which row is removed.
                statement.bindLong(1, entity.getAdSetId());
                statement.bindLong(2, entity.getAdInfoId());
            }

            public String createQuery() {
                return "DELETE FROM `timeshow_enable_table` WHERE `adSetId` = ? AND `adInfoId` = ?";
            }
        };
        // Shared so that the compiled DELETE is reused, and each acquire must be matched by a
        // release.
        this.clearStatement = new SharedSQLiteStatement(database) {
            public String createQuery() {
                return "DELETE FROM timeshow_enable_table";
            }
        };
    }

    @Override
    public void insertAll(List<TimeShowAdInfoEntity> entities) {
        // Each list is written between beginTransaction and endTransaction. setTransactionSuccessful is reached only
        // when every row succeeded, and an exception still propagates to the caller.
        this.database.beginTransaction();

        try {
            this.insertionAdapter.insert(entities);
            this.database.setTransactionSuccessful();
        } finally {
            this.database.endTransaction();
        }

    }

    @Override
    public void delete(List<TimeShowAdInfoEntity> entities) {
        this.database.beginTransaction();

        try {
            // handleMultiple runs the keyed DELETE once per entity. Entities that match no row
            // delete nothing, and an empty list leaves the table unchanged.
            this.deletionAdapter.handleMultiple(entities);
            this.database.setTransactionSuccessful();
        } finally {
            this.database.endTransaction();
        }

    }

    public void deleteAll() {
        // The statement is acquired before the transaction and released only after endTransaction,
        // so it is returned even when the delete throws.
        SupportSQLiteStatement statement = this.clearStatement.acquire();
        this.database.beginTransaction();

        try {
            statement.executeUpdateDelete();
            this.database.setTransactionSuccessful();
        } finally {
            this.database.endTransaction();
            this.clearStatement.release(statement);
        }

    }

    public List<TimeShowAdInfoEntity> getAll() {
        // The query object comes from Room's pool, takes no arguments and must be released in the
        // finally block below.
        RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM timeshow_enable_table", 0);
        Cursor _cursor = this.database.query(_statement);

        List _result;
        try {
            // Indexes are looked up by name, so the mapping doesn't depend on SELECT * column
            // order. A missing column throws IllegalArgumentException before any row is read.
            int _cursorIndexOfAdSetId = _cursor.getColumnIndexOrThrow("adSetId");
            int _cursorIndexOfAdSetType = _cursor.getColumnIndexOrThrow("adSetType");
            int _cursorIndexOfAdInfoId = _cursor.getColumnIndexOrThrow("adInfoId");
            int _cursorIndexOfAdInfoType = _cursor.getColumnIndexOrThrow("adInfoType");
            int _cursorIndexOfAdInfoEnable = _cursor.getColumnIndexOrThrow("adInfoEnable");
            // The list is presized to the row count, and an empty table yields an empty list
            // rather than null.
            _result = new ArrayList(_cursor.getCount());

            while(_cursor.moveToNext()) {
                TimeShowAdInfoEntity _item = new TimeShowAdInfoEntity();
                _item.setAdSetId(_cursor.getLong(_cursorIndexOfAdSetId));
                _item.setAdSetType(_cursor.getString(_cursorIndexOfAdSetType));
                _item.setAdInfoId(_cursor.getLong(_cursorIndexOfAdInfoId));
                _item.setAdInfoType(_cursor.getString(_cursorIndexOfAdInfoType));
                boolean _tmpAdInfoEnable = _cursor.getInt(_cursorIndexOfAdInfoEnable) != 0;
                _item.setAdInfoEnable(_tmpAdInfoEnable);
                _result.add(_item);
            }
        } finally {
            _cursor.close();
            _statement.release();
        }

        return _result;
    }

    @Override
    public List<TimeShowAdInfoEntity> getBySetId(long setId) {
        RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM timeshow_enable_table WHERE "
                + " adSetId = ?", 1);
        // setId fills the single placeholder. The composite key allows at most one row per
        // adInfoId in the result.
        _statement.bindLong(1, setId);
        Cursor _cursor = this.database.query(_statement);

        List _result;
        try {
            int _cursorIndexOfAdSetId = _cursor.getColumnIndexOrThrow("adSetId");
            int _cursorIndexOfAdSetType = _cursor.getColumnIndexOrThrow("adSetType");
            int _cursorIndexOfAdInfoId = _cursor.getColumnIndexOrThrow("adInfoId");
            int _cursorIndexOfAdInfoType = _cursor.getColumnIndexOrThrow("adInfoType");
            int _cursorIndexOfAdInfoEnable = _cursor.getColumnIndexOrThrow("adInfoEnable");

            _result = new ArrayList(_cursor.getCount());

            while(_cursor.moveToNext()) {
                TimeShowAdInfoEntity _item = new TimeShowAdInfoEntity();
                _item.setAdSetId(_cursor.getLong(_cursorIndexOfAdSetId));
                _item.setAdSetType(_cursor.getString(_cursorIndexOfAdSetType));
                _item.setAdInfoId(_cursor.getLong(_cursorIndexOfAdInfoId));
                _item.setAdInfoType(_cursor.getString(_cursorIndexOfAdInfoType));
                boolean _tmpAdInfoEnable = _cursor.getInt(_cursorIndexOfAdInfoEnable) != 0;
                _item.setAdInfoEnable(_tmpAdInfoEnable);
                _result.add(_item);
            }
        } finally {
            _cursor.close();
            _statement.release();
        }

        return _result;
    }
}
