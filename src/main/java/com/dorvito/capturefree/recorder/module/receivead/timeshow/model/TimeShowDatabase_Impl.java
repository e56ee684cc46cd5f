package com.dorvito.capturefree.recorder.module.receivead.timeshow.model;

import android.arch.c.b.f_2;
import android.arch.c.b.h;
import android.arch.c.b.b.b_2;

import java.util.HashMap;
import java.util.HashSet;

/**
 * Creates the version-2 schema on a fresh install and checks both tables after migration.
 */
public class TimeShowDatabase_Impl extends TimeShowDatabase {
    private volatile TimeShowAdInfoDao adInfoDao;

    @Override
    protected android.arch.c.a.c_2 b(android.arch.c.b.a_2 configuration) {
        // The version 2 here must equal the target version of MIGRATION_1_2.
        h openHelper = new h(configuration, new h.a_2(2) {
            @Override
            public void b(android.arch.c.a.b_2 db) {
                // Columns, types and NOT NULL flags must match the map built in e() exactly, or
                // the check throws.
                db.c("CREATE TABLE IF NOT EXISTS `TimeShowExtrasEntity` (`adSetId` INTEGER NOT NULL, `startTime` INTEGER NOT NULL, `endTime` INTEGER NOT NULL, `introOutroId` INTEGER NOT NULL, `introOutroDuration` INTEGER NOT NULL, `introOutroEnable` INTEGER NOT NULL, `introOutroVerticalUrl` TEXT, `introOutroHorizontalUrl` TEXT, `logoId` INTEGER NOT NULL, `logoName` TEXT, `logoEnable` INTEGER NOT NULL, `logoUrl` TEXT, `videoInVideoId` INTEGER NOT NULL, `videoInVideoInterval` INTEGER NOT NULL, `videoInVideoEnable` INTEGER NOT NULL, `videoOnVideoUrl` TEXT, `livePauseId` INTEGER NOT NULL, `livePauseEnable` INTEGER NOT NULL, `livePauseUrl` TEXT, `productPurchaseLink` TEXT, `productVideoLink` TEXT, PRIMARY KEY(`adSetId`))");
                db.c("CREATE TABLE IF NOT EXISTS `timeshow_enable_table` (`adSetId` INTEGER NOT NULL, `adSetType` TEXT, `adInfoId` INTEGER NOT NULL, `adInfoType` TEXT, `adInfoEnable` INTEGER NOT NULL, PRIMARY KEY(`adSetId`, `adInfoId`))");
                db.c("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
                // The hash written here must equal the first hash string passed at the end of this
                // call.
                db.c("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, \"db867363328d09a836f8849ba2ef9e75\")");
            }

            @Override
            public void a(android.arch.c.a.b_2 db) {
                // Only the two data tables are dropped; room_master_table stays.
                db.c("DROP TABLE IF EXISTS `TimeShowExtrasEntity`");
                db.c("DROP TABLE IF EXISTS `timeshow_enable_table`");
            }

            @Override
            protected void d(android.arch.c.a.b_2 db) {
                if (TimeShowDatabase_Impl.this.c != null) {
                    int _size = TimeShowDatabase_Impl.this.c.size();

                    for (int _i = 0; _i < _size; ++_i) {
                        ((f_2.b_2)TimeShowDatabase_Impl.this.c.get(_i)).a(db);
                    }
                }

            }

            public void c(android.arch.c.a.b_2 db) {
                // Field a is assigned before a(db) is called.
                TimeShowDatabase_Impl.this.a = db;
                TimeShowDatabase_Impl.this.a(db);
                if (TimeShowDatabase_Impl.this.c != null) {
                    int _size = TimeShowDatabase_Impl.this.c.size();

                    for (int _i = 0; _i < _size; ++_i) {
                        ((f_2.b_2)TimeShowDatabase_Impl.this.c.get(_i)).b(db);
                    }
                }

            }

            // Compares each live table with the expected one. A difference in a column name, type,
            // nullability or key position throws IllegalStateException naming that table.
            protected void e(android.arch.c.a.b_2 db) {
                // One entry for each of the 21 columns in the CREATE statement. adSetId alone
                // carries key position 1.
                HashMap<String, b_2.a_2> _columnsTimeShowExtrasEntity = new HashMap(21);
                _columnsTimeShowExtrasEntity.put("adSetId", new b_2.a_2("adSetId", "INTEGER", true, 1));
                _columnsTimeShowExtrasEntity.put("startTime", new b_2.a_2("startTime", "INTEGER", true, 0));
                _columnsTimeShowExtrasEntity.put("endTime", new b_2.a_2("endTime", "INTEGER", true, 0));
                _columnsTimeShowExtrasEntity.put("introOutroId", new b_2.a_2("introOutroId", "INTEGER", true, 0));
                _columnsTimeShowExtrasEntity.put("introOutroDuration", new b_2.a_2("introOutroDuration", "INTEGER", true, 0));
                _columnsTimeShowExtrasEntity.put("introOutroEnable", new b_2.a_2("introOutroEnable", "INTEGER", true, 0));
                _columnsTimeShowExtrasEntity.put("introOutroVerticalUrl", new b_2.a_2("introOutroVerticalUrl", "TEXT", false, 0));
                _columnsTimeShowExtrasEntity.put("introOutroHorizontalUrl", new b_2.a_2("introOutroHorizontalUrl", "TEXT", false, 0));
                _columnsTimeShowExtrasEntity.put("logoId", new b_2.a_2("logoId", "INTEGER", true, 0));
                _columnsTimeShowExtrasEntity.put("logoName", new b_2.a_2("logoName", "TEXT", false, 0));
                _columnsTimeShowExtrasEntity.put("logoEnable", new b_2.a_2("logoEnable", "INTEGER", true, 0));
                _columnsTimeShowExtrasEntity.put("logoUrl", new b_2.a_2("logoUrl", "TEXT", false, 0));
                _columnsTimeShowExtrasEntity.put("videoInVideoId", new b_2.a_2("videoInVideoId", "INTEGER", true, 0));
                _columnsTimeShowExtrasEntity.put("videoInVideoInterval", new b_2.a_2("videoInVideoInterval", "INTEGER", true, 0));
                _columnsTimeShowExtrasEntity.put("videoInVideoEnable", new b_2.a_2("videoInVideoEnable", "INTEGER", true, 0));
                _columnsTimeShowExtrasEntity.put("videoOnVideoUrl", new b_2.a_2("videoOnVideoUrl", "TEXT", false, 0));
                _columnsTimeShowExtrasEntity.put("livePauseId", new b_2.a_2("livePauseId", "INTEGER", true, 0));
                _columnsTimeShowExtrasEntity.put("livePauseEnable", new b_2.a_2("livePauseEnable", "INTEGER", true, 0));
                _columnsTimeShowExtrasEntity.put("livePauseUrl", new b_2.a_2("livePauseUrl", "TEXT", false, 0));
                _columnsTimeShowExtrasEntity.put("productPurchaseLink", new b_2.a_2("productPurchaseLink", "TEXT", false, 0));
                _columnsTimeShowExtrasEntity.put("productVideoLink", new b_2.a_2("productVideoLink", "TEXT", false, 0));
                HashSet<b_2.b_3> _foreignKeysTimeShowExtrasEntity = new HashSet(0);
                HashSet<b_2.d_2> _indicesTimeShowExtrasEntity = new HashSet(0);
                b_2 _infoTimeShowExtrasEntity = new b_2("TimeShowExtrasEntity", _columnsTimeShowExtrasEntity, _foreignKeysTimeShowExtrasEntity, _indicesTimeShowExtrasEntity);
                b_2 _existingTimeShowExtrasEntity = b_2.a(db, "TimeShowExtrasEntity");
                if (!_infoTimeShowExtrasEntity.equals(_existingTimeShowExtrasEntity)) {
                    throw new IllegalStateException("Migration didn't properly handle TimeShowExtrasEntity(com.dorvito.capturefree.recorder.module.receivead.timeshow.model.TimeShowExtrasEntity).\n Expected:\n" + _infoTimeShowExtrasEntity + "\n Found:\n" + _existingTimeShowExtrasEntity);
                } else {
                    // The trailing 1 and 2 follow the key order (adSetId, adInfoId). Swapping the
                    // key order in either CREATE statement breaks the match.
                    HashMap<String, b_2.a_2> _columnsNewTimeShowAdInfo = new HashMap(5);
                    _columnsNewTimeShowAdInfo.put("adSetId", new b_2.a_2("adSetId", "INTEGER", true, 1));
                    _columnsNewTimeShowAdInfo.put("adSetType", new b_2.a_2("adSetType", "TEXT", false, 0));
                    _columnsNewTimeShowAdInfo.put("adInfoId", new b_2.a_2("adInfoId", "INTEGER", true, 2));
                    _columnsNewTimeShowAdInfo.put("adInfoType", new b_2.a_2("adInfoType", "TEXT", false, 0));
                    _columnsNewTimeShowAdInfo.put("adInfoEnable", new b_2.a_2("adInfoEnable", "INTEGER", true, 0));
                    HashSet<b_2.b_3> _foreignKeysNewTimeShowAdInfo = new HashSet(0);
                    HashSet<b_2.d_2> _indicesTimeShowExtrasEntity1= new HashSet(0);
                    b_2 _infoTimeShowExtrasEntitys = new b_2("timeshow_enable_table", _columnsNewTimeShowAdInfo, _foreignKeysNewTimeShowAdInfo, _indicesTimeShowExtrasEntity1);
                    b_2 _existingTimeShowExtrasEntitys = b_2.a(db, "timeshow_enable_table");
                    if (!_infoTimeShowExtrasEntitys.equals(_existingTimeShowExtrasEntitys)) {
                        throw new IllegalStateException("Migration didn't properly handle timeshow_enable_table(com.dorvito.capturefree.recorder.module.receivead.timeshow.model.TimeShowAdInfoEntity).\n Expected:\n" + _infoTimeShowExtrasEntitys + "\n Found:\n" + _existingTimeShowExtrasEntitys);
                    }
                }
            }
        }, "db867363328d09a836f8849ba2ef9e75", "28a92e8c209fb0a9f99c7d6537aba0ba");
        android.arch.c.a.c_2.b_2 _sqliteConfig = android.arch.c.a.c_2.b_2.a(configuration.b).a(configuration.c).a(openHelper).a();
        return configuration.a.a(_sqliteConfig);
    }

    @Override
    protected android.arch.c.b.d_2 c() {
        // Both table names are listed so that neither is left out.
        return new android.arch.c.b.d_2(this, "TimeShowExtrasEntity", "timeshow_enable_table");
    }

    @Override
    public TimeShowAdInfoDao getTimeShowDao() {
        // The unsynchronized read works because adInfoDao is volatile. Only the first callers take
        // the lock, and exactly one DAO is created.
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
