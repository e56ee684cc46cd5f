/*
 * Shows the result dialog for a finished video or GIF and finishes itself when that dialog is
 * dismissed, so the activity exists only as its host. The static starters pass the file path and a
 * type code (0 for video, 1 for GIF) through the intent. While alive it listens on the local
 * broadcast manager for the YouTube-share action. The flag set by that receiver is checked on the
 * next onResume, so the subscribe prompt appears once after the user returns from sharing. The
 * receiver registered in onCreate is unregistered in onDestroy.
 */
package com.dorvito.screen.recorder.main.scene.result;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.dorvito.capturefree.recorder.base.activity.BaseActivity;
import com.dorvito.screen.recorder.main.scene.subscribe.SubscribeGuide;

public class RecordResultActivity extends BaseActivity {
    /**
     * Set by shareReceiver and cleared in onResume right after prompting, so one share yields at
     * most one subscribe prompt.
     */
    private boolean sharedToYoutube = false;

    public static void startVideoResult(Context context, String path) {
        startResult(context, path, 0);
    }

    public static void startGifResult(Context context, String path) {
        startResult(context, path, 1);
    }

    /**
     * The type must be 0 or 1, because RecordResultDialog throws IllegalArgumentException for any
     * other value; NEW_TASK lets callers start it from a non-activity context.
     */
    private static void startResult(Context context, String path, int type) {
        Intent intent = new Intent(context, RecordResultActivity.class);
        intent.putExtra("path", path);
        intent.putExtra("type", type);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        if (intent == null) {
            finish();
            return;
        }
        String path = intent.getStringExtra("path");
        // Leaving early matters here: the dialog constructor throws on an empty path, so this
        // check keeps onCreate from crashing.
        if (TextUtils.isEmpty(path)) {
            finish();
            return;
        }

        int recordType = intent.getIntExtra("type", 0);
        RecordResultDialog dialog = new RecordResultDialog(this, path, recordType);
        // Every button that closes the dialog ends here, so the host activity never stays on
        // screen without its dialog.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                RecordResultActivity.this.finish();
            }
        });
        dialog.show();
        // Registers shareReceiver for the YouTube-share action; onDestroy removes it through
        // resetView.
        applyStoredLocale();
    }

    @Override
    public String getActivityAlias() {
        return "RecordResultActivity";
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Sharing happens in another app, so this runs when the user comes back, after the
        // receiver has already set the flag.
        if (sharedToYoutube) {
            SubscribeGuide.promptSubscribe(this);
            sharedToYoutube = false;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        resetView();
    }

    private void applyStoredLocale() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("action_share_video_to_ytb");
        LocalBroadcastManager.getInstance(this).registerReceiver(shareReceiver, filter);
    }

    private BroadcastReceiver shareReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (TextUtils.equals(intent.getAction(), "action_share_video_to_ytb")) {
                sharedToYoutube = true;
            }
        }
    };

    private void resetView() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(shareReceiver);
    }
}
