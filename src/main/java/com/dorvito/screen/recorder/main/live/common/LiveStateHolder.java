/*
 * Publishes the live streaming state through one static LiveData that starts as STOPPED. postValue
 * lets callers set it from any thread, and observers added with observeForever keep receiving
 * updates until they are removed.
 */
package com.dorvito.screen.recorder.main.live.common;

import android.arch.lifecycle.MutableLiveData;
import android.arch.lifecycle.Observer;

import com.dorvito.screen.recorder.main.live.common.pausebitmap.LiveStreamer;

public class LiveStateHolder {

    private static MutableLiveData<LiveStreamer.State> stateLiveData = new MutableLiveData<>();

    static {
        // postValue delivers later on the main thread, and back-to-back posts may deliver only the
        // last value.
        stateLiveData.postValue(LiveStreamer.State.STOPPED);
    }

    public static void setState(LiveStreamer.State state) {
        stateLiveData.postValue(state);
    }

    public static void addObserver(Observer<LiveStreamer.State> observer) {
        stateLiveData.observeForever(observer);
    }

    public static void removeObserver(Observer<LiveStreamer.State> observer) {
        stateLiveData.removeObserver(observer);
    }

}
