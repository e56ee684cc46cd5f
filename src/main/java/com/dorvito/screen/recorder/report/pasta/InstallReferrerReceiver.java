/*
 * Handles install-referrer broadcasts: the first one that carries extras has its referrer stored
 * in AppPreferences and reported through EventReporter. Every intent received, whatever its
 * action, is then passed to the receiver from the com.ipl.iplclient package.
 */
package com.dorvito.screen.recorder.report.pasta;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.dorvito.screen.recorder.prefs.AppPreferences;
import com.dorvito.screen.recorder.utils.Logger;

public class InstallReferrerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Logger.debug(InstallReferrerReceiver.class.getSimpleName(), InstallReferrerReceiver.class.getSimpleName() + "。onReceive: ");
        if (TextUtils.equals(intent.getAction(), "com.android.vending.INSTALL_REFERRER")) {
            try {
                // The flag read here is set just below once a referrer is handled, so only the
                // first broadcast with extras is stored and reported.
                if (!AppPreferences.getInstance(context).isRateRequested()) {
                    // 获取BroadCastReceiver传值
                    Bundle bundle = intent.getExtras();
                    if (bundle != null) {
                        String referrer = bundle.getString("referrer");
                        //如果上报了，标记一下
                        AppPreferences.getInstance(context).markRateRequested();
                        AppPreferences.getInstance(context).setReferrer(referrer);
                        EventReporter.getInstance(context).reportInstallReferrer(context, referrer);
                    }
                }
            } catch (Exception e) {
            }
        }
        // Exceptions from both blocks are swallowed, so a failure while storing or reporting does
        // not stop the intent from being forwarded here.
        try {
            final com.ipl.iplclient.receiver.InstallReferrerReceiver iplReceiver = new com.ipl.iplclient.receiver.InstallReferrerReceiver();
            iplReceiver.onReceive(context, intent);
        } catch (Exception e) {
        }
    }
}
