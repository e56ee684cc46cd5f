package com.dorvito.capturefree.recorder.module.receivead.timeshow.model;

import android.arch.c.b.f_2;
import android.arch.c.b.i;
import android.arch.c.b.j;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

/**
 * Statement-backed implementation of TimeShowAdInfoDao for timeshow_enable_table.
 */
public class TimeShowAdInfoDaoImpl implements TimeShowAdInfoDao {
    private final f_2 database;
    private final android.arch.c.b.c_2 insertionAdapter;
    private final android.arch.c.b.b_2 deletionAdapter;
    private final j clearStatement;

    public TimeShowAdInfoDaoImpl(final f_2 database) {
        this.database = database;
        // INSERT OR REPLACE: an entity whose (adSetId, adInfoId) already exists overwrites that
        // row's type and enable flag. The migration instead keeps the first row.
        this.insertionAdapter = new android.arch.c.b.c_2<TimeShowAdInfoEntity>(database) {
            public void a(android.arch.c.a.f_2 statement, TimeShowAdInfoEntity entity) {
                statement.a(1, entity.getAdSetId());
                // Null type strings are bound as SQL NULL. Only the two type columns allow it.
                if (entity.getAdSetType() == null) {
                    statement.a(2);
                } else {
                    statement.a(2, entity.getAdSetType());
                }

                statement.a(3, entity.getAdInfoId());
                if (entity.getAdInfoType() == null) {
                    statement.a(4);
                } else {
                    statement.a(4, entity.getAdInfoType());
                }

                // Stored as 1 or 0. Both readers treat any nonzero value as true.
                statement.a(5, (long)(entity.isAdInfoEnable() ? 1 : 0));
            }

            public String a() {
                return "INSERT OR REPLACE INTO `timeshow_enable_table`(`adSetId`,`adSetType`,`adInfoId`,`adInfoType`,`adInfoEnable`) VALUES (?,?,?,?,?)";
            }
        };
        this.deletionAdapter = new android.arch.c.b.b_2<TimeShowAdInfoEntity>(database) {
            public void a(android.arch.c.a.f_2 statement, TimeShowAdInfoEntity entity) {
                // The match uses only the two key columns; the entity's type and enable values
                // play no part.
                statement.a(1, entity.getAdSetId());
                statement.a(2, entity.getAdInfoId());
            }

            public String a() {
                return "DELETE FROM `timeshow_enable_table` WHERE `adSetId` = ? AND `adInfoId` = ?";
            }
        };
        this.clearStatement = new j(database) {
            public String a() {
                return "DELETE FROM timeshow_enable_table";
            }
        };
    }

    @Override
    public void insertAll(List<TimeShowAdInfoEntity> entities) {
        // Each list is written between database.f() and database.g(). database.h() is reached only
        // when every row succeeded, and an exception still propagates to the caller.
        this.database.f();

        try {
            this.insertionAdapter.a(entities);
            this.database.h();
        } finally {
            this.database.g();
        }

    }

    @Override
    public void delete(List<TimeShowAdInfoEntity> entities) {
        this.database.f();

        try {
            this.deletionAdapter.a(entities);
            this.database.h();
        } finally {
            this.database.g();
        }

    }

    public void deleteAll() {
        // The statement is returned to clearStatement in finally, even when executing it throws.
        android.arch.c.a.f_2 statement = this.clearStatement.c();
        this.database.f();

        try {
            statement.a();
            this.database.h();
        } finally {
            this.database.g();
            this.clearStatement.a(statement);
        }

    }

    public List<TimeShowAdInfoEntity> getAll() {
        i _statement = i.a("SELECT * FROM timeshow_enable_table", 0);
        Cursor _cursor = this.database.a(_statement);

        List _result;
        try {
            // getColumnIndexOrThrow throws IllegalArgumentException if a column is missing,
            // instead of returning -1.
            int _cursorIndexOfAdSetId = _cursor.getColumnIndexOrThrow("adSetId");
            int _cursorIndexOfAdSetType = _cursor.getColumnIndexOrThrow("adSetType");
            int _cursorIndexOfAdInfoId = _cursor.getColumnIndexOrThrow("adInfoId");
            int _cursorIndexOfAdInfoType = _cursor.getColumnIndexOrThrow("adInfoType");
            int _cursorIndexOfAdInfoEnable = _cursor.getColumnIndexOrThrow("adInfoEnable");
            // Sized to the row count. An empty table yields an empty list, never null.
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
            _statement.b();
        }

        return _result;
    }

    @Override
    public List<TimeShowAdInfoEntity> getBySetId(long setId) {
        i _statement = i.a("SELECT * FROM timeshow_enable_table WHERE "
                + " adSetId = ?", 1);
        // setId is bound as a parameter, not concatenated into the SQL.
        _statement.a(1, setId);
        Cursor _cursor = this.database.a(_statement);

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
            _statement.b();
        }

        return _result;
    }
}
