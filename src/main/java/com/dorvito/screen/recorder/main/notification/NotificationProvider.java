/*
 * Base type for each kind of ongoing notification. GlobalNotificationManager creates a provider,
 * sets its callback, creates its channel, builds from it, sends it button actions, and finally
 * calls onDismissed when it replaces the provider or removes the notification.
 */
package com.dorvito.screen.recorder.main.notification;

import android.app.Notification;
import android.app.NotificationChannel;
import android.content.Context;
import android.os.Bundle;

/**
 * One kind of the app's ongoing notification (record or live): builds it, handles its buttons,
 * and tells GlobalNotificationManager when it must be rebuilt or replaced.
 */
public abstract class NotificationProvider {

    /**
     * GlobalNotificationManager implements this. It moves onChanged to the UI thread and posts
     * onDismissed, so a provider may call either one from inside its own listeners.
     */
    public interface ProviderCallback {
        /** The notification's content changed: rebuild it from this provider. */
        void onChanged();

        /** This provider is done: replace it by a fresh one. */
        void onDismissed();
    }

    /** The notification for the current state, or null when the state has none. */
    public abstract Notification buildNotification();

    /** The channel the notification is posted in (API 26 and above). */
    public abstract NotificationChannel createChannel();

    /**
     * Called once, right after construction and before the first build, with the manager as the
     * callback.
     */
    public abstract void setCallback(ProviderCallback callback);

    /** A button of the notification was pressed (the action reaches DuReceiver first). */
    public abstract void handleEvent(Context context, String action, Bundle extras);

    /** The provider was replaced or the notification removed: let go of what it watches. */
    public abstract void onDismissed();
}
