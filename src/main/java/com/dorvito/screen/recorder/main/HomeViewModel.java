/*
 * Wraps the shared visibility LiveData from HomeVisibilityHolder in a ViewModel, so that
 * HomeActivity can observe it for its settings red dot.
 */
package com.dorvito.screen.recorder.main;

import android.arch.lifecycle.LiveData;
import android.arch.lifecycle.ViewModel;

public class HomeViewModel extends ViewModel {

    private final LiveData<Boolean> visibleState;

    public HomeViewModel() {
        this.visibleState = HomeVisibilityHolder.getInstance()
                                                .getVisibleLiveData();
    }

    public LiveData<Boolean> getVisibleState() {
        return visibleState;
    }
}
