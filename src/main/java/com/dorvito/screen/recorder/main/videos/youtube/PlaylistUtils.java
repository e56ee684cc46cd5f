package com.dorvito.screen.recorder.main.videos.youtube;

import android.util.LongSparseArray;

import com.dorvito.screen.recorder.main.videos.feed.VideoFeed;

import java.util.ArrayList;

/**
 * Static in-memory cache of feed lists, keyed by the token that savePlaylist returns. Entries stay
 * until they are removed or cleared.
 */
public class PlaylistUtils {

    private static final LongSparseArray<ArrayList<VideoFeed>> cache = new LongSparseArray<>();

    public static ArrayList<VideoFeed> getPlaylist(long token) {
        return cache.get(token);
    }

    public static long savePlaylist(ArrayList<VideoFeed> feeds) {
        long cacheToken = System.currentTimeMillis();
        cache.put(cacheToken, feeds);
        return cacheToken;
    }

    public static void markUsed(long token) {
        cache.remove(token);
    }

    public static void release() {
        cache.clear();
    }

}
