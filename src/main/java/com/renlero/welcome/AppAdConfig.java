/*
 * Supplies ad unit ids, on/off flags, the splash type and the network priority list from two
 * remote-config nodes, one for per-network values and one for extra settings. Keys are built by
 * getKey as group, underscore, name, so GAD with "nt_splash" reads "gad_nt_splash". Id getters
 * fall back to a fixed id or to an empty string when the stored value is empty. Flag getters pass
 * their own default to getBool.
 */
package com.renlero.welcome;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.rxconfig.app.RxConfigApp;
import com.rxconfig.app.RxConfigNode;

public class AppAdConfig implements ILoadConfigRepo {

    private static final String FAN = "fan";
    private static final String GAD = "gad";
    private static final String EXTRA = "extra";

    private RxConfigNode rxConfigNetworks;

    private RxConfigNode rxConfigExtra;

    /**
     * Both nodes are fetched once here and reused by every getter.
     */
    public AppAdConfig(Context context) {
        this.rxConfigNetworks = RxConfigApp.get().getNode1();
        this.rxConfigExtra = RxConfigApp.getNode(context, "node2");
    }

    @Override
    public String getAMNativeIdSplash() {
        String nt_splash_text = rxConfigNetworks.getEString(getKey(GAD, "nt_splash"));
        // TextUtils.isEmpty treats null and "" alike, so this getter never returns null or an
        // empty string.
        if (TextUtils.isEmpty(nt_splash_text)) {
            nt_splash_text = "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX";
        }
        return nt_splash_text;
    }

    @Override
    public String getFANNativeSplashId() {
        String nt_splash_text = rxConfigNetworks.getEString(getKey(FAN, "nt_splash"));
        if (TextUtils.isEmpty(nt_splash_text)) {
            nt_splash_text = "YOUR_FAN_PLACEMENT_ID";
        }
        return nt_splash_text;
    }

    @Override
    public boolean isLiveAMNativeSplash() {
        // The key is written out directly, but it is the same text getKey(GAD, "nt_splash_live")
        // would build.
        return rxConfigNetworks.getBool("gad_nt_splash_live", true);
    }

    @Override
    public String getAMInterIdSplash() {
        String interId = rxConfigNetworks.getEString(getKey(GAD, "it_splash"));
        // Turns a null from getEString into "", so callers get an empty string rather than null.
        if (TextUtils.isEmpty(interId)) {
            interId = "";
        }
        return interId;
    }

    @Override
    public boolean isLiveAMInterSplash() {
        return rxConfigNetworks.getBool(getKey(GAD, "it_splash_live"), false);
    }

    @Override
    public String getSplashType() {
        return rxConfigExtra.getString(getKey(EXTRA, "ad_splash_type"), "TEXT");
    }

    @Override
    public String getAdPriority() {
        // The default lists FAN before GAD as comma-separated network names; the chosen value is
        // logged on every call.
        String adPriority = rxConfigNetworks.getString("netPriority", "fan,gad");
        Log.i("AppAdConfig", "netPriority: " + adPriority);
        return adPriority;
    }

    @Override
    public boolean isLiveITSplash() {
        return rxConfigExtra.getBool(getKey(EXTRA, "it_splash_live"), true);
    }

    @Override
    public boolean isLiveNTSplash() {
        return rxConfigExtra.getBool(getKey(EXTRA, "nt_splash_live"), true);
    }

    @Override
    public boolean isLiveFANNativeSplashId() {
        // Reads "fan_nt_splash_live" from the extra node, while the FAN id itself comes from the
        // network node.
        return rxConfigExtra.getBool(getKey(FAN, "nt_splash_live"), true);
    }


    @Override
    public String getKey(String group, String configKey) {
        return group + "_" + configKey;
    }

    @Override
    public String getAMNTToolsVideo() {
        // Unlike getFANNTToolsVideo there is no empty check, so whatever getEString gives back is
        // returned unchanged.
        return rxConfigNetworks.getEString(getKey(GAD, "nt_tool"));
    }

    @Override
    public boolean isLiveAMNTToolsVideo() {
        return rxConfigNetworks.getBool(getKey(GAD, "nt_tool_live"), true);
    }

    @Override
    public String getFANNTToolsVideo() {
        String toolsId = rxConfigNetworks.getEString(getKey(FAN, "nt_tool"));
        if (TextUtils.isEmpty(toolsId)) {
            toolsId = "";
        }
        return toolsId;
    }

    @Override
    public boolean isLiveFANNTToolsVideo() {
        return rxConfigNetworks.getBool(getKey(FAN, "nt_tool_live"), true);
    }

    @Override
    public String getFANNTResult() {
        String resultId = rxConfigNetworks.getEString(getKey(FAN, "nt_result_edit_video"));
        if (TextUtils.isEmpty(resultId)) {
            resultId = "";
        }
        return resultId;
    }

    @Override
    public boolean isLiveFANNTResult() {
        return rxConfigNetworks.getBool(getKey(FAN, "nt_result_edit_video_live"), true);
    }

    @Override
    public String getAMNTResult() {
        return rxConfigNetworks.getEString(getKey(GAD, "nt_result_edit_video"));
    }

    @Override
    public boolean isLiveAMNTResult() {
        // Defaults to false, while the FAN result flag defaults to true.
        return rxConfigNetworks.getBool(getKey(GAD, "nt_result_edit_video_live"), false);
    }

}
