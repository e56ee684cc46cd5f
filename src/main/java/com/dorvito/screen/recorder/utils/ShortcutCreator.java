/*
 * Builds a shortcut whose intent starts the named activity of this app in a new task, carrying the
 * optional extras, and passes it to ShortcutManagerCompat along with a broadcast callback. The
 * result is false when the launcher can't pin shortcuts, otherwise whatever requestPinShortcut
 * returns; true means only that the request was sent, not that the user placed the shortcut.
 */
package com.dorvito.screen.recorder.utils;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.pm.ShortcutInfoCompat;
import android.support.v4.content.pm.ShortcutManagerCompat;
import android.support.v4.graphics.drawable.IconCompat;

/**
 * Asks the launcher to pin a home-screen shortcut that opens an activity of this app; the
 * receiver class gets a broadcast once the shortcut is placed.
 */
public class ShortcutCreator {

    public static boolean create(Context context, String name, int iconRes, String activityClass,
                                 String receiverClass, Bundle extras) {
        if (!ShortcutManagerCompat.isRequestPinShortcutSupported(context)) {
            return false;
        }
        Intent launch = new Intent(Intent.ACTION_MAIN)
                .setComponent(new ComponentName(context, activityClass))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (extras != null) {
            launch.putExtras(extras);
        }
        // The activity class also serves as the shortcut id, so a second request for the same
        // activity reuses that id.
        ShortcutInfoCompat info = new ShortcutInfoCompat.Builder(context, activityClass)
                .setShortLabel(name)
                .setIcon(IconCompat.createWithResource(context, iconRes))
                .setIntent(launch)
                .build();
        Intent placed = new Intent().setComponent(new ComponentName(context, receiverClass));
        // Request code 0 with FLAG_UPDATE_CURRENT means all calls share one PendingIntent per
        // receiver class, and the newest intent's extras replace older ones.
        PendingIntent callback = PendingIntent.getBroadcast(context, 0, placed, PendingIntent.FLAG_UPDATE_CURRENT);
        return ShortcutManagerCompat.requestPinShortcut(context, info, callback.getIntentSender());
    }

    public static boolean create(Context context, String name, int iconRes, String activityClass, String receiverClass) {
        return create(context, name, iconRes, activityClass, receiverClass, null);
    }
}
