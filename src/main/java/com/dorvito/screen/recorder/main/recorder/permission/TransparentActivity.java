/*
 * Runs a caller's action once it starts, swallows key presses, and can quit itself after a delay.
 * startWithDelay stores the action in a static field and passes the delay as the "kill_time"
 * extra. onStart schedules the quit and posts the action; onStop clears the action.
 */
package com.dorvito.screen.recorder.main.recorder.permission;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;

import com.dorvito.screen.recorder.QuitReceiverActivity;
import com.dorvito.screen.recorder.utils.ThreadUtils;

/**
 * 透明Actiivty.
 */
public class TransparentActivity extends QuitReceiverActivity {

    @Override
    protected String applyStoredLocale() {
        // Returns the same "transparent" tag that the delayed sendQuitInclude call passes.
        return "transparent";
    }

    @Override
    public String getActivityAlias() {
        return "\u900f\u660e Activity";
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Swallow every key event.
        return true;
    }

    /**
     * Because onStop clears it, later starts post nothing unless startWithDelay sets it again.
     */
    private static Runnable pendingAction;

    @Override
    protected void onStart() {
        super.onStart();
        Intent intent = getIntent();
        if (intent != null) {
            int killTime = intent.getIntExtra("kill_time", 0);
            // A missing or zero kill_time schedules no quit.
            if (killTime > 0) {
                ThreadUtils.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        QuitReceiverActivity.sendQuitInclude(TransparentActivity.this, "transparent");
                    }
                }, killTime);
            }
        }
        if (pendingAction != null) {
            ThreadUtils.post(pendingAction);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        pendingAction = null;
    }

    public static void startWithDelay(Context context, Runnable runnable, int killTime) {
        pendingAction = runnable;
        Intent intent = new Intent(context, TransparentActivity.class);
        intent.putExtra("kill_time", killTime);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            // With FLAG_UPDATE_CURRENT and request code 2, an existing matching PendingIntent gets
            // the new extras, so the newest kill_time is used.
            PendingIntent pendingIntent = PendingIntent.getActivity(context, 2, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            pendingIntent.send();
        } catch (PendingIntent.CanceledException e) {
            e.printStackTrace();
        }
    }

}
