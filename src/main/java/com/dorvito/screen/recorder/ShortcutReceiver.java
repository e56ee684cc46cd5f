/*
 * Broadcast receiver whose only action for each broadcast is a debug log line under the tag "scr".
 */
package com.dorvito.screen.recorder;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.dorvito.screen.recorder.utils.Logger;

public class ShortcutReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Logger.debug("scr", "ShortcutReceiver onReceive");
    }
}
