/*
 * Shares one process-wide LiveData flag for the enabled setting: setEnabled updates it immediately
 * and must run on the main thread, while postEnabled may be called from any thread and delivers
 * the value later on the main thread.
 */
package com.dorvito.screen.recorder.main.settings;

import android.arch.lifecycle.LiveData;
import android.arch.lifecycle.MutableLiveData;

public class SettingChangeNotifier {

  private static SettingChangeNotifier instance = new SettingChangeNotifier();
  private final MutableLiveData<Boolean> enabledData = new MutableLiveData<>();

  public static SettingChangeNotifier getInstance() {
    return instance;
  }

  private SettingChangeNotifier() {
  }

  public LiveData<Boolean> getEnabledData() {
    return enabledData;
  }

  public void setEnabled(boolean enabled) {
    enabledData.setValue(enabled);
  }

  public void postEnabled(boolean enabled) {
    enabledData.postValue(enabled);
  }
}
