/*
 * Forwards RTMP server config operations to an RtmpDao and adds no logic of its own.
 */
package com.dorvito.screen.recorder.main.live.platforms.rtmp.repository;

import android.arch.lifecycle.LiveData;

import com.dorvito.screen.recorder.main.live.platforms.rtmp.model.RtmpDao;
import com.dorvito.screen.recorder.main.live.platforms.rtmp.model.RtmpServerInfo;

import java.util.List;

/**
 * Resapotory of rtmp server configs
 */

public class RtmpRepository {
    private RtmpDao repository;

    public RtmpRepository(RtmpDao repository) {
        this.repository = repository;
    }

    /**
     * Returns the DAO's LiveData directly, so observers see its updates.
     */
    public LiveData<List<RtmpServerInfo>> getItems() {
        return repository.observeAll();
    }

    public void addItem(RtmpServerInfo item) {
        repository.insert(item);
    }

    /**
     * Calls RtmpDao.delete with the item and returns that call's int result.
     */
    public int indexOfItem(RtmpServerInfo item) {
        return repository.delete(item);
    }

    /**
     * Passes the whole varargs array to RtmpDao.update.
     */
    public void addItems(RtmpServerInfo... items) {
        repository.update(items);
    }
}
