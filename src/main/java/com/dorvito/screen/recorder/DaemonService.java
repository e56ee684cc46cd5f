/*
 * Keeps the app in the foreground using the notification that GlobalNotificationManager supplies.
 * start() sends a "start_foreground" intent, and onStartCommand fetches an id and notification
 * pair and calls startForeground. stop() sends "stop_foreground", which removes the notification
 * and ends the service. On Android O and later, start() does nothing unless
 * GlobalNotificationManager.isShown() is true.
 */
package com.dorvito.screen.recorder;

import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.AndroidRuntimeException;
import android.util.Pair;

import com.dorvito.screen.recorder.main.notification.GlobalNotificationManager;
import com.dorvito.screen.recorder.utils.NotificationUtils;

public class DaemonService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (TextUtils.equals(action, "start_foreground")) {
                Pair<Integer, Notification> pair = GlobalNotificationManager.getInstance(getApplicationContext()).getForegroundNotification();
                // A null pair leaves the service started but not in the foreground.
                if (pair != null) {
                    // From N on, the call goes through startForegroundSafely, so an
                    // AndroidRuntimeException is passed to NotificationUtils instead of escaping.
                    // Older versions call startForeground directly.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        startForegroundSafely(pair.first, pair.second);
                    } else {
                        startForeground(pair.first, pair.second);
                    }
                }
            } else if (TextUtils.equals(action, "stop_foreground")){
                // Passing true also removes the foreground notification before the service stops
                // itself.
                stopForeground(true);
                stopSelf();
            }
        }
        // If the process is killed, the system restarts the service and redelivers the last
        // intent, so the pending start or stop action is replayed.
        return Service.START_REDELIVER_INTENT;
    }

    private void startForegroundSafely(int id, Notification notification) {
        try {
            startForeground(id, notification);
        } catch (AndroidRuntimeException e) {
            NotificationUtils.handleStartForegroundError(id, notification, e);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    public static void start(Context context) {
        // A service launched with startForegroundService must soon call startForeground, so the
        // launch is skipped when no global notification is shown.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (!GlobalNotificationManager.isShown()) {
                return;
            }
            Intent i = new Intent(context, DaemonService.class);
            i.setAction("start_foreground");
            context.startForegroundService(i);
        } else {
            Intent i = new Intent(context, DaemonService.class);
            i.setAction("start_foreground");
            context.startService(i);
        }
    }

    public static void stop(Context context) {
        // Stopping also uses startService, so the stop action reaches onStartCommand on every
        // version.
        Intent sIntent = new Intent("stop_foreground");
        sIntent.setClass(context, DaemonService.class);
        context.startService(sIntent);
    }

}
