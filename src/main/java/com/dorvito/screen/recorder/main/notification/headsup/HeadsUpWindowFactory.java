/*
 * Shows the notification guide as a rounded heads-up window at the top of the screen. Clicking
 * anywhere on the window closes it through ActionWindowRegistry, using the same id it was
 * registered under.
 */
package com.dorvito.screen.recorder.main.notification.headsup;

import android.content.Context;
import android.view.Gravity;

import com.dorvito.capturefree.recorder.R;

/**
 * The guide shown once after the intro: a heads-up pointing at the record notification; a click
 * closes it.
 */
public class HeadsUpWindowFactory {
    /**
     * Serves as both the window's registry id and the id its click listener closes, so the two
     * must stay the same value.
     */
    public static final int NOTIFICATION_GUIDE_ID = 204;

    public static void show(Context context) {
        // The application context is used so the floating window does not hold on to the caller's
        // activity.
        Context appContext = context.getApplicationContext();
        new HeadsUpWindow.Builder()
                .setIconRes(NOTIFICATION_GUIDE_ID)
                .setTitle(R.string.durec_recorder_noti_ready)
                .setContent(R.string.durec_recorder_noti_ready_sub)
                .setShowCorner(true)
                .setClickListener(v -> ActionWindowRegistry.getInstance().dismiss(NOTIFICATION_GUIDE_ID))
                .build(appContext)
                .showAtGravity(Gravity.TOP);
    }
}
