/*
 * Video editor subclass with a static helper that opens it on a given video path, tagged with
 * where the request came from.
 */
package com.dorvito.screen.recorder.main.shortcut;

import android.content.Context;
import android.content.Intent;

import com.dorvito.screen.recorder.main.videos.edit.activities.VideoEditActivity;

public class VideoEdit2Activity extends VideoEditActivity {
    public static void startWithVideo(Context context, String path, String from) {
        Intent intent = new Intent(context, VideoEdit2Activity.class);
        intent.putExtra("extra_video_path", path);
        intent.putExtra("from", from);
        // NEW_TASK lets non-activity contexts start it, and CLEAR_TOP removes activities above an
        // existing instance.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
