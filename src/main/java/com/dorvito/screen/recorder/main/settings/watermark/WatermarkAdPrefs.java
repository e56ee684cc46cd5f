/*
 * Persists watermark and ad-related values in the private preferences file sp_watermark_ad via
 * BasePrefs, as a lazily created singleton. It holds the temporary watermark-disable window
 * (start, expiry, duration in hours), image settings, a no-fill counter capped by the image retry
 * limit, per-placement ad codes, and counters for a periodic prompt. Each getter supplies a
 * default used when its key was never written.
 */
package com.dorvito.screen.recorder.main.settings.watermark;

import android.content.Context;
import android.content.SharedPreferences;

import com.dorvito.screen.recorder.prefs.BasePrefs;
import com.dorvito.screen.recorder.main.advertisement.slot.AdPlacement;
import com.dorvito.screen.recorder.utils.Logger;

public class WatermarkAdPrefs extends BasePrefs {

  private static WatermarkAdPrefs instance;

  private Context context;

  /**
   * Created once under a class lock with a second null check; the context passed on later calls is
   * ignored.
   */
  public static WatermarkAdPrefs getInstance(Context context) {
    if (instance == null) {
      synchronized (WatermarkAdPrefs.class) {
        if (instance == null) {
          instance = new WatermarkAdPrefs(context);
        }
      }
    }
    return instance;
  }

  private WatermarkAdPrefs(Context context) {
    Context app = context.getApplicationContext();
    this.context = app != null ? app : context;
  }

  @Override
  protected SharedPreferences getPreferences() {
    return context.getSharedPreferences("sp_watermark_ad", Context.MODE_PRIVATE);
  }

  public boolean isEnabled() {
    return getBoolean("k_wm_ena_tmp", true);
  }

  public void setEnabled(boolean enabled) {
    putBoolean("k_wm_ena_tmp", enabled);
  }

  /**
   * Zero when no disable window has ever been started; WatermarkTimeUtils sets it to the start
   * time plus the duration.
   */
  public long getExpireTime() {
    return getLong("k_wmr_exp", 0L);
  }

  public void setExpireTime(long expire) {
    putLong("k_wmr_exp", expire);
  }

  public long getStartTime() {
    return getLong("k_wmr_start", 0L);
  }

  public void setStartTime(long start) {
    putLong("k_wmr_start", start);
  }

  /**
   * Length of the disable window in hours, 24 unless overwritten; WatermarkTimeUtils formats and
   * applies it.
   */
  public int getDurationHours() {
    return getInt("k_wmr_duration", 24);
  }

  public void setDurationHours(int duration) {
    putInt("k_wmr_duration", duration);
  }

  public String getImageName() {
    return getString("k_wm_i_name", "");
  }

  public void setImageName(String imageName) {
    putString("k_wm_i_name", imageName);
  }

  public String getImageThumb() {
    return getString("k_wm_i_thumb", "");
  }

  public void setImageThumb(String thumb) {
    putString("k_wm_i_thumb", thumb);
  }

  public int getImageRetry() {
    return getInt("k_wm_i_retry", 3);
  }

  public void setImageRetry(int retry) {
    putInt("k_wm_i_retry", retry);
  }

  public int getImageDuration() {
    return getInt("k_wm_i_duration", 5);
  }

  public void setImageDuration(int duration) {
    putInt("k_wm_i_duration", duration);
  }

  public String getImageAction() {
    return getString("k_wm_i_action", "https://www.youtube.com/channel/EXAMPLE_CHANNEL_ID?view_as=subscriber");
  }

  public void setImageAction(String action) {
    putString("k_wm_i_action", action);
  }

  /**
   * Counts a no-fill result only while under the retry limit: with the default limit 3, stored
   * counts 0, 1 and 2 are bumped to 1, 2 and 3 and return true, and at 3 it returns false without
   * writing, until resetNoFillCount sets the count back to 0. The read and the write are separate
   * preference calls, not one atomic step.
   */
  public boolean tryIncrementNoFill() {
    int noFillCount = getNoFillCount();
    Logger.log("AdSharedPrefsConfig", "getWatermarkAdNoFillCount: " + noFillCount + ", total retry is " + getImageRetry());
    if(noFillCount < getImageRetry()) {
      putInt("k_wm_nfc", noFillCount+1);
      return true;
    }
    return false;
  }

  public void resetNoFillCount() {
    putInt("k_wm_nfc", 0);
  }

  private int getNoFillCount() {
    return getInt("k_wm_nfc", 0);
  }

  /**
   * Each placement gets its own key built from its getKey value, so codes for different placements
   * do not overwrite each other; empty string when unset.
   */
  public String getAdCode(AdPlacement placement) {
    return getString("k_hac_" + placement.getKey(), "");
  }

  public void setAdCode(AdPlacement placement, String code) {
    putString("k_hac_" + placement.getKey(), code);
  }

  public int getSatPeriodDays() {
    return getInt("k_satpd", 3);
  }

  public void setSatPeriodDays(int days) {
    putInt("k_satpd", days);
  }

  /**
   * Reads the current count and writes it plus one, starting from 0 when unset.
   */
  public void incrementSatShown() {
    putInt("k_sat_shown", getSatShownCount() + 1);
  }

  public int getSatShownCount() {
    return getInt("k_sat_shown", 0);
  }

  public void resetSatShown() {
    putInt("k_sat_shown", 0);
  }

  public long getSatDateShown() {
    return getLong("k_sa_date_shown", 3L);
  }

  public void setSatDateShown(long showMs) {
    putLong("k_sa_date_shown", showMs);
  }
}
