/*
 * Stores settings flags in the private preferences file sp_setting through BasePrefs' typed
 * getters and setters, exposed as a lazily created singleton; the two prompt flags default to
 * enabled and the cvln flag to disabled when never written.
 */
package com.dorvito.screen.recorder.main.settings.prefs;

import android.content.Context;
import android.content.SharedPreferences;

import com.dorvito.screen.recorder.prefs.BasePrefs;

public class SettingsPrefs extends BasePrefs {

  private static SettingsPrefs instance;

  private Context context;
  
  /**
   * The first call creates the instance under a class lock, with a second null check so racing
   * threads build only one; later calls ignore their context argument.
   */
  public static SettingsPrefs getInstance(Context context) {
    if (instance == null) {
      synchronized (SettingsPrefs.class) {
        if (instance == null) {
          instance = new SettingsPrefs(context);
        }
      }
    }
    return instance;
  }

  @Override
  protected SharedPreferences getPreferences() {
    return context.getSharedPreferences("sp_setting", Context.MODE_PRIVATE);
  }

  private SettingsPrefs(Context context) {
    // Keeps the application context so the singleton does not hold on to an Activity; falls back
    // to the given context if none is returned.
    Context app = context.getApplicationContext();
    this.context = app != null ? app : context;
  }
  
  public boolean isWatermarkPromptEnabled() {
    return getBoolean("k_wpdt", true);
  }

  public void setWatermarkPromptEnabled(boolean enabled) {
    putBoolean("k_wpdt", enabled);
  }

  public boolean isNotificationPromptEnabled() {
    return getBoolean("k_npdt", true);
  }

  public void setNotificationPromptEnabled(boolean enabled) {
    putBoolean("k_npdt", enabled);
  }

  public boolean isCvlnEnabled() {
    return getBoolean("k_cvln", false);
  }

  public void setCvlnEnabled(boolean enabled) {
    putBoolean("k_cvln", enabled);
  }

}
