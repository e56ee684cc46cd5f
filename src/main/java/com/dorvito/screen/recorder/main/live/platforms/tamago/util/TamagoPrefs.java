/*
 * A process-wide settings store for Tamago live streaming, kept in the private SharedPreferences
 * file sp_tamago_live through the typed getters and putters of BasePrefs. It holds the stream
 * resolution with a region-based default, notification, screen-share and panel flags, the stream
 * URL, category, title, language and stream token values. It also has a fixed table of supported
 * language codes and display names. One instance is built lazily on the application context and
 * then reused.
 */
package com.dorvito.screen.recorder.main.live.platforms.tamago.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.dorvito.capturefree.recorder.base.appops.CountryUtil;
import com.dorvito.capturefree.recorder.base.appops.mcc.SoutheastAsiaMccCode;
import com.dorvito.screen.recorder.main.live.platforms.tamago.model.StreamInfo;
import com.dorvito.screen.recorder.prefs.BasePrefs;

import java.util.HashMap;
import java.util.Map;

public class TamagoPrefs extends BasePrefs {

    /**
     * Pairs of display name and code in display order; the same six pairs are held in
     * languageNames for lookup by code.
     */
    public static final String[][] languages = new String[][]{
            {"English", "en"},
            {"中文", "zh"},
            {"Indonesian", "id"},
            {"Tagalog", "tl"},
            {"Vietnamese","vi"},
            {"Melayu","ms"}
    };

    private Map<String, String> languageNames;

    private Context context;

    private static TamagoPrefs instance;


    /**
     * Double-checked locking creates the instance once, and the context passed on any later call
     * is ignored.
     */
    public static TamagoPrefs getInstance(Context context) {
        if (instance == null) {
            synchronized (TamagoPrefs.class) {
                if (instance == null) {
                    instance = new TamagoPrefs(context);
                }
            }
        }
        return instance;
    }

    private TamagoPrefs(Context context) {
        Context appContext = context.getApplicationContext();
        // Prefers the application context so the long-lived instance does not hold on to an
        // Activity; it falls back to the given context only when that is null.
        this.context = appContext != null ? appContext : context;
        initLanguageNames();
    }

    @Override
    protected SharedPreferences getPreferences() {
        // The preferences are looked up on each access instead of being cached in a field.
        return context.getSharedPreferences("sp_tamago_live", Context.MODE_PRIVATE);
    }

    private void initLanguageNames() {
        languageNames = new HashMap<>();
        languageNames.put("en","English");
        languageNames.put("zh","中文");
        languageNames.put("id","Indonesian");
        languageNames.put("tl","Tagalog");
        languageNames.put("vi","Vietnamese");
        languageNames.put("ms","Melayu");
    }

    public String getResolution() {
        return getString("k_lr", chooseResolution());
    }

    // Indonesia, Vietnam and the Philippines default to a lower resolution; the choice is stored.
    private String chooseResolution() {
        // The default is 720p unless the device's MCC matches Indonesia, Vietnam or the
        // Philippines; a Vietnamese MCC, for example, yields 480p.
        String resolution = "720p";
        if (CountryUtil.isInMccRegion(context, SoutheastAsiaMccCode.INDONESIA)
                || CountryUtil.isInMccRegion(context, SoutheastAsiaMccCode.VIETNAM)
                || CountryUtil.isInMccRegion(context, SoutheastAsiaMccCode.PHILIPPINES)) {
            resolution = "480p";
        }
        setResolution(resolution);
        return resolution;
    }

    public boolean isNotifyLiveAllowed() {
        // Live notifications default to allowed when never set, while screen share and sound-in
        // default to off.
        return getBoolean("k_lnla", true);
    }

    public boolean isScreenShareEnabled() {
        return getBoolean("k_lnsc", false);
    }

    public void setResolution(String resolution) {
        putString("k_lr", resolution);
    }

    public boolean isLiveSoundInEnabled() {
        return getBoolean("k_lnsli", false);
    }

    public void setNotifyLiveAllowed(boolean allowed) {
        putBoolean("k_lnla", allowed);
    }

    public void setStreamUrl(String url) {
        // An empty URL is stored as null, the same as a null URL, so getStreamUrl returns null for
        // both.
        if (!TextUtils.isEmpty(url)) {
            putString("k_lsl", url);
        } else {
            putString("k_lsl", null);
        }
    }


    public String getStreamUrl() {
        return getString("k_lsl", null);
    }

    public void setCategory(String category) {
        if (!TextUtils.isEmpty(category)) {
            putString("k_lcateg", category);
        } else {
            putString("k_lcateg", null);
        }
    }

    public String getCategory() {
        return getString("k_lcateg", null);
    }

    private void setCcsToken(String ccsToken) {
        putString("k_lccsstkn", ccsToken);
    }

    public String getCcsToken() {
        // Token values read as an empty string or 0 when they were never set or after clearToken.
        return getString("k_lccsstkn", "");
    }

    private void setRefreshToken(String refreshToken) {
        putString("k_lrtn", refreshToken);
    }

    public String getRefreshToken() {
        return getString("k_lrtn", "");
    }

    private void setTokenExpireTime(long tokenExpireTime) {
        putLong("k_ltnei", tokenExpireTime);
    }

    public long getTokenExpireTime() {
        return getLong("k_ltnei", 0);
    }

    private void setTokenIssueTime(long tokenIssueTime) {
        putLong("kltnot", tokenIssueTime);
    }

    public long getTokenIssueTime() {
        return getLong("kltnot", 0);
    }

    public String getLanguageName(String languageCode) {
        // Unknown or null codes give null instead of a name.
        if(languageNames.containsKey(languageCode)) {
            return languageNames.get(languageCode);
        }else {
            return null;
        }
    }

    public void setStreamInfo(StreamInfo info) {
        // A null info leaves all stored token values untouched.
        if (info != null) {
            setCcsToken(info.streamId);
            setRefreshToken(info.rtmpUrl);
            setTokenExpireTime(info.startTime);
            setTokenIssueTime(info.expireTime);
        }
    }

    public void clearToken() {
        // Resets all four token values that setStreamInfo writes.
        setCcsToken(null);
        setRefreshToken(null);
        setTokenExpireTime(0);
        setTokenIssueTime(0);
    }

    public void setLiveTitle(String liveTitle) {
        putString("k_clit", liveTitle);
    }

    public String getLiveTitle(){
        return getString("k_clit", "");
    }

    public void setConfirmPanelEnabled(boolean enable){
        putBoolean("k_lcfp",enable);
    }

    public boolean isConfirmPanelEnabled() {
        // Defaults to true, so the first check after install reads enabled; LiveController then
        // turns it off to show its prompt once.
        return getBoolean("k_lcfp",true);
    }

    public void setLanguage(String language) {
        putString("k_llanguage",language);
    }

    public String getLanguage() {
        return getString("k_llanguage","");
    }

}
