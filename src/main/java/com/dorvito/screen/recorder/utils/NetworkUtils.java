/*
 * Every check reads the same active NetworkInfo from ConnectivityManager, and a missing service or
 * no active network counts as offline. The availability methods differ only in whether a network
 * that is still connecting counts: isNetworkAvailable(Context) accepts it, while
 * isNetworkConnected(Context) and isConnected require a finished connection. getNetworkType maps
 * the system's mobile type to this class's TYPE_MOBILE and passes every other type through
 * unchanged.
 */
package com.dorvito.screen.recorder.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * The active network as the system reports it.
 */
public class NetworkUtils {
    /** getNetworkType: no network. */
    public static final int TYPE_NONE = -1;
    /** getNetworkType: mobile data (the other values are ConnectivityManager's, e.g. TYPE_WIFI). */
    public static final int TYPE_MOBILE = 4;

    /**
     * Null when the service is missing or there is no active network; every caller treats null as
     * no connection.
     */
    private static NetworkInfo getActiveInfo(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm == null ? null : cm.getActiveNetworkInfo();
    }

    /** With connectedOnly a network that is still connecting does not count. */
    public static boolean isNetworkAvailable(Context context, boolean connectedOnly) {
        NetworkInfo info = getActiveInfo(context);
        // For example, while a network is still connecting, connectedOnly false gives true and
        // connectedOnly true gives false.
        return info != null && (connectedOnly ? info.isConnected() : info.isConnectedOrConnecting());
    }

    public static boolean isNetworkAvailable(Context context) {
        return isNetworkAvailable(context, false);
    }

    public static boolean isNetworkConnected(Context context, boolean connectedOnly) {
        return isNetworkAvailable(context, connectedOnly);
    }

    public static boolean isNetworkConnected(Context context) {
        return isNetworkAvailable(context, true);
    }

    public static boolean isConnected(Context context) {
        return isNetworkAvailable(context, true);
    }

    public static boolean checkNetwork(Context context, boolean connectedOnly) {
        return isNetworkAvailable(context, connectedOnly);
    }

    public static boolean isWifiConnected(Context context) {
        NetworkInfo info = getActiveInfo(context);
        // A Wi-Fi network that is still connecting, or a connected mobile network, both give
        // false.
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    /** TYPE_NONE, ConnectivityManager.TYPE_WIFI, TYPE_MOBILE, or the system's type of another network. */
    public static int getNetworkType(Context context) {
        NetworkInfo info = getActiveInfo(context);
        // Unlike isWifiConnected, this check already reports the type of a network that is still
        // connecting.
        if (info == null || !info.isConnectedOrConnecting()) {
            return TYPE_NONE;
        }
        // Only the system's mobile type is remapped; TYPE_WIFI and every other type pass through
        // unchanged.
        return info.getType() == ConnectivityManager.TYPE_MOBILE ? TYPE_MOBILE : info.getType();
    }
}
