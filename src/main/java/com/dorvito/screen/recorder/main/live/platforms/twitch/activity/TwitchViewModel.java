/*
 * Keeps share state for the Twitch settings screen in LiveData: a TwitchShareState created on
 * first request and a share-link string. The boolean getters read the current state and return
 * false when none is set. setShareLink creates the link LiveData when needed. Every update uses
 * setValue, so LiveData requires these calls to run on the main thread.
 */
package com.dorvito.screen.recorder.main.live.platforms.twitch.activity;

import android.arch.lifecycle.ViewModel;
import android.arch.lifecycle.MutableLiveData;

public class TwitchViewModel extends ViewModel {
    /**
     * The LiveData is created eagerly, but its value stays null until getSettingsState seeds it;
     * isSharing and isLinkReady read it without seeding it.
     */
    private MutableLiveData<TwitchShareState> settingsState = new MutableLiveData<>();

    /**
     * Created lazily: getShareLinkState seeds it with an empty string, while setShareLink creates
     * it and stores the given link directly.
     */
    private MutableLiveData<String> shareLinkState;

    /**
     * The first call seeds a fresh TwitchShareState when settingsState.getValue() returns null.
     */
    public MutableLiveData<TwitchShareState> getSettingsState() {
        if (settingsState.getValue() == null) {
            //first set.
            settingsState.setValue(new TwitchShareState());
        }
        return settingsState;
    }

    public boolean isSharing() {
        TwitchShareState state = settingsState.getValue();
        // Returns false instead of throwing when no state has been set yet.
        return state != null && state.sharing;
    }

    public boolean isLinkReady() {
        TwitchShareState state = settingsState.getValue();
        return state != null && state.linkReady;
    }

    public MutableLiveData<String> getShareLinkState() {
        if (shareLinkState == null) {
            shareLinkState = new MutableLiveData<>();
            shareLinkState.setValue("");
        }
        return shareLinkState;
    }

    public void setShareLink(String link) {
        if (shareLinkState == null) {
            shareLinkState = new MutableLiveData<>();
        }
        shareLinkState.setValue(link);
    }
}
