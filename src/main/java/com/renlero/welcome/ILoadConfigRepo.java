/*
 * The contract MngntApp hands out for ad settings. Id getters come paired with isLive flags, and
 * getKey reads any other value by group and key.
 */
package com.renlero.welcome;

/**
 * The ad ids, live flags and network order that the remote config gives.
 */
public interface ILoadConfigRepo {
    String getAMNativeIdSplash();

    String getFANNativeSplashId();

    boolean isLiveAMNativeSplash();

    String getAMInterIdSplash();

    boolean isLiveAMInterSplash();

    String getSplashType();

    String getAdPriority();

    boolean isLiveITSplash();

    boolean isLiveNTSplash();

    boolean isLiveFANNativeSplashId();

    String getKey(String group, String configKey);

    String getAMNTToolsVideo();

    boolean isLiveAMNTToolsVideo();

    String getFANNTToolsVideo();

    boolean isLiveFANNTToolsVideo();

    String getFANNTResult();

    boolean isLiveFANNTResult();

    String getAMNTResult();

    boolean isLiveAMNTResult();
}
