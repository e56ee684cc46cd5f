/*
 * Declares the insert, delete, update and observe-all operations on stored RtmpServerInfo records
 * in SQLite.
 */
package com.dorvito.screen.recorder.main.live.platforms.rtmp.model;

import android.arch.lifecycle.LiveData;

import java.util.List;

public interface RtmpDao {

    void insert(RtmpServerInfo user);

    int delete(RtmpServerInfo info);

    void update(RtmpServerInfo... movies);

    LiveData<List<RtmpServerInfo>> observeAll();
}
