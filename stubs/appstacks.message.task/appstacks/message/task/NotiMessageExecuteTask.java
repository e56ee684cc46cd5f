/* Stand-in for the app-message SDK's tasks (not served by any registry). */
package appstacks.message.task;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import io.reactivex.android.messaging.MessagePayload;
import io.reactivex.android.messaging.MessageTask;

/**
 * Stand-in for the app-message SDK's notification task (not served by any registry): a message
 * of its type is shown as a notification with the message's category and action.
 */
public class NotiMessageExecuteTask extends MessageTask {
    private static final String CHANNEL_ID = "app_messages";

    @Override
    public boolean execute(Context context, MessagePayload payload) {
        MessagePayload.CipherPayload content = payload.getCipherPayload();
        if (content == null) {
            return false;
        }
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= 26) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "Messages", NotificationManager.IMPORTANCE_DEFAULT));
        }
        manager.notify(CHANNEL_ID.hashCode(), new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(context.getApplicationInfo().icon)
                .setContentTitle(content.getCategory())
                .setContentText(content.getAction())
                .setAutoCancel(true)
                .build());
        return true;
    }
}
