/*
 * Plain mutable holder for one splash ad, filled by SplashAdManager from parsed JSON: name and
 * type also form the cached file name "name.type", url is the download source, action is routed
 * when the ad is tapped, and installAppId is optional and used only for install reporting.
 */
package com.dorvito.capturefree.recorder.module.splash;

public class SplashAdInfo {

    private String name;
    private String type;
    private String url;
    private String action;
    private String installAppId;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getAction() {
        return action;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public String getInstallAppId() {
        return installAppId;
    }

    public void setInstallAppId(String installAppId) {
        this.installAppId = installAppId;
    }
}
