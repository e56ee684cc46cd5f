/* Stand-in for the install-attribution SDK com.ipl.iplclient (not served by any registry). */
package com.ipl.iplclient.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.ipl.iplclient.client.IplReportClient;

/**
 * Stand-in for the install-attribution SDK's referrer receiver (not served by any registry): keeps
 * the referrer of the store's INSTALL_REFERRER broadcast (and a deep link it carries as
 * "deeplink") for IplReportClient.
 */
public class InstallReferrerReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!"com.android.vending.INSTALL_REFERRER".equals(intent.getAction())) {
            return;
        }
        String referrer = intent.getStringExtra("referrer");
        if (referrer == null) {
            return;
        }
        String deepLink = null;
        try {
            deepLink = Uri.parse("?" + Uri.decode(referrer)).getQueryParameter("deeplink");
        } catch (Exception ignored) {
            // a referrer that is no query string carries no deep link
        }
        IplReportClient.onReferrer(context, referrer, deepLink);
    }
}
