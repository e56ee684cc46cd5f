/*
 * Relays AppUpdateManager results to HomeActivity: when an update is reported, or the dialog
 * closes with one available, it calls updateAdState, which refreshes the global notification.
 */
package com.dorvito.screen.recorder.main;

import com.dorvito.screen.recorder.main.update.AppUpdateManager;

class HomeUpdateListener implements AppUpdateManager.UpdateListener {
    final HomeActivity activity;

    HomeUpdateListener(HomeActivity weakReference) {
        this.activity = weakReference;
    }

    @Override
    public void onUpdate(boolean updated) {
        if (updated) {
            this.activity.updateAdState();
        }
    }

    @Override
    public void onDismissed(boolean hasUpdate) {
        if (hasUpdate) {
            this.activity.updateAdState();
        }
    }
}
