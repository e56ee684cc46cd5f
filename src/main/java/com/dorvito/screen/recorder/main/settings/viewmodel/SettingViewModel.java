/*
 * Exposes the shared enabled flag from the SettingChangeNotifier singleton as LiveData. The
 * reference is taken once at construction and then returned unchanged to observers.
 */
package com.dorvito.screen.recorder.main.settings.viewmodel;

import android.arch.lifecycle.LiveData;
import android.arch.lifecycle.ViewModel;

import com.dorvito.screen.recorder.main.settings.SettingChangeNotifier;

public class SettingViewModel extends ViewModel {

    private final LiveData<Boolean> enabledLiveData;

    public SettingViewModel() {
        enabledLiveData = SettingChangeNotifier.getInstance().getEnabledData();
    }

    public LiveData<Boolean> getEnabledLiveData() {
        return enabledLiveData;
    }
}
