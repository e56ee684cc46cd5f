/*
 * Entry point for the video-edit home-screen shortcut. On create it opens the media picker for a
 * single video and logs the click. The result passes the first selected item to VideoEdit2Activity
 * tagged "shortcut", and the activity finishes whatever the outcome. createShortcut installs the
 * shortcut on a background thread and shows a toast at once.
 */
package com.dorvito.screen.recorder.main.shortcut;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.dorvito.capturefree.recorder.R;
import com.dorvito.capturefree.recorder.base.activity.BaseActivity;
import com.dorvito.screen.recorder.ShortcutReceiver;
import com.dorvito.screen.recorder.main.picture.picker.MediaPicker;
import com.dorvito.screen.recorder.main.picture.picker.loader.VideoItem;
import com.dorvito.screen.recorder.report.Analytics;
import com.dorvito.screen.recorder.ui.ToastUtils;
import com.dorvito.screen.recorder.utils.ShortcutCreator;
import com.dorvito.screen.recorder.utils.ThreadUtils;

import java.util.ArrayList;

public class VideoEditShortcutActivity extends BaseActivity {
    /**
     * Matched in onActivityResult to recognise the picker's reply.
     */
    private static final int VIDEO_EDIT_RC = 123;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only one video (data type 0) can be picked, and picking none is allowed.
        MediaPicker.newBuilder().setDataType(0).setMultiSelect(false).setMaxCount(1).setMinCount(0)
                .setShowCamera(false).setToolbarTitle(getString(R.string.durec_select_video))
                .start(this, VIDEO_EDIT_RC);
        applyStoredLocale();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A cancelled or failed pick skips straight to finish.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case VIDEO_EDIT_RC:
                    if (data != null) {
                        ArrayList<VideoItem> medias = data.getParcelableArrayListExtra("SELECTED_MEDIAS");
                        if (medias != null && medias.size() > 0) {
                            // The item's getName value is passed as the video path extra.
                            VideoEdit2Activity.startWithVideo(this, medias.get(0).getName(), "shortcut");
                        }
                    }
                    break;
            }
        }

        // Finishes on every result, so this activity never stays on screen after the picker
        // returns.
        finish();
    }

    private void applyStoredLocale() {
        Analytics.logKeyValue("trim_details","editshortcut_click",null);
    }

    public static void createShortcut(Context c) {
        // Read on the calling thread and captured by the background runnable.
        final String shortcutName = c.getString(R.string.durec_video_edit_shortcut);
        ThreadUtils.execute(new Runnable() {
            @Override
            public void run() {
                ShortcutCreator.create(c.getApplicationContext(), shortcutName,
                        com.calrevel.R.drawable.AlertDialog_AppCompat_Light, VideoEditShortcutActivity.class.getName(),
                        ShortcutReceiver.class.getName());
            }
        });
        // Runs right after posting, so the toast can appear before the shortcut has been created.
        ToastUtils.showLong(c.getResources().getString(appstacks.message.R.string.Theme_AppCompat_Light_Dialog, shortcutName));
    }

    @Override
    public String getActivityAlias() {
        // Alias reported for this activity, distinct from the white-box screen's.
        return "编辑功能快捷方式";
    }
}
