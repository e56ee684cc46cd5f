/*
 * Keeps one ongoing notification under a single id, built by whichever provider fits the current
 * state: the record provider normally, or the live provider while AppConfig.liveActive is set.
 * Every build first asks currentProvider(), which swaps the provider when the live flag no longer
 * matches its type, so posting, foreground-service startup and button handling all go through the
 * same provider. Providers call back through ProviderCallback: onChanged reposts on the UI thread,
 * and onDismissed replaces the provider. The shared flag shown records whether the notification is
 * posted, so live-state and configuration changes only repost a notification that is already
 * visible.
 */
package com.dorvito.screen.recorder.main.notification;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.util.Pair;

import com.dorvito.screen.recorder.main.live.common.LiveStateHolder;
import com.dorvito.screen.recorder.main.misc.AppConfig;
import com.dorvito.screen.recorder.utils.Logger;
import com.dorvito.screen.recorder.utils.ThreadUtils;

/**
 * The app's one ongoing notification, which the foreground services also carry: the record
 * notification, or the live notification while a live stream runs. It creates the provider for
 * the current state, posts what the provider builds, hands the buttons' actions to it, and
 * rebuilds or replaces it when the provider asks.
 */
public class GlobalNotificationManager implements NotificationProvider.ProviderCallback {
    /**
     * Both providers post under this one id, so notify() replaces whatever was shown. The
     * foreground services start with the same id, which means a refresh also updates the
     * notification they carry.
     */
    public static final int NOTIFICATION_ID = 20190;

    /**
     * Built on the application context, so the singleton never holds on to the activity or service
     * that first asked for it.
     */
    private static GlobalNotificationManager instance;
    /**
     * Volatile because the live-state observer and the static onConfigurationChanged read it
     * without taking the instance lock.
     */
    private static volatile boolean shown;

    private final Context context;
    private final NotificationManager notificationManager;
    private NotificationProvider provider;

    public static synchronized GlobalNotificationManager getInstance(Context context) {
        if (instance == null) {
            instance = new GlobalNotificationManager(context.getApplicationContext());
        }
        return instance;
    }

    private GlobalNotificationManager(Context context) {
        this.context = context;
        notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // A live starting or ending swaps the shown notification (record <-> live).
        ThreadUtils.runOnUiThread(() -> LiveStateHolder.addObserver(state -> {
            if (shown) {
                refreshNotification();
            }
        }));
    }

    public static boolean isShown() {
        return shown;
    }

    /** The provider for the current state, made anew when a live starts or ends. */
    private synchronized NotificationProvider currentProvider() {
        boolean live = AppConfig.liveActive;
        // A rebuild is needed when there is no provider, or when the live flag disagrees with the
        // provider's type. For example, with liveActive true and a RecordNotificationController
        // held, a LiveNotificationController replaces it.
        if (provider == null || live != (provider instanceof LiveNotificationController)) {
            // The new provider starts watching before the old one stops, so the recorder always
            // has a listener.
            NotificationProvider old = provider;
            provider = live ? new LiveNotificationController(context) : new RecordNotificationController(context);
            // The callback is set before the provider is returned and built, so every provider can
            // report changes from its first build onward.
            provider.setCallback(this);
            if (old != null) {
                old.onDismissed();
            }
        }
        return provider;
    }

    private synchronized Notification build() {
        NotificationProvider current = currentProvider();
        // From API 26 a notification needs its channel to exist before it is posted, so the
        // channel is created on every build.
        if (Build.VERSION.SDK_INT >= 26) {
            notificationManager.createNotificationChannel(current.createChannel());
        }
        return current.buildNotification();
    }

    /** Posts the notification for the current state; a state without one keeps the last. */
    public synchronized void refreshNotification() {
        Notification notification = build();
        // A null build leaves the last posted notification in place and leaves shown unchanged.
        if (notification == null) {
            Logger.log("GlobalNotification", "no notification for the current state");
            return;
        }
        notificationManager.notify(NOTIFICATION_ID, notification);
        shown = true;
    }

    public void refresh() {
        refreshNotification();
    }

    /** The id and notification that DaemonService and DuJobService start in the foreground with. */
    public synchronized Pair<Integer, Notification> getForegroundNotification() {
        // Unlike refreshNotification, this does not post anything or set shown; the service that
        // receives the pair posts it. The result is null when the current state has no
        // notification.
        Notification notification = build();
        return notification == null ? null : new Pair<>(NOTIFICATION_ID, notification);
    }

    public void handleAction(Context context, String action, Bundle extras) {
        // The action goes to the provider for the current state. If destroy() ran before, this
        // creates a fresh provider first.
        currentProvider().handleEvent(context, action, extras);
    }

    /** Removes the notification (quit); the next refresh starts over. */
    public synchronized void destroy() {
        notificationManager.cancel(NOTIFICATION_ID);
        // Dropping the provider means the next build or action goes through currentProvider() and
        // starts with a new one.
        if (provider != null) {
            provider.onDismissed();
            provider = null;
        }
        shown = false;
    }

    /** A language or orientation change: the shown notification is rebuilt with new texts. */
    public static void onConfigurationChanged(Configuration config) {
        // Before the first getInstance() there is no instance, and nothing has been posted yet.
        if (shown && instance != null) {
            instance.refreshNotification();
        }
    }

    @Override
    public void onChanged() {
        // Providers may report from any thread, so the repost is moved to the UI thread.
        ThreadUtils.runOnUiThread(this::refreshNotification);
    }

    /** Posted, as the provider asks from inside the recorder's listener loop. */
    @Override
    public void onDismissed() {
        // Posting lets the provider's listener loop finish before the provider is swapped and told
        // to let go. The swap happens under the instance lock, but old.onDismissed() runs outside
        // it.
        ThreadUtils.post(() -> {
            NotificationProvider old;
            synchronized (GlobalNotificationManager.this) {
                old = provider;
                // A null provider means destroy() or an earlier dismissal already cleared it, so
                // there is nothing to replace.
                if (old == null) {
                    return;
                }
                provider = null;
                // Clearing the field first makes both branches build a fresh provider. If the
                // notification is visible it is also reposted; if not, the provider is only
                // created so that something keeps watching.
                if (shown) {
                    refreshNotification();
                } else {
                    currentProvider();
                }
            }
            if (old != null) {
                old.onDismissed();
            }
        });
    }
}
