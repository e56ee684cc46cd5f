/*
 * Builds the player screen in code: a black FrameLayout holding a DuVideoView centered at full
 * width, with the platform MediaController anchored to it. The path and source extras from the
 * launching intent set the video and an analytics event. The position is saved in onPause() and
 * restored in onResume(), so returning to the screen continues where it left off. onDestroy()
 * frees the player.
 */
package com.dorvito.screen.recorder.main.player;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.MediaController;

import com.dorvito.screen.recorder.report.Analytics;

/**
 * Plays a recording (or an online video) full screen, with the platform's play/pause and seek bar.
 */
public class PlayerActivity extends Activity {
    private static final String EXTRA_PATH = "path";
    private static final String EXTRA_SOURCE = "source";

    private DuVideoView videoView;
    private int position;

    public static void launch(Context context, String path, String source) {
        Intent intent = new Intent(context, PlayerActivity.class)
                .putExtra(EXTRA_PATH, path)
                .putExtra(EXTRA_SOURCE, source);
        // A context that is not an Activity, such as an application or service context, has no
        // task to start into, so FLAG_ACTIVITY_NEW_TASK is added.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    public static void playLocalVideo(Context context, String path, String source) {
        launch(context, path, source);
    }

    public static void playOnlineVideo(Context context, String url) {
        launch(context, url, "online");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(Color.BLACK);
        videoView = new DuVideoView(this);
        root.addView(videoView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        setContentView(root);

        MediaController controller = new MediaController(this);
        controller.setAnchorView(videoView);
        videoView.setMediaController(controller);
        // show(0) keeps the controller up with no timeout once the video ends, so play can be
        // pressed again.
        videoView.setOnCompletionListener(mp -> controller.show(0));
        videoView.setVideoPath(getIntent().getStringExtra(EXTRA_PATH));
        Analytics.logKeyValue("player", "play", getIntent().getStringExtra(EXTRA_SOURCE));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // position is 0 on the first resume, so playback begins at the start.
        videoView.seekTo(position);
        videoView.start();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Read before pause() so the saved position is the one shown when the screen was left.
        position = videoView.getCurrentPosition();
        videoView.pause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        videoView.release();
    }
}
