/*
 * Holds the multicast live-stream screen state as lazily created LiveData fields, one per setting,
 * which views write and observe. Every method except getStartEnabled first creates its field if it
 * is still null, so these calls can come in any order. The audio, camera and danmaku getters
 * return the stored value once one has been set. Until then they fall back to a flag read from
 * MultiCastSettings and do not store it. The start-enabled field is different: only
 * observeStartEnabled seeds it from the settings.
 */
package com.dorvito.screen.recorder.main.live.platforms.multicast.viewmodel;

import android.arch.lifecycle.LifecycleOwner;
import android.arch.lifecycle.Observer;
import android.arch.lifecycle.ViewModel;
import android.arch.lifecycle.MutableLiveData;

import com.dorvito.screen.recorder.DuRecorderApplication;
import com.dorvito.screen.recorder.main.live.platforms.multicast.MultiCastSettings;

public class MultiCastViewModel extends ViewModel {
    /**
     * Stays null until setStreaming, observeStreaming or getStreaming creates it.
     */
    private MutableLiveData<Boolean> streaming;
    /**
     * Backs the start-enabled accessors and stays null until setStartEnabled or
     * observeStartEnabled creates it, so getStartEnabled can return null.
     */
    private MutableLiveData<Boolean> live;
    private MutableLiveData<Boolean> audioEnabled;
    private MutableLiveData<String> title;
    private MutableLiveData<Integer> videoResolution;
    private MutableLiveData<Integer> frameRate;
    private MutableLiveData<Integer> bitrate;
    private MutableLiveData<String> streamUrl;
    private MutableLiveData<String> streamKey;

    private MutableLiveData<Boolean> danmakuEnabled;

    private MutableLiveData<Boolean> cameraEnabled;

    /**
     * Uses setValue, which LiveData requires to be called on the main thread; observers that are
     * active at that moment receive the new value at once.
     */
    public void setAudioEnabled(boolean isAudioEnabled) {
        if (audioEnabled == null){
            audioEnabled = new MutableLiveData<>();
        }
        audioEnabled.setValue(isAudioEnabled);
    }

    /**
     * Returns the stored flag. While nothing has been set, it returns the settings'
     * isYoutubeChecked value instead. That fallback is not written back, so observers of this
     * field still receive no value.
     */
    public boolean getAudioEnabled() {
        if (audioEnabled == null){
            audioEnabled = new MutableLiveData<>();
        }
        Boolean value = audioEnabled.getValue();
        if(value != null){
            return value.booleanValue();

        }else{
            return MultiCastSettings.getInstance(DuRecorderApplication.getAppContext()).isYoutubeChecked();
        }
    }

    /**
     * Under LiveData rules the observer only receives values while owner is at least started, and
     * it is removed when owner is destroyed. Before any setAudioEnabled call it receives nothing.
     */
    public void observeAudioEnabled(LifecycleOwner owner , Observer<Boolean> observer) {
        if (audioEnabled == null){
            audioEnabled = new MutableLiveData<>();
        }
        audioEnabled.observe(owner , observer);
    }

    /**
     * Follows the same pattern as getAudioEnabled, but while no value is set the default comes
     * from isFacebookChecked.
     */
    public boolean getCameraEnabled() {
        if (cameraEnabled == null){
            cameraEnabled = new MutableLiveData<>();
        }
        Boolean value = cameraEnabled.getValue();
        if(value != null){
            return value.booleanValue();

        }else{
            return MultiCastSettings.getInstance(DuRecorderApplication.getAppContext()).isFacebookChecked();
        }
    }

    public void setCameraEnabled(boolean isCameraEnabled) {
        if (cameraEnabled == null){
            cameraEnabled = new MutableLiveData<>();
        }
        cameraEnabled.setValue(isCameraEnabled);
    }

    public void observeCameraEnabled(LifecycleOwner owner , Observer<Boolean> observer) {
        if (cameraEnabled == null){
            cameraEnabled = new MutableLiveData<>();
        }
        cameraEnabled.observe(owner , observer);
    }

    public void setDanmakuEnabled(boolean danmakuEnable) {
        if (danmakuEnabled == null){
            danmakuEnabled = new MutableLiveData<>();
        }
        danmakuEnabled.setValue(danmakuEnable);
    }

    /**
     * Falls back to isTwitchChecked while no value has been stored; that fallback is not saved in
     * the field.
     */
    public boolean getDanmakuEnabled() {
        if (danmakuEnabled == null){
            danmakuEnabled = new MutableLiveData<>();
        }
        Boolean value = danmakuEnabled.getValue();
        if(value != null){
            return value.booleanValue();

        }else{
            return MultiCastSettings.getInstance(DuRecorderApplication.getAppContext()).isTwitchChecked();
        }
    }

    public void observeDanmakuEnabled(LifecycleOwner owner , Observer<Boolean> observer) {
        if (danmakuEnabled == null){
            danmakuEnabled = new MutableLiveData<>();
        }
        danmakuEnabled.observe(owner , observer);
    }

    /**
     * The string and integer settings have no getter here, so their values can only be read by
     * observing them.
     */
    public void setStreamUrl(String url) {
        if (streamUrl == null){
            streamUrl = new MutableLiveData<>();
        }
        streamUrl.setValue(url);
    }

    public void observeStreamUrl(LifecycleOwner owner , Observer<String> observer) {
        if (streamUrl == null){
            streamUrl = new MutableLiveData<>();
        }
        streamUrl.observe(owner , observer);
    }

    public void setStreamKey(String key) {
        if (streamKey == null){
            streamKey = new MutableLiveData<>();
        }
        streamKey.setValue(key);
    }

    public void observeStreamKey(LifecycleOwner owner , Observer<String> observer) {
        if (streamKey == null){
            streamKey = new MutableLiveData<>();
        }
        streamKey.observe(owner , observer);
    }

    public void setTitle(String s) {
        if (title == null){
            title = new MutableLiveData<>();
        }
        title.setValue(s);
    }

    public void observeTitle(LifecycleOwner owner , Observer<String> observer) {
        if (title == null){
            title = new MutableLiveData<>();
        }
        title.observe(owner , observer);
    }

    /**
     * The value is stored as given; no range check happens in this class.
     */
    public void setVideoResolution(int res) {
        if (videoResolution == null){
            videoResolution = new MutableLiveData<>();
        }
        videoResolution.setValue(res);
    }

    public void observeVideoResolution(LifecycleOwner owner , Observer<Integer> observer) {
        if (videoResolution == null){
            videoResolution = new MutableLiveData<>();
        }
        videoResolution.observe(owner , observer);
    }

    public void setFrameRate(int fps) {
        if (frameRate == null){
            frameRate = new MutableLiveData<>();
        }
        frameRate.setValue(fps);
    }

    public void observeFrameRate(LifecycleOwner owner , Observer<Integer> observer) {
        if (frameRate == null){
            frameRate = new MutableLiveData<>();
        }
        frameRate.observe(owner , observer);
    }

    public void setBitrate(int br) {
        if (bitrate == null){
            bitrate = new MutableLiveData<>();
        }
        bitrate.setValue(br);
    }

    public void observeBitrate(LifecycleOwner owner , Observer<Integer> observer) {
        if (bitrate == null){
            bitrate = new MutableLiveData<>();
        }
        bitrate.observe(owner , observer);
    }
    public void setStreaming(boolean isStreaming) {
        if (streaming == null){
            streaming = new MutableLiveData<>();
        }
        streaming.setValue(isStreaming);
    }

    public void observeStreaming(LifecycleOwner owner , Observer<Boolean> observer) {
        if (streaming == null){
            streaming = new MutableLiveData<>();
        }
        streaming.observe(owner , observer);
    }

    /**
     * Unlike the other boolean getters, this returns the boxed value with no settings fallback. It
     * is therefore null until setStreaming runs, and unboxing it directly would throw
     * NullPointerException.
     */
    public Boolean getStreaming() {
        if (streaming == null){
            streaming = new MutableLiveData<>();
        }
        return streaming.getValue();
    }

    /**
     * Does not create the field. It returns null both before any set or observe call and when no
     * value has been stored yet.
     */
    public Boolean getStartEnabled() {
        return live == null ? null : live.getValue();
    }

    public void setStartEnabled(boolean islive) {
        if (live == null){
            live = new MutableLiveData<>();
        }
        live.setValue(islive);
    }

    /**
     * The initial value is seeded from the three platform checkboxes only when this call is the
     * one that creates the field. If setStartEnabled runs first, the field already exists and no
     * seeding happens.
     */
    public void observeStartEnabled(LifecycleOwner owner , Observer<Boolean> observer) {

        // With YouTube unchecked, Facebook checked and Twitch unchecked, the seeded value is true;
        // with all three unchecked it is false. The || stops reading settings at the first true
        // flag.
        if (live == null){
            live = new MutableLiveData<>();
            // Initially live if any platform is checked
            live.setValue(MultiCastSettings.getInstance(DuRecorderApplication.getAppContext()).isYoutubeChecked()||
                    MultiCastSettings.getInstance(DuRecorderApplication.getAppContext()).isFacebookChecked()||
                    MultiCastSettings.getInstance(DuRecorderApplication.getAppContext()).isTwitchChecked());
        }
        live.observe(owner , observer);
    }

}
