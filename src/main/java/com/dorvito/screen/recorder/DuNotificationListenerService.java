/*
 * Acts as a notification listener whose only active role is to fire a static callback when the
 * system creates the service, which happens once the user has granted notification access.
 * ListenerHelper checks whether access is granted by reading the secure setting that lists enabled
 * listeners. It can also open the system page where access is granted and reports an exception
 * when that page cannot be opened. Posted and removed notifications are ignored.
 */
package com.dorvito.screen.recorder;

import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.provider.Settings;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.text.TextUtils;

import com.dorvito.screen.recorder.report.Analytics;
import com.dorvito.screen.recorder.utils.DeviceRomUtils;

import java.util.List;

public class DuNotificationListenerService extends NotificationListenerService {
    /**
     * Static, so a callback set before the service exists is seen by whichever instance the system
     * creates. It stays set until replaced with another value or null.
     */
    private static ListenerCallback listener;

    @Override
    public void onCreate() {
        super.onCreate();
        // Only a callback registered before creation is told. One set later gets no onReady until
        // the service is created again.
        if (listener != null) {
            listener.onReady();
        }
    }

    public interface ListenerCallback{
        void onReady();
    }

    public static void setListener(ListenerCallback listener) {
        DuNotificationListenerService.listener = listener;
    }

    public static class ListenerHelper{
        /**
         * Splits the colon-separated list of flattened component names and matches on package
         * only, so any listener component of this app counts as enabled. For example,
         * "a.b/.X:my.pkg/.Y" returns true when the app's package is "my.pkg". A null or empty
         * setting returns false, and entries that do not parse are skipped.
         */
        public static boolean isListenerEnabled(Context context) {
            String pkgName = context.getPackageName();
            final String flat = Settings.Secure.getString(context.getContentResolver(),
                    "enabled_notification_listeners");
            if (!TextUtils.isEmpty(flat)) {
                final String[] names = flat.split(":");
                for (int i = 0; i < names.length; i++) {
                    final ComponentName cn = ComponentName.unflattenFromString(names[i]);
                    if (cn != null) {
                        if (TextUtils.equals(pkgName, cn.getPackageName())) {
                            return true;
                        }
                    }
                }
            }
            return false;
        }

        /**
         * The settings page opens only when an activity can handle it and access is not yet
         * granted. If no activity resolves, an exception report with a null throwable is sent
         * instead.
         */
        public static void openListenerSettings(final Context context) {
            if (hasSettingsActivity(context)) {
                if (!isListenerEnabled(context)) {
                    try {
                        DeviceRomUtils.openNotificationListenerSettings(context);
                    } catch (ActivityNotFoundException | SecurityException e) {
                        Analytics.reportException("读取通知授权页面无法打开", e);
                    } catch (Exception e) {
                        Analytics.reportException("读取通知授权页面无法打开", e);
                    }
                }
            } else {
                Analytics.reportException("读取通知授权页面无法打开", (Throwable) null);
            }
        }

        public static boolean hasSettingsActivity(Context context) {
            final Intent intent = new Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS);
            // MATCH_DEFAULT_ONLY limits the query to activities that accept CATEGORY_DEFAULT,
            // which startActivity relies on when resolving implicit intents.
            List<ResolveInfo> resolveInfos = context.getApplicationContext().getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
            return resolveInfos.size() > 0;
        }
    }

    @Override
    public void onNotificationPosted(StatusBarNotification sbn) {

    }

    @Override
    public void onNotificationRemoved(StatusBarNotification sbn) {

    }
}
