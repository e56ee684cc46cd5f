package com.google.android.youtube.player;

import android.app.Activity;

/**
 * Stand-in for the YouTube Android Player API (served by no registry; the real player runs in the
 * YouTube app's service). The activity that hosts a YouTubePlayerView.
 */
public class YouTubeBaseActivity extends Activity {
}
