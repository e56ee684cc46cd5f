/*
 * Two LiveData flags exposed as mutable, so the screen both sets and observes them. Neither has a
 * value until first set, and both outlive configuration changes along with the ViewModel.
 */
package com.dorvito.screen.recorder.main.live.platforms.rtmp.viewmodel;

import android.arch.lifecycle.MutableLiveData;
import android.arch.lifecycle.ViewModel;

/**
 * UI flags of the RTMP start screen: whether start (and settings) can be pressed, and whether a
 * connection is being made.
 */
public class RtmpLiveCreateViewModel extends ViewModel {
    private final MutableLiveData<Boolean> startEnabled = new MutableLiveData<>();
    private final MutableLiveData<Boolean> connecting = new MutableLiveData<>();

    public MutableLiveData<Boolean> getStartEnabled() {
        return startEnabled;
    }

    public MutableLiveData<Boolean> getConnecting() {
        return connecting;
    }
}
