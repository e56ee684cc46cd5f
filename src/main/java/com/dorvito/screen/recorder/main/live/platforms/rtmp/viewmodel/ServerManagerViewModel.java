/*
 * Wraps an RtmpRepository built on RtmpDatabase's DAO and exposes the stored servers as LiveData,
 * fetched once in the constructor. The helpers work on a list the caller passes, while the save,
 * remove and select methods write through the repository and keep RtmpLiveSettings' server-config
 * flag in step with whether any server is stored. removeServer and selectServer read the
 * LiveData's current value, so they see only data already delivered.
 */
package com.dorvito.screen.recorder.main.live.platforms.rtmp.viewmodel;

import android.app.Application;
import android.arch.lifecycle.AndroidViewModel;
import android.arch.lifecycle.LiveData;

import com.dorvito.screen.recorder.main.live.platforms.rtmp.model.RtmpDatabase;
import com.dorvito.screen.recorder.main.live.platforms.rtmp.model.RtmpServerInfo;
import com.dorvito.screen.recorder.main.live.platforms.rtmp.repository.RtmpRepository;
import com.dorvito.screen.recorder.main.live.platforms.rtmp.settings.RtmpLiveSettings;

import java.util.ArrayList;
import java.util.List;

/**
 * The saved RTMP servers ("rtmp_server.db") for the server list, edit and live screens. The
 * selected server is the one with state 1.
 */
public class ServerManagerViewModel extends AndroidViewModel {
    private final RtmpRepository repository;
    private final LiveData<List<RtmpServerInfo>> servers;

    public ServerManagerViewModel(Application application) {
        super(application);
        repository = new RtmpRepository(RtmpDatabase.getInstance(application).rtmpDao());
        servers = repository.getItems();
    }

    public LiveData<List<RtmpServerInfo>> getServers() {
        return servers;
    }

    /**
     * The server with state 1; the first one when none is marked; null for an empty list.
     */
    public RtmpServerInfo findSelected(List<RtmpServerInfo> list) {
        if (list == null || list.isEmpty()) {
            return null;
        }
        for (RtmpServerInfo info : list) {
            // If several servers are marked, the first in list order wins.
            if (info.getState() == 1) {
                return info;
            }
        }
        return list.get(0);
    }

    /** The number a new server's default name gets: one above the highest in use. */
    public int nextSortOrder(List<RtmpServerInfo> list) {
        // Ids 1 and 3 give 4 and an empty or null list gives 1; gaps are never reused.
        int max = 0;
        if (list != null) {
            for (RtmpServerInfo info : list) {
                max = Math.max(max, info.getCustomNameId());
            }
        }
        return max + 1;
    }

    /** Inserts a new server (sid 0) or updates a stored one. */
    public void saveServer(RtmpServerInfo info) {
        // A sid of 0 means the server has not been stored yet.
        if (info.getSid() == 0) {
            repository.addItem(info);
        } else {
            repository.addItems(info);
        }
        // Any save means at least one server exists, so the flag is set.
        RtmpLiveSettings.getInstance(getApplication()).setServerConfig(true);
    }

    public void removeServer(RtmpServerInfo info) {
        repository.indexOfItem(info);
        List<RtmpServerInfo> list = servers.getValue();
        // The value still holds the list from before removal, so a size of 1 or less means the
        // last server is going away.
        if (list == null || list.size() <= 1) {
            RtmpLiveSettings.getInstance(getApplication()).setServerConfig(false);
        }
    }

    /** Marks this server selected and every other stored server not. */
    public void selectServer(RtmpServerInfo selected) {
        List<RtmpServerInfo> list = servers.getValue();
        List<RtmpServerInfo> changed = new ArrayList<>();
        if (list != null) {
            for (RtmpServerInfo info : list) {
                // Compares by sid, so objects other than the passed instance still match.
                int state = info.getSid() == selected.getSid() ? 1 : 0;
                // Only rows whose state actually changes are written back.
                if (info.getState() != state) {
                    info.setState(state);
                    changed.add(info);
                }
            }
        }
        // When the cached list is empty or lacks this server, it is still marked and written on
        // its own.
        if (changed.isEmpty() && selected.getState() != 1) {
            selected.setState(1);
            changed.add(selected);
        }
        repository.addItems(changed.toArray(new RtmpServerInfo[0]));
    }
}
