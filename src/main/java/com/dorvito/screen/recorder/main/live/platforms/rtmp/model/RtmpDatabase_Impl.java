package com.dorvito.screen.recorder.main.live.platforms.rtmp.model;

import android.arch.c.a.c_2;
import android.arch.c.b.a_2;
import android.arch.c.b.b.b_2;
import android.arch.c.b.d_2;
import android.arch.c.b.f_2;
import android.arch.c.b.h;

import java.util.HashMap;
import java.util.HashSet;

public class RtmpDatabase_Impl extends RtmpDatabase {
    private volatile RtmpDao rtmpDao;

    @Override
    protected c_2 b(a_2 configuration) {
        h callback = new h(configuration,
                new h.a_2(1) {
                    @Override
                    public void b(android.arch.c.a.b_2 _db) {
                        // sid uses AUTOINCREMENT, so ids of deleted rows are never handed out
                        // again. serverUrl, password and name are the only nullable columns.
                        _db.c("CREATE TABLE IF NOT EXISTS `rtmp` (`sid` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `customNameId` INTEGER NOT NULL, `serverUrl` TEXT, `password` TEXT, `name` TEXT, `state` INTEGER NOT NULL)");
                        _db.c("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
                        // This hash string is kept identical to the first hash passed to the
                        // callback below.
                        _db.c("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, \"73e8ea66e5aa91b450177fe3e3e45ed5\")");
                    }

                    @Override
                    public void a(android.arch.c.a.b_2 _db) {
                        // Drops only the rtmp table, so every stored server is lost.
                        _db.c("DROP TABLE IF EXISTS `rtmp`");
                    }

                    @Override
                    protected void d(android.arch.c.a.b_2 _db) {
                        // c may be null, so both listener loops check it before iterating.
                        if (RtmpDatabase_Impl.this.c != null) {
                            int _size = RtmpDatabase_Impl.this.c.size();
                            for (int _i = 0; _i < _size; _i++) {
                                ((f_2.b_2) RtmpDatabase_Impl.this.c.get(_i)).a(_db);
                            }
                        }
                    }

                    @Override
                    public void c(android.arch.c.a.b_2 _db) {
                        // The handle is stored before listeners run, so they already see it set.
                        RtmpDatabase_Impl.this.a = _db;
                        RtmpDatabase_Impl.this.a(_db);
                        if (RtmpDatabase_Impl.this.c != null) {
                            int _size = RtmpDatabase_Impl.this.c.size();
                            for (int _i = 0; _i < _size; _i++) {
                                ((f_2.b_2) RtmpDatabase_Impl.this.c.get(_i)).b(_db);
                            }
                        }
                    }

                    @Override
                    protected void e(android.arch.c.a.b_2 _db) {
                        // These entries must mirror the CREATE TABLE above. The true flags match
                        // the NOT NULL columns, and the 1 marks sid as the primary key.
                        final HashMap<String, b_2.a_2> _columnsRtmp = new HashMap<String, b_2.a_2>(6);
                        _columnsRtmp.put("sid", new b_2.a_2("sid", "INTEGER", true, 1));
                        _columnsRtmp.put("customNameId", new b_2.a_2("customNameId", "INTEGER", true, 0));
                        _columnsRtmp.put("serverUrl", new b_2.a_2("serverUrl", "TEXT", false, 0));
                        _columnsRtmp.put("password", new b_2.a_2("password", "TEXT", false, 0));
                        _columnsRtmp.put("name", new b_2.a_2("name", "TEXT", false, 0));
                        _columnsRtmp.put("state", new b_2.a_2("state", "INTEGER", true, 0));
                        final HashSet<b_2.b_3> _foreignKeysRtmp = new HashSet<b_2.b_3>(0);
                        final HashSet<b_2.d_2> _indicesRtmp = new HashSet<b_2.d_2>(0);
                        final b_2 _infoRtmp = new b_2("rtmp", _columnsRtmp, _foreignKeysRtmp, _indicesRtmp);
                        final b_2 _existingRtmp = b_2.a(_db, "rtmp");
                        // Any difference between the expected and the actual rtmp table throws
                        // IllegalStateException, and the message shows both.
                        if (!_infoRtmp.equals(_existingRtmp)) {
                            throw new IllegalStateException("Migration didn't properly handle rtmp(com.dorvito.screen.recorder.main.live.platforms.rtmp.model.RtmpServerInfo).\n"
                                    + " Expected:\n" + _infoRtmp + "\n"
                                    + " Found:\n" + _existingRtmp);
                        }
                    }
                }, "73e8ea66e5aa91b450177fe3e3e45ed5", "52b786c46abacc47b357d7a3ad38e047");
        final c_2.b_2 _sqliteConfig = c_2.b_2.a(configuration.b)
                .a(configuration.c).a(callback).a();
        return configuration.a.a(_sqliteConfig);
    }

    @Override
    protected d_2 c() {
        return new d_2(this, "rtmp");
    }

    @Override
    public RtmpDao rtmpDao() {
        // Lazily builds one RtmpDao_Impl per database. The volatile field and the lock on this
        // keep it single when callers race.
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
