/*
 * Assembles request URLs by string concatenation on BaseUrls.API: an optional type segment, then
 * the action, then common parameters or just the installed version name, then the caller's
 * parameters. Only the caller's values are URL-encoded; keys and common values are appended as
 * they are.
 */
package com.dorvito.capturefree.recorder.base.volley;

import android.text.TextUtils;

import com.dorvito.capturefree.recorder.base.api.ApiClient;
import com.dorvito.capturefree.recorder.base.api.BaseUrls;
import com.dorvito.capturefree.recorder.base.appops.CountryUtil;
import com.dorvito.screen.recorder.DuRecorderApplication;
import com.dorvito.screen.recorder.FeatureFlags;
import com.dorvito.screen.recorder.main.settings.debug.DebugPrefs;
import com.dorvito.screen.recorder.utils.Logger;
import com.dorvito.screen.recorder.utils.PackageUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;

public class UrlBuilder {

    private static String androidId;

    public static String buildUrl(String type, String action, Map<String, String> params) {
        return buildUrl(type, action, params, true);
    }

    /**
     * Example: type "/live", action "/list", common false, version name "2.0" and params {id=7}
     * give API + "/live/list?vn=2.0&id=7". With an empty type, a "/" is inserted instead, so
     * action "list" gives API + "/list?...".
     */
    public static String buildUrl(String type, String action, Map<String, String> params, boolean common) {
        if (TextUtils.isEmpty(action)) {
            throw new IllegalArgumentException("action must not be null");
        }
        String baseurl = getBaseUrl();
        StringBuilder url = new StringBuilder(baseurl);
        if (!TextUtils.isEmpty(type)) {
            url.append(type);
        }else {
            url.append("/");
        }
        url.append(action);
        url.append("?");
        if(common) {
            // This first common item has no leading "&" because it follows "?" directly; each
            // later item starts with "&".
            url.append(com.dianxinos.DXStatService.stat.a_2.a(DuRecorderApplication.getAppContext()));
            url.append("&os=");
            url.append("android");
            url.append("&sv=");
            url.append("1.0.0");
            url.append("&svn=");
            url.append("V1.0.0");
            url.append("&vn=");
            url.append("1.7.7.3");
            url.append("&aid=");
            url.append(getAndroidId());
            if(url.indexOf("op") == -1) {
                String op = CountryUtil.getNetworkMcc(DuRecorderApplication.getAppContext());
                // In debug builds, a non-empty value stored in DebugPrefs replaces the network
                // MCC.
                if(FeatureFlags.DEBUG) {
                    String debugOperator = DebugPrefs.getInstance(DuRecorderApplication.getAppContext()).getNo();
                    Logger.log("UrlBuilder", "debug input network operator:" + debugOperator);
                    if(!TextUtils.isEmpty(debugOperator)) {
                        op = debugOperator;
                    }
                }
                if (!TextUtils.isEmpty(op)) {
                    url.append("&op=");
                    url.append(op);
                }
            }
        }else {
            url.append("vn=");
            String vn = PackageUtils.getVersionName(DuRecorderApplication.getAppContext());
            url.append(vn);
        }
        // Parameters follow the map's iteration order; a null map adds nothing after the common
        // block.
        if(params != null) {
            for (String key : params.keySet()) {
                url.append("&");
                url.append(key);
                url.append("=");
                try {
                    url.append(URLEncoder.encode(params.get(key), "utf-8"));
                } catch (UnsupportedEncodingException e) {
                }
            }
        }
        Logger.log("UrlBuilder", "request url:" + url.toString());
        return url.toString();
    }

    private static String getAndroidId() {
        // Cached after the first non-empty read; an empty or null result is fetched again on the
        // next call.
        if(TextUtils.isEmpty(androidId)) {
            androidId = ApiClient.getAndroidId(DuRecorderApplication.getAppContext());
        }
        return androidId;
    }

    private static String getBaseUrl() {
        return BaseUrls.API;
    }
}
