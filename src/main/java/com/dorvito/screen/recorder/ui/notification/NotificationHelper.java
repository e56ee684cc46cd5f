/*
 * Posts and cancels notifications through NotificationManager by tag and id, keeping
 * NotificationIds in step when cancelling. show returns false for a null item, a null notification
 * or any exception thrown during posting.
 */
package com.dorvito.screen.recorder.ui.notification;

import android.app.NotificationManager;
import android.content.Context;

import com.dorvito.screen.recorder.report.Analytics;
import com.dorvito.screen.recorder.utils.Logger;

import java.util.List;

public class NotificationHelper {

    public static boolean show(Context context, TaggedNotification item) {
        if (item != null) {
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            Logger.log("DuNotificationManager", "tag:" + item.tag + ",id:" + item.id);
            if (item.notification != null) {
                try {
                    notificationManager.notify(item.tag, item.id, item.notification);
                    // The listener and the analytics session run only after notify succeeds. An
                    // exception from either still makes show return false, although the
                    // notification was already posted.
                    if (item.listener != null) item.listener.onShown();
                    Analytics.startSession();
                } catch (Exception e) {
                    return false;
                }
                return true;
            }
        }
        return false;
    }

    public static void cancelByType(Context context, String tag) {
        // Only tags whose ids were handed out by NotificationIds.nextId have an entry; any other
        // tag returns here without cancelling anything.
        List<Integer> ids = NotificationIds.getIds(tag);
        if(ids == null || ids.isEmpty()) return;
        Logger.log("DuNotificationManager", "clear notification by type:" + tag);
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        for(Integer id : ids){
            nm.cancel(tag, id);
        }
        // Forgets every id of the tag once all of them have been cancelled.
        NotificationIds.clearTag(tag);
    }

    public static void cancelById(Context context, String tag, int id) {
        Logger.log("DuNotificationManager", "clear notification by id:tag=" + tag + ",id=" + id);
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        nm.cancel(tag, id);
        // The id is boxed to Integer, so the list entry is removed by value, not by index.
        NotificationIds.removeId(tag,id);
    }

}
