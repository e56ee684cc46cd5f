/*
 * Holds one eagerly created, process-wide MutableLiveData flag; setVisible uses setValue, so it
 * must run on the main thread, and HomeViewModel passes the read-only view to HomeActivity's
 * observer.
 */
package com.dorvito.screen.recorder.main;

import android.arch.lifecycle.LiveData;
import android.arch.lifecycle.MutableLiveData;

public class HomeVisibilityHolder {
    private static HomeVisibilityHolder instance = new HomeVisibilityHolder();

    public static HomeVisibilityHolder getInstance() {
        return instance;
    }

    private final MutableLiveData<Boolean> visibleLiveData = new MutableLiveData<>();

    private HomeVisibilityHolder() {
    }

    public LiveData<Boolean> getVisibleLiveData() {
        return visibleLiveData;
    }

    public void setVisible(boolean visible) {
        visibleLiveData.setValue(visible);
    }
}
