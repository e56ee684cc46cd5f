/*
 * Counts finished recordings in AppPreferences and, on the third finish, opens SceneShareActivity
 * one second later using the given context. The stored count stops growing at 3, so the prompt
 * appears at most once.
 */
package com.dorvito.screen.recorder.main.scene.share;

import android.content.Context;
import android.content.Intent;

import com.dorvito.screen.recorder.prefs.AppPreferences;
import com.dorvito.screen.recorder.utils.Logger;
import com.dorvito.screen.recorder.utils.ThreadUtils;

public class SceneShareManager {

    public static void onRecordingFinished(final Context context) {
        int showTime = AppPreferences.getInstance(context).getSessionShowTimes();
        Logger.log("SceneShareManager", "当前已经录屏次数:" + showTime);
        // A stored 2 means two earlier finishes, so this is the third. The count becomes 3 below
        // and never matches again.
        if (showTime == 2) {
            Logger.log("SceneShareManager", "第三次录屏结束，展示分享应用引导");
            ThreadUtils.postDelayed(new Runnable() {
                @Override
                public void run() {
                    startShareActivity(context);
                }
            }, 1000);
        }
        if (showTime < 3) {
            AppPreferences.getInstance(context).setSessionShowTimes(showTime + 1);
        }
    }

    private static void startShareActivity(Context context) {
        Intent intent = new Intent(context, SceneShareActivity.class);
        intent.putExtra("form", "dialog");
        // NEW_TASK lets the start work from a context that is not an activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

}
