/*
 * Concrete Room database behind TimeShowDatabase, whose open helper declares schema version 2 over
 * two tables, TimeShowExtrasEntity and timeshow_enable_table. On a new file it creates both tables
 * and stores an identity hash. On a version 1 file, Room runs the registered migration, and
 * validateMigration then compares the live schema of both tables with expected column maps,
 * throwing if either differs. onOpen hands the opened database to the base class and starts
 * invalidation tracking before user callbacks run. The DAO is created lazily, once per database
 * instance.
 */
package com.dorvito.capturefree.recorder.module.receivead.timeshow.model;

import android.arch.persistence.db.SupportSQLiteDatabase;
import android.arch.persistence.db.SupportSQLiteOpenHelper;
import android.arch.persistence.room.DatabaseConfiguration;
import android.arch.persistence.room.InvalidationTracker;
import android.arch.persistence.room.RoomOpenHelper;
import android.arch.persistence.room.util.TableInfo;

import java.util.HashMap;
import java.util.HashSet;

public class TimeShowDatabase_Impl extends TimeShowDatabase {
    /**
     * Volatile to support the double-checked creation in getTimeShowDao.
     */
    private volatile TimeShowAdInfoDao adInfoDao;

    @Override
    protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
        // Version 2 is the target schema version, and a version 1 file reaches it through
        // MIGRATION_1_2 followed by validateMigration.
        RoomOpenHelper openHelper = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(2) {
            @Override
            protected void createAllTables(SupportSQLiteDatabase db) {
                // Columns, types and NOT NULL flags must match the map built in validateMigration exactly, or
                // the check throws.
                db.execSQL("CREATE TABLE IF NOT EXISTS `TimeShowExtrasEntity` (`adSetId` INTEGER NOT NULL, `startTime` INTEGER NOT NULL, `endTime` INTEGER NOT NULL, `introOutroId` INTEGER NOT NULL, `introOutroDuration` INTEGER NOT NULL, `introOutroEnable` INTEGER NOT NULL, `introOutroVerticalUrl` TEXT, `introOutroHorizontalUrl` TEXT, `logoId` INTEGER NOT NULL, `logoName` TEXT, `logoEnable` INTEGER NOT NULL, `logoUrl` TEXT, `videoInVideoId` INTEGER NOT NULL, `videoInVideoInterval` INTEGER NOT NULL, `videoInVideoEnable` INTEGER NOT NULL, `videoOnVideoUrl` TEXT, `livePauseId` INTEGER NOT NULL, `livePauseEnable` INTEGER NOT NULL, `livePauseUrl` TEXT, `productPurchaseLink` TEXT, `productVideoLink` TEXT, PRIMARY KEY(`adSetId`))");
                db.execSQL("CREATE TABLE IF NOT EXISTS `timeshow_enable_table` (`adSetId` INTEGER NOT NULL, `adSetType` TEXT, `adInfoId` INTEGER NOT NULL, `adInfoType` TEXT, `adInfoEnable` INTEGER NOT NULL, PRIMARY KEY(`adSetId`, `adInfoId`))");
                // room_master_table stores the identity hash that Room compares on each open. The
                // value written below equals the first hash string passed to RoomOpenHelper.
                db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
                db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, \"db867363328d09a836f8849ba2ef9e75\")");
            }

            @Override
            protected void dropAllTables(SupportSQLiteDatabase db) {
                // Drops only the two entity tables and leaves room_master_table in place.
                db.execSQL("DROP TABLE IF EXISTS `TimeShowExtrasEntity`");
                db.execSQL("DROP TABLE IF EXISTS `timeshow_enable_table`");
            }

            @Override
            protected void onCreate(SupportSQLiteDatabase db) {
                // Callbacks run in registration order after createAllTables, and only when the
                // file is newly created.
                if (TimeShowDatabase_Impl.this.mCallbacks != null) {
                    int _size = TimeShowDatabase_Impl.this.mCallbacks.size();

                    for (int _i = 0; _i < _size; ++_i) {
                        TimeShowDatabase_Impl.this.mCallbacks.get(_i).onCreate(db);
                    }
                }

            }

            protected void onOpen(SupportSQLiteDatabase db) {
                // mDatabase is assigned before the invalidation tracker is set up.
                TimeShowDatabase_Impl.this.mDatabase = db;
                TimeShowDatabase_Impl.this.internalInitInvalidationTracker(db);
                // User callbacks see the database only after it has been stored and its
                // invalidation tracking initialised.
                if (TimeShowDatabase_Impl.this.mCallbacks != null) {
                    int _size = TimeShowDatabase_Impl.this.mCallbacks.size();

                    for (int _i = 0; _i < _size; ++_i) {
                        TimeShowDatabase_Impl.this.mCallbacks.get(_i).onOpen(db);
                    }
                }

            }

            // Runs after migrations. TableInfo.read loads the actual schema, and equals compares
            // columns, foreign keys and indices. A column matches only on name, type, NOT NULL
            // flag and primary key position, so any difference throws and the database does not
            // open.
            protected void validateMigration(SupportSQLiteDatabase db) {
                HashMap<String, TableInfo.Column> _columnsTimeShowExtrasEntity = new HashMap(21);
                // The last argument is the primary key position: 1 for adSetId here, and 0 for
                // every column outside the key.
                _columnsTimeShowExtrasEntity.put("adSetId", new TableInfo.Column("adSetId", "INTEGER", true, 1));
                _columnsTimeShowExtrasEntity.put("startTime", new TableInfo.Column("startTime", "INTEGER", true, 0));
                _columnsTimeShowExtrasEntity.put("endTime", new TableInfo.Column("endTime", "INTEGER", true, 0));
                _columnsTimeShowExtrasEntity.put("introOutroId", new TableInfo.Column("introOutroId", "INTEGER", true, 0));
                _columnsTimeShowExtrasEntity.put("introOutroDuration", new TableInfo.Column("introOutroDuration", "INTEGER", true, 0));
                _columnsTimeShowExtrasEntity.put("introOutroEnable", new TableInfo.Column("introOutroEnable", "INTEGER", true, 0));
                _columnsTimeShowExtrasEntity.put("introOutroVerticalUrl", new TableInfo.Column("introOutroVerticalUrl", "TEXT", false, 0));
                _columnsTimeShowExtrasEntity.put("introOutroHorizontalUrl", new TableInfo.Column("introOutroHorizontalUrl", "TEXT", false, 0));
                _columnsTimeShowExtrasEntity.put("logoId", new TableInfo.Column("logoId", "INTEGER", true, 0));
                _columnsTimeShowExtrasEntity.put("logoName", new TableInfo.Column("logoName", "TEXT", false, 0));
                _columnsTimeShowExtrasEntity.put("logoEnable", new TableInfo.Column("logoEnable", "INTEGER", true, 0));
                _columnsTimeShowExtrasEntity.put("logoUrl", new TableInfo.Column("logoUrl", "TEXT", false, 0));
                _columnsTimeShowExtrasEntity.put("videoInVideoId", new TableInfo.Column("videoInVideoId", "INTEGER", true, 0));
                _columnsTimeShowExtrasEntity.put("videoInVideoInterval", new TableInfo.Column("videoInVideoInterval", "INTEGER", true, 0));
                _columnsTimeShowExtrasEntity.put("videoInVideoEnable", new TableInfo.Column("videoInVideoEnable", "INTEGER", true, 0));
                _columnsTimeShowExtrasEntity.put("videoOnVideoUrl", new TableInfo.Column("videoOnVideoUrl", "TEXT", false, 0));
                _columnsTimeShowExtrasEntity.put("livePauseId", new TableInfo.Column("livePauseId", "INTEGER", true, 0));
                _columnsTimeShowExtrasEntity.put("livePauseEnable", new TableInfo.Column("livePauseEnable", "INTEGER", true, 0));
                _columnsTimeShowExtrasEntity.put("livePauseUrl", new TableInfo.Column("livePauseUrl", "TEXT", false, 0));
                _columnsTimeShowExtrasEntity.put("productPurchaseLink", new TableInfo.Column("productPurchaseLink", "TEXT", false, 0));
                // On migrated files, the last two columns exist only because MIGRATION_1_2 adds
                // them with ALTER TABLE.
                _columnsTimeShowExtrasEntity.put("productVideoLink", new TableInfo.Column("productVideoLink", "TEXT", false, 0));
                HashSet<TableInfo.ForeignKey> _foreignKeysTimeShowExtrasEntity = new HashSet(0);
                HashSet<TableInfo.Index> _indicesTimeShowExtrasEntity = new HashSet(0);
                TableInfo _infoTimeShowExtrasEntity = new TableInfo("TimeShowExtrasEntity", _columnsTimeShowExtrasEntity, _foreignKeysTimeShowExtrasEntity, _indicesTimeShowExtrasEntity);
                TableInfo _existingTimeShowExtrasEntity = TableInfo.read(db, "TimeShowExtrasEntity");
                // timeshow_enable_table is checked only after TimeShowExtrasEntity matches, so
                // only the first mismatch found is reported.
                if (!_infoTimeShowExtrasEntity.equals(_existingTimeShowExtrasEntity)) {
                    throw new IllegalStateException("Migration didn't properly handle TimeShowExtrasEntity(com.dorvito.capturefree.recorder.module.receivead.timeshow.model.TimeShowExtrasEntity).\n Expected:\n" + _infoTimeShowExtrasEntity + "\n Found:\n" + _existingTimeShowExtrasEntity);
                } else {
                    HashMap<String, TableInfo.Column> _columnsNewTimeShowAdInfo = new HashMap(5);
                    _columnsNewTimeShowAdInfo.put("adSetId", new TableInfo.Column("adSetId", "INTEGER", true, 1));
                    _columnsNewTimeShowAdInfo.put("adSetType", new TableInfo.Column("adSetType", "TEXT", false, 0));
                    // Position 2 reflects PRIMARY KEY(adSetId, adInfoId), so swapping the key
                    // order in either create statement would fail this check.
                    _columnsNewTimeShowAdInfo.put("adInfoId", new TableInfo.Column("adInfoId", "INTEGER", true, 2));
                    _columnsNewTimeShowAdInfo.put("adInfoType", new TableInfo.Column("adInfoType", "TEXT", false, 0));
                    _columnsNewTimeShowAdInfo.put("adInfoEnable", new TableInfo.Column("adInfoEnable", "INTEGER", true, 0));
                    HashSet<TableInfo.ForeignKey> _foreignKeysNewTimeShowAdInfo = new HashSet(0);
                    HashSet<TableInfo.Index> _indicesTimeShowExtrasEntity1= new HashSet(0);
                    TableInfo _infoTimeShowExtrasEntitys = new TableInfo("timeshow_enable_table", _columnsNewTimeShowAdInfo, _foreignKeysNewTimeShowAdInfo, _indicesTimeShowExtrasEntity1);
                    TableInfo _existingTimeShowExtrasEntitys = TableInfo.read(db, "timeshow_enable_table");
                    if (!_infoTimeShowExtrasEntitys.equals(_existingTimeShowExtrasEntitys)) {
                        throw new IllegalStateException("Migration didn't properly handle timeshow_enable_table(com.dorvito.capturefree.recorder.module.receivead.timeshow.model.TimeShowAdInfoEntity).\n Expected:\n" + _infoTimeShowExtrasEntitys + "\n Found:\n" + _existingTimeShowExtrasEntitys);
                    }
                }
            }
        }, "db867363328d09a836f8849ba2ef9e75", "28a92e8c209fb0a9f99c7d6537aba0ba");
        // The helper is named from the configuration, which the builder in TimeShowDatabase fills
        // with timeshow_info.db. RoomOpenHelper serves as its callback for create, upgrade and
        // open.
        SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context).name(configuration.name).callback(openHelper).build();
        return configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
    }

    @Override
    protected InvalidationTracker createInvalidationTracker() {
        // Observers are notified only of writes to these two tables, so a new table must be listed
        // here to be tracked.
        return new InvalidationTracker(this, "TimeShowExtrasEntity", "timeshow_enable_table");
    }

    /**
     * Empties both tables in one transaction.
     */
    @Override
    public void clearAllTables() {
        super.assertNotMainThread();
        // The writable database is fetched before beginTransaction. Both DELETEs commit together
        // or are rolled back together by endTransaction, and room_master_table is kept.
        SupportSQLiteDatabase db = super.getOpenHelper().getWritableDatabase();
        try {
            super.beginTransaction();
            db.execSQL("DELETE FROM `TimeShowExtrasEntity`");
            db.execSQL("DELETE FROM `timeshow_enable_table`");
            super.setTransactionSuccessful();
        } finally {
            super.endTransaction();
        }
    }

    @Override
    public TimeShowAdInfoDao getTimeShowDao() {
        // This fast path returns the DAO without locking once it exists. The locked re-check stops
        // two threads from building two DAOs, so every caller shares one set of prepared
        // statements.
        if (adInfoDao != null) {
            return adInfoDao;
        } else {
            synchronized(this) {
                if(adInfoDao == null) {
                    adInfoDao = new TimeShowAdInfoDaoImpl(this);
                }
                return adInfoDao;
            }
        }
    }
}
