/*
 * Provides one process-wide Room database that holds the rtmp table, opened lazily from the file
 * rtmp_server.db, and exposes its RtmpDao.
 */
package com.dorvito.screen.recorder.main.live.platforms.rtmp.model;

import android.arch.persistence.room.Room;
import android.arch.persistence.room.RoomDatabase;
import android.content.Context;

public abstract class RtmpDatabase extends RoomDatabase {
    private static volatile RtmpDatabase instance;

    public static RtmpDatabase getInstance(Context context) {
        if (instance == null) {
            synchronized (RtmpDatabase.class) {
                if (instance == null) {
                    // Only the first caller's context is used; allowMainThreadQueries lets DAO
                    // calls run on the UI thread.
                    instance = Room.databaseBuilder(context, RtmpDatabase.class, "rtmp_server.db")
                            .allowMainThreadQueries()
                            .build();
                }
            }
        }
        return instance;
    }

    public abstract RtmpDao rtmpDao();
}
