/*
 * Supplies the concrete RtmpDatabase that Room instantiates. It defines the rtmp table schema at
 * version 1 and creates, drops and checks that schema when the database file is created, opened or
 * migrated. It also hands out a single RtmpDao_Impl. createOpenHelper wires a RoomOpenHelper
 * delegate into the SQLite helper factory taken from the configuration. The delegate's onOpen
 * stores the opened database and starts the invalidation tracker that observeAll relies on, and
 * that tracker watches the rtmp table, the same name the DAO's observer uses.
 */
package com.dorvito.screen.recorder.main.live.platforms.rtmp.model;

import android.arch.persistence.db.SupportSQLiteDatabase;
import android.arch.persistence.db.SupportSQLiteOpenHelper;
import android.arch.persistence.room.DatabaseConfiguration;
import android.arch.persistence.room.InvalidationTracker;
import android.arch.persistence.room.RoomOpenHelper;
import android.arch.persistence.room.util.TableInfo;

import java.util.HashMap;
import java.util.HashSet;

public class RtmpDatabase_Impl extends RtmpDatabase {
    /**
     * volatile so that threads reading the DAO in rtmpDao() without taking the lock see it fully
     * built.
     */
    private volatile RtmpDao rtmpDao;

    @Override
    protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
        RoomOpenHelper callback = new RoomOpenHelper(configuration,
                new RoomOpenHelper.Delegate(1) {
                    @Override
                    public void createAllTables(SupportSQLiteDatabase _db) {
                        // These column definitions must agree with validateMigration below and
                        // with the binders in RtmpDao_Impl; sid being AUTOINCREMENT is what lets
                        // nullif(?, 0) in the insert produce a new key.
                        _db.execSQL("CREATE TABLE IF NOT EXISTS `rtmp` (`sid` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `customNameId` INTEGER NOT NULL, `serverUrl` TEXT, `password` TEXT, `name` TEXT, `state` INTEGER NOT NULL)");
                        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
                        // This fixed row records the schema's identity hash, the same value passed
                        // to RoomOpenHelper, so a later open can tell whether the file was built
                        // for this schema.
                        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, \"73e8ea66e5aa91b450177fe3e3e45ed5\")");
                    }

                    @Override
                    public void dropAllTables(SupportSQLiteDatabase _db) {
                        // Only the rtmp table is dropped; room_master_table is left in place.
                        _db.execSQL("DROP TABLE IF EXISTS `rtmp`");
                    }

                    @Override
                    protected void onCreate(SupportSQLiteDatabase _db) {
                        // mCallbacks may be null, so both listener loops check it before iterating.
                        if (RtmpDatabase_Impl.this.mCallbacks != null) {
                            int _size = RtmpDatabase_Impl.this.mCallbacks.size();
                            for (int _i = 0; _i < _size; _i++) {
                                RtmpDatabase_Impl.this.mCallbacks.get(_i).onCreate(_db);
                            }
                        }
                    }

                    @Override
                    public void onOpen(SupportSQLiteDatabase _db) {
                        // The database is stored and the tracker initialized before any listener
                        // runs, so onOpen callbacks already see a usable database.
                        RtmpDatabase_Impl.this.mDatabase = _db;
                        RtmpDatabase_Impl.this.internalInitInvalidationTracker(_db);
                        if (RtmpDatabase_Impl.this.mCallbacks != null) {
                            int _size = RtmpDatabase_Impl.this.mCallbacks.size();
                            for (int _i = 0; _i < _size; _i++) {
                                RtmpDatabase_Impl.this.mCallbacks.get(_i).onOpen(_db);
                            }
                        }
                    }

                    @Override
                    protected void validateMigration(SupportSQLiteDatabase _db) {
                        final HashMap<String, TableInfo.Column> _columnsRtmp = new HashMap<String, TableInfo.Column>(6);
                        // In each Column the boolean is NOT NULL and the last argument is the
                        // primary-key position: 1 for sid, 0 for columns outside the key.
                        _columnsRtmp.put("sid", new TableInfo.Column("sid", "INTEGER", true, 1));
                        _columnsRtmp.put("customNameId", new TableInfo.Column("customNameId", "INTEGER", true, 0));
                        _columnsRtmp.put("serverUrl", new TableInfo.Column("serverUrl", "TEXT", false, 0));
                        _columnsRtmp.put("password", new TableInfo.Column("password", "TEXT", false, 0));
                        _columnsRtmp.put("name", new TableInfo.Column("name", "TEXT", false, 0));
                        _columnsRtmp.put("state", new TableInfo.Column("state", "INTEGER", true, 0));
                        final HashSet<TableInfo.ForeignKey> _foreignKeysRtmp = new HashSet<TableInfo.ForeignKey>(0);
                        final HashSet<TableInfo.Index> _indicesRtmp = new HashSet<TableInfo.Index>(0);
                        final TableInfo _infoRtmp = new TableInfo("rtmp", _columnsRtmp, _foreignKeysRtmp, _indicesRtmp);
                        final TableInfo _existingRtmp = TableInfo.read(_db, "rtmp");
                        // Any difference in columns, types, nullability, key position, foreign
                        // keys or indices between the expected and the on-disk table fails the
                        // open, with both descriptions in the message.
                        if (!_infoRtmp.equals(_existingRtmp)) {
                            throw new IllegalStateException("Migration didn't properly handle rtmp(com.dorvito.screen.recorder.main.live.platforms.rtmp.model.RtmpServerInfo).\n"
                                    + " Expected:\n" + _infoRtmp + "\n"
                                    + " Found:\n" + _existingRtmp);
                        }
                    }
                }, "73e8ea66e5aa91b450177fe3e3e45ed5", "52b786c46abacc47b357d7a3ad38e047");
        final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
                .name(configuration.name).callback(callback).build();
        // The file name comes from the configuration, which RtmpDatabase builds with
        // rtmp_server.db.
        return configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
    }

    @Override
    protected InvalidationTracker createInvalidationTracker() {
        // rtmp is the only table whose changes this tracker reports, and observeAll's observer
        // names that same table.
        return new InvalidationTracker(this, "rtmp");
    }

    @Override
    public void clearAllTables() {
        super.assertNotMainThread();
        final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
        try {
            super.beginTransaction();
            // Only the rows of rtmp are removed, inside one transaction; room_master_table and its
            // schema hash stay as they are.
            _db.execSQL("DELETE FROM `rtmp`");
            super.setTransactionSuccessful();
        } finally {
            super.endTransaction();
        }
    }

    @Override
    public RtmpDao rtmpDao() {
        // The unlocked read returns an existing DAO quickly, and the second null check inside the
        // lock stops two racing threads from each creating one.
        if (rtmpDao != null) {
            return rtmpDao;
        } else {
            synchronized (this) {
                if (rtmpDao == null) {
                    rtmpDao = new RtmpDao_Impl(this);
                }
                return rtmpDao;
            }
        }
    }
}
