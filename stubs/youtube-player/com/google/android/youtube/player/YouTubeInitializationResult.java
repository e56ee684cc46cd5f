/* Stand-in for the YouTube Android Player API (not served by any registry): only what the app calls. */
package com.google.android.youtube.player;

/** The outcome of YouTubePlayerView.initialize. */
public enum YouTubeInitializationResult {
    /**
     * Only SUCCESS exists here; the real enum also lists failures such as SERVICE_MISSING.
     */
    SUCCESS
}
