/* Stand-in for the YouTube Android Player API (not served by any registry): only what the app calls. */
package com.google.android.youtube.player;

import android.app.Activity;

/** The activity that hosts a YouTubePlayerView (the real player runs in the YouTube app's service). */
public class YouTubeBaseActivity extends Activity {
}
