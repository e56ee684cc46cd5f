/*
 * Starts support-library loaders that query media and pass the results to a caller's callback as
 * buckets. Each entry point first checks the storage permission and answers null at once when it
 * is missing. Otherwise it registers MediaCursorCallbacks under a fixed loader id. The loader
 * manager then gets a loader from LoaderFactory, chosen by that id, and passes the finished cursor
 * back so the loader can turn it into buckets.
 */
package com.dorvito.screen.recorder.main.picture.picker.util;

import android.Manifest;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;

import com.dorvito.capturefree.recorder.base.andpermission.AndPermission;
import com.dorvito.screen.recorder.main.picture.picker.loader.LoaderFactory;
import com.dorvito.screen.recorder.main.picture.picker.loader.MediaLoaderDelegate;
import com.dorvito.screen.recorder.main.picture.picker.model.Bucket;
import com.dorvito.screen.recorder.main.picture.picker.model.MediaItem;

import java.lang.ref.WeakReference;
import java.util.List;

public class MediaLoader {

    /**
     * Implementations must accept null, which signals a missing permission rather than an empty
     * result.
     */
    public interface MediaLoadCallback<R extends MediaItem> {
        void onMediaLoaded(List<Bucket<R>> buckets);
    }

    /**
     * If a loader with this id already exists for the activity, initLoader reuses it rather than
     * creating a new one.
     */
    private static void loadWithPermission(FragmentActivity activity,
                                           int loaderId,
                                           Bundle args,
                                           MediaLoadCallback callback) {
        if (!AndPermission.checkPermissions(activity.getApplicationContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            callback.onMediaLoaded(null);
            return;
        }
        activity.getSupportLoaderManager()
                .initLoader(loaderId, args, new MediaCursorCallbacks(activity, callback));
    }

    /**
     * Uses loader id 0, and passes multiType as the "SHOW_GIF" argument that LoaderFactory
     * receives.
     */
    public static void loadImages(FragmentActivity activity,
                                  boolean multiType,
                                  MediaLoadCallback callback) {
        Bundle args = new Bundle();
        args.putBoolean("SHOW_GIF", multiType);
        MediaLoader.loadWithPermission(activity,
                0, args, callback);
    }

    /**
     * Repeats the permission check inline and uses loader id 2 with no arguments. loadAudio does
     * the same with id 4.
     */
    public static void loadAllMedia(FragmentActivity activity,
                                    MediaLoadCallback callback) {
        if (!AndPermission.checkPermissions(activity.getApplicationContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            callback.onMediaLoaded(null);
            return;
        }
        activity.getSupportLoaderManager()
                .initLoader(2,
                        null, new MediaCursorCallbacks(activity, callback));
    }

    public static void loadAudio(FragmentActivity activity,
                                 MediaLoadCallback callback) {
        if (!AndPermission.checkPermissions(activity.getApplicationContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            callback.onMediaLoaded(null);
            return;
        }
        activity.getSupportLoaderManager()
                .initLoader(4,
                        null, new MediaCursorCallbacks(activity, callback));
    }

    static class MediaCursorCallbacks implements LoaderManager.LoaderCallbacks<Cursor> {

        /**
         * Held weakly so that a pending loader does not keep the activity alive. get() may return
         * null once the activity has been collected.
         */
        protected WeakReference<Context> contextRef;
        protected MediaLoadCallback callback;

        public MediaCursorCallbacks(Context context,
                                    MediaLoadCallback callback) {
            contextRef = new WeakReference<>(context);
            this.callback = callback;
        }

        @Override
        public Loader<Cursor> onCreateLoader(int id, Bundle args) {
            return LoaderFactory.create(contextRef.get(), id, args);
        }

        /**
         * Casts the loader to MediaLoaderDelegate, so every loader that LoaderFactory returns must
         * implement it. The delegate reads the cursor and calls the callback.
         */
        @Override
        public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
            ((MediaLoaderDelegate) loader).loadItems(cursor, callback);
        }

        /**
         * Nothing is released on reset, because these callbacks hold no cursor of their own.
         */
        @Override
        public void onLoaderReset(Loader<Cursor> loader) {

        }
    }
}
