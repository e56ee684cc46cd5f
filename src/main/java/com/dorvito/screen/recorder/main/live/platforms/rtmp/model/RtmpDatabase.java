package com.dorvito.screen.recorder.main.live.platforms.rtmp.model;

import android.arch.c.b.e_2;
import android.arch.c.b.f_2;
import android.content.Context;

public abstract class RtmpDatabase extends f_2 {
    /**
     * Double-checked locking: the volatile field makes the fully built instance visible to other
     * threads. Only the first caller's context is used.
     */
    private static volatile RtmpDatabase instance;

    public static RtmpDatabase getInstance(Context context) {
        if (instance == null) {
            synchronized (RtmpDatabase.class) {
                if (instance == null) {
                    instance = e_2.a(context, RtmpDatabase.class, "rtmp_server.db")
                            .a()
                            .c();
                }
            }
        }
        return instance;
    }

    public abstract RtmpDao rtmpDao();
}
