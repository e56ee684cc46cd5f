/*
 * Maps RtmpServerInfo objects to and from rows of the rtmp table through a RoomDatabase. Each
 * write method opens a transaction on the shared db and hands the object to one of three statement
 * adapters built in the constructor. It commits only if that adapter returns without throwing.
 * Each adapter pairs a fixed SQL string with a bind method that copies the object's getters into
 * the statement's numbered placeholders, so placeholder order and getter order must agree.
 * observeAll instead returns LiveData that reruns a full-table SELECT whenever the database's
 * invalidation tracker reports a change to rtmp.
 */
package com.dorvito.screen.recorder.main.live.platforms.rtmp.model;

import android.arch.lifecycle.ComputableLiveData;
import android.arch.persistence.db.SupportSQLiteStatement;
import android.arch.persistence.room.EntityDeletionOrUpdateAdapter;
import android.arch.persistence.room.EntityInsertionAdapter;
import android.arch.persistence.room.InvalidationTracker;
import android.arch.persistence.room.RoomDatabase;
import android.arch.persistence.room.RoomSQLiteQuery;
import android.arch.lifecycle.LiveData;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class RtmpDao_Impl implements RtmpDao {
    private final RoomDatabase db;

    /**
     * The three adapters are created once, in the constructor, and shared by every call on this
     * DAO; each owns one SQL string and its binder.
     */
    private final EntityInsertionAdapter insertionAdapter;

    private final EntityDeletionOrUpdateAdapter deletionAdapter;

    private final EntityDeletionOrUpdateAdapter updateAdapter;

    public RtmpDao_Impl(RoomDatabase db) {
        this.db = db;
        this.insertionAdapter = new EntityInsertionAdapter<RtmpServerInfo>(db) {
            @Override
            public String createQuery() {
                // nullif(?, 0) turns a sid of 0 into NULL, so SQLite picks a fresh AUTOINCREMENT
                // key: a new RtmpServerInfo with sid 0 gets the next free id, while one with sid 5
                // replaces the existing row 5 because of OR REPLACE.
                return "INSERT OR REPLACE INTO `rtmp`(`sid`,`customNameId`,`serverUrl`,`password`,`name`,`state`) VALUES (nullif(?, 0),?,?,?,?,?)";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, RtmpServerInfo value) {
                // Placeholders are 1-based and follow the column list in the query: 1 sid, 2
                // customNameId, 3 serverUrl, 4 password, 5 name, 6 state.
                stmt.bindLong(1, value.getSid());
                stmt.bindLong(2, value.getCustomNameId());
                // The setters accept null for the three text fields, so a null is bound with
                // bindNull and bindString only ever receives a non-null value.
                if (value.getServerUrl() == null) {
                    stmt.bindNull(3);
                } else {
                    stmt.bindString(3, value.getServerUrl());
                }
                if (value.getPassword() == null) {
                    stmt.bindNull(4);
                } else {
                    stmt.bindString(4, value.getPassword());
                }
                if (value.getName() == null) {
                    stmt.bindNull(5);
                } else {
                    stmt.bindString(5, value.getName());
                }
                stmt.bindLong(6, value.getState());
            }
        };
        this.deletionAdapter = new EntityDeletionOrUpdateAdapter<RtmpServerInfo>(db) {
            @Override
            public String createQuery() {
                // Rows are matched by sid alone; the other fields of the passed object play no
                // part, and an object whose sid has no row deletes nothing.
                return "DELETE FROM `rtmp` WHERE `sid` = ?";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, RtmpServerInfo value) {
                stmt.bindLong(1, value.getSid());
            }
        };
        this.updateAdapter = new EntityDeletionOrUpdateAdapter<RtmpServerInfo>(db) {
            @Override
            public String createQuery() {
                // OR ABORT makes a failing row end the statement with an exception, which
                // propagates out of update before the transaction is marked successful, so the
                // transaction is rolled back.
                return "UPDATE OR ABORT `rtmp` SET `sid` = ?,`customNameId` = ?,`serverUrl` = ?,`password` = ?,`name` = ?,`state` = ? WHERE `sid` = ?";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, RtmpServerInfo value) {
                stmt.bindLong(1, value.getSid());
                stmt.bindLong(2, value.getCustomNameId());
                if (value.getServerUrl() == null) {
                    stmt.bindNull(3);
                } else {
                    stmt.bindString(3, value.getServerUrl());
                }
                if (value.getPassword() == null) {
                    stmt.bindNull(4);
                } else {
                    stmt.bindString(4, value.getPassword());
                }
                if (value.getName() == null) {
                    stmt.bindNull(5);
                } else {
                    stmt.bindString(5, value.getName());
                }
                stmt.bindLong(6, value.getState());
                // Parameters 1 and 7 both take getSid(), so the row keeps its key and only the
                // other five columns change; an object whose sid matches no row updates nothing.
                stmt.bindLong(7, value.getSid());
            }
        };
    }

    @Override
    public void insert(RtmpServerInfo user) {
        // setTransactionSuccessful() is reached only when the write did not throw. endTransaction() runs on every path because it sits
        // in finally.
        db.beginTransaction();
        try {
            // insert returns nothing here, so a key SQLite assigns for sid 0 is neither returned
            // to the caller nor written back into user.
            insertionAdapter.insert(user);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    @Override
    public int delete(RtmpServerInfo user) {
        int total = 0;
        db.beginTransaction();
        try {
            // handle returns the number of rows the DELETE changed; because sid is the primary
            // key, the result is 1 when a row with that sid existed and 0 otherwise.
            total += deletionAdapter.handle(user);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        return total;
    }

    @Override
    public void update(RtmpServerInfo... users) {
        db.beginTransaction();
        try {
            // Every object is written inside one transaction, so if any of them throws, none of
            // the updates made earlier in this call are kept; the row counts handleMultiple
            // returns are discarded.
            updateAdapter.handleMultiple(users);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    @Override
    public LiveData<List<RtmpServerInfo>> observeAll() {
        // The query takes no arguments and is acquired once per observeAll call; every recompute
        // of the returned LiveData reuses this same object until finalize gives it back.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM rtmp", 0);
        return new ComputableLiveData<List<RtmpServerInfo>>() {

            // Created on the first compute rather than up front, so the table observer is
            // registered only once a first computation actually runs.
            private InvalidationTracker.Observer observer;

            @Override
            protected List<RtmpServerInfo> compute() {
                if (observer == null) {
                    observer = new InvalidationTracker.Observer("rtmp") {
                        @Override
                        public void onInvalidated(Set<String> tables) {
                            // invalidate() marks the cached list stale so ComputableLiveData runs
                            // compute again and posts a fresh list to its observers.
                            invalidate();
                        }
                    };
                    // The tracker keeps only a weak reference, so this registration does not by
                    // itself keep the LiveData alive.
                    db.getInvalidationTracker().addWeakObserver(observer);
                }
                final Cursor _cursor = db.query(_statement);
                try {
                    // Column indexes are looked up by name once per query, before the loop;
                    // getColumnIndexOrThrow throws if the table has no column of that name.
                    final int _cursorIndexOfSid = _cursor.getColumnIndexOrThrow("sid");
                    final int _cursorIndexOfCustomNameId = _cursor.getColumnIndexOrThrow("customNameId");
                    final int _cursorIndexOfServerUrl = _cursor.getColumnIndexOrThrow("serverUrl");
                    final int _cursorIndexOfPassword = _cursor.getColumnIndexOrThrow("password");
                    final int _cursorIndexOfName = _cursor.getColumnIndexOrThrow("name");
                    final int _cursorIndexOfState = _cursor.getColumnIndexOrThrow("state");
                    // The list is presized to the row count; an empty table yields an empty list,
                    // not null.
                    final List<RtmpServerInfo> _result = new ArrayList<RtmpServerInfo>(_cursor.getCount());
                    while (_cursor.moveToNext()) {
                        final RtmpServerInfo _item;
                        _item = new RtmpServerInfo();
                        final int _tmpSid;
                        // sid, customNameId and state are NOT NULL columns, so getInt reads stored
                        // values; the three text columns may come back null and then replace the
                        // object's empty-string defaults with null.
                        _tmpSid = _cursor.getInt(_cursorIndexOfSid);
                        _item.setSid(_tmpSid);
                        final int _tmpCustomNameId;
                        _tmpCustomNameId = _cursor.getInt(_cursorIndexOfCustomNameId);
                        _item.setCustomNameId(_tmpCustomNameId);
                        final String _tmpServerUrl;
                        _tmpServerUrl = _cursor.getString(_cursorIndexOfServerUrl);
                        _item.setServerUrl(_tmpServerUrl);
                        final String _tmpPassword;
                        _tmpPassword = _cursor.getString(_cursorIndexOfPassword);
                        _item.setPassword(_tmpPassword);
                        final String _tmpName;
                        _tmpName = _cursor.getString(_cursorIndexOfName);
                        _item.setName(_tmpName);
                        final int _tmpState;
                        _tmpState = _cursor.getInt(_cursorIndexOfState);
                        _item.setState(_tmpState);
                        _result.add(_item);
                    }
                    return _result;
                } finally {
                    // Closing in finally frees the cursor even when a column lookup or a setter
                    // throws.
                    _cursor.close();
                }
            }

            @Override
            protected void finalize() {
                // Giving the query back to Room's pool is tied to garbage collection of this
                // ComputableLiveData, because the statement must stay usable for every recompute
                // until then.
                _statement.release();
            }
        }.getLiveData();
    }
}
