/*
 * Turns connectivity broadcasts into three hooks: wifi, network type 4 and no network. While the
 * listener is inactive it records only the latest of these states instead of calling a hook.
 * Switching it from inactive to active then replays that one state. The receiver is created once
 * per instance, so register and unregister must use the same context.
 */
package com.dorvito.screen.recorder.main.videos.youtube.network;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

import com.dorvito.screen.recorder.utils.Logger;
import com.dorvito.screen.recorder.utils.NetworkUtils;

public abstract class NetworkChangeListener {

    private static final String TAG = "CustomYouTubePlayer";

    private BroadcastReceiver networkReceiver;
    private boolean active = true;
    /**
     * Null means nothing happened while inactive; otherwise it holds TYPE_WIFI, 4 or -1 for no
     * network. A later change overwrites an earlier one.
     */
    private Integer currentNetworkState;

    {
        // Network change receiver
        networkReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Logger.debug(TAG, "action:" + intent.getAction());
                // Each broadcast triggers a fresh check of the current network, not a reading of
                // the intent's extras.
                handleNetworkState(context);
            }
        };
    }

    /**
     * An available network whose type is neither wifi nor 4 triggers no hook and leaves the stored
     * state as it was.
     */
    public void handleNetworkState(Context context) {
        if (NetworkUtils.isNetworkAvailable(context)) {
            Logger.debug(TAG, "Current net is available");

            Logger.debug(TAG, "current net :" + NetworkUtils.getNetworkType(context));
            if (NetworkUtils.getNetworkType(context) == ConnectivityManager.TYPE_WIFI) {
                Logger.debug(TAG, "Wifi net");
                if (active) {
                    onWifiNetwork();
                } else {
                    currentNetworkState = ConnectivityManager.TYPE_WIFI;
                }
            } else if (NetworkUtils.getNetworkType(context) == 4) {
                Logger.debug(TAG, "Mobile net");
                if (active) {
                    onMobileNetwork();
                } else {
                    currentNetworkState = 4;
                }
            }
        } else {
            Logger.debug(TAG, "Current net is invalid!");
            if (active) {
                onNetworkUnavailable();
            } else {
                currentNetworkState = -1;
            }
        }
    }

    public void setActive(boolean newActive) {
        // Only the inactive-to-active transition replays. For example, wifi and then loss while
        // inactive delivers just onNetworkUnavailable. Clearing the state afterwards stops a later
        // reactivation from replaying it again.
        if (!active && newActive) {
            // Deliver the last network change that happened while inactive
            if (currentNetworkState == null) {
                Logger.debug(TAG, "No network changed before");
            } else if (currentNetworkState == ConnectivityManager.TYPE_WIFI) {
                onWifiNetwork();
            } else if (currentNetworkState == 4) {
                onMobileNetwork();
            } else if (currentNetworkState == -1) {
                onNetworkUnavailable();
            }
            currentNetworkState = null;
        }

        active = newActive;
    }

    public void register(Context context) {
        IntentFilter filter = new IntentFilter();
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        context.registerReceiver(networkReceiver, filter);
    }

    public void unregister(Context context) {
        context.unregisterReceiver(networkReceiver);
    }

    protected abstract void onWifiNetwork();

    protected abstract void onMobileNetwork();

    protected abstract void onNetworkUnavailable();

}
