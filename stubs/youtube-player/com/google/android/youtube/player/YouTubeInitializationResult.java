package com.google.android.youtube.player;

/**
 * Stand-in for the YouTube Android Player API: the outcome of YouTubePlayerView.initialize.
 */
public enum YouTubeInitializationResult {
    SUCCESS,
    SERVICE_MISSING
}
