/*
 * Publishes a changed VIP status from a paging response. It broadcasts the new status and the
 * previously stored status locally, then saves the new status and a reject time in LiveToolsPrefs.
 * A null page does nothing.
 */
package com.dorvito.screen.recorder.main.live.tools;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.dorvito.capturefree.recorder.api.playlist.Paging;
import com.dorvito.screen.recorder.DuRecorderApplication;

/**
 * 转存vip/非vip状态
 */

public class VipStatusNotifier {

    public static void broadcastStatus(Paging.PageInfo pageInfo) {
        if (pageInfo == null) {
            return;
        }
        // The old status must be read before setVipStatus overwrites it; otherwise the broadcast
        // would carry the same value twice.
        int oldStatus = LiveToolsPrefs.getInstance(DuRecorderApplication.getAppContext()).getVipStatus();
        Intent intent = new Intent("com.dorvito.capturefree.recorder.action.VIP_REQUEST_STATUS_CHANGED");
        intent.putExtra("status", pageInfo.totalResults);
        intent.putExtra("status_old", oldStatus);
        LocalBroadcastManager.getInstance(DuRecorderApplication.getAppContext()).sendBroadcast(intent);
        LiveToolsPrefs.getInstance(DuRecorderApplication.getAppContext()).setVipStatus(pageInfo.totalResults);
        // expiresAt is added directly to currentTimeMillis, e.g. 60000 sets the reject time one
        // minute from now.
        LiveToolsPrefs.getInstance(DuRecorderApplication.getAppContext()).setVipRejectTime(System.currentTimeMillis() + pageInfo.expiresAt);
    }


}
