/*
 * Keeps one shared MediaProjection for screen capture and asks the user for consent when none
 * exists. requestPermission first rebuilds the projection from any stored result and hands it
 * straight to the callback if one exists. Otherwise it queues the callback, registers a local
 * receiver once, and launches DuRecordPermissionPromptActivity through a PendingIntent. When the
 * SCREEN_RECORD_PERMISSION broadcast arrives, handleResult stores the result, rebuilds the
 * projection and gives the same holder to every queued callback. This happens even when consent
 * failed, so callbacks must check the projection for null.
 */
package com.dorvito.screen.recorder.main.recorder.permission;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import com.dorvito.screen.recorder.utils.Logger;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ScreenRecordPermission {
    /**
     * Set when a prompt is launched and cleared once a result broadcast is handled.
     */
    private static boolean requesting = false;
    private static boolean receiverRegistered = false;
    /**
     * The last accepted consent: resultCode stays 0 until an OK result arrives, and
     * refreshProjection builds a projection only when it equals -1, which is Activity.RESULT_OK.
     */
    private static int resultCode;
    private static Intent resultData;
    /**
     * The LANGUAGE_CHANGED action is also registered, but here it only logs a warning.
     */
    private static BroadcastReceiver resultReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.dorvito.screen.recorder.SCREEN_RECORD_PERMISSION".equals(action)) {
                handleResult(context, intent);
                setRequesting(false);
            } else {
                Logger.warn("DuRecordPermissionManager", "no such action :" + action);
            }
        }
    };

    public interface ProjectionCallback {
        void onProjectionReady(ProjectionHolder projectionHolder);
    }

    public static class ProjectionHolder {
        public MediaProjection projection;
    }

    /**
     * One holder is shared with every caller, and its projection field is replaced in place, so
     * holders handed out earlier see later changes.
     */
    private static final ProjectionHolder projectionHolder = new ProjectionHolder();
    private static final List<ProjectionCallback> callbacks = new ArrayList<ProjectionCallback>();

    static boolean setRequesting(boolean requesting) {
        ScreenRecordPermission.requesting = requesting;
        return requesting;
    }

    public static void requestPermission(Context context, ProjectionCallback callback) {
        if (context == null) {
            throw new IllegalArgumentException("the Context is null");
        }
        ProjectionHolder projectionHolder = refreshProjection(context);

        // A null callback always goes down the prompt path, even when a projection already exists.
        if (callback != null && hasProjection()) {
            callback.onProjectionReady(projectionHolder);
        } else {
            synchronized (callbacks) {
                if (callback != null)
                    callbacks.add(callback);
            }

            requesting = true;

            registerReceiver(context);

            Intent activityIntent = new Intent(context, DuRecordPermissionPromptActivity.class);
            activityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            try {
                // The fixed request code 23 with FLAG_UPDATE_CURRENT reuses one PendingIntent slot
                // for every request. A cancelled intent is only printed, and the queued callbacks
                // then wait for a later result.
                PendingIntent intent = PendingIntent.getActivity(context, 23,
                        activityIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                intent.send();
            } catch (PendingIntent.CanceledException e) {
                e.printStackTrace();
            }
        }
    }

    public static void stopProjection() {
        if (projectionHolder.projection != null) {
            projectionHolder.projection.stop();
            projectionHolder.projection = null;
        }
    }

    public static boolean hasProjection() {
        return projectionHolder.projection != null;
    }

    /**
     * Builds a new projection from the stored result on each call, even if one exists, and stops
     * the previous one when it differs. With no OK result, the field becomes null. Any exception
     * is swallowed and the holder is returned as it stands.
     */
    public static ProjectionHolder refreshProjection(Context context) {
        try {
            MediaProjectionManager mpmgr = (MediaProjectionManager) context
                    .getSystemService(Context.MEDIA_PROJECTION_SERVICE);

            MediaProjection projection = null;
            if (resultCode == -1) {
                projection = mpmgr.getMediaProjection(resultCode, resultData);
            }
            MediaProjection previous = projectionHolder.projection;
            projectionHolder.projection = projection;
            if (previous != null && previous != projection) {
                previous.stop();
            }
        } catch (Exception e) {
        }
        return projectionHolder;
    }

    /**
     * The synchronized flag registers the receiver only once per process, and the code shown never
     * unregisters it.
     */
    private synchronized static void registerReceiver(Context context) {
        if (!receiverRegistered) {
            receiverRegistered = true;

            IntentFilter filter = new IntentFilter();
            filter.addAction("com.dorvito.screen.recorder.LANGUAGE_CHANGED");
            filter.addAction("com.dorvito.screen.recorder.SCREEN_RECORD_PERMISSION");

            LocalBroadcastManager.getInstance(context)
                    .registerReceiver(resultReceiver, filter);
        }
    }

    private static void handleResult(Context context, Intent intent) {
        Bundle bundle = intent.getExtras();
        if (bundle != null) {
            // Expects the extras result_code and data, the consent Intent; a non-OK code or
            // missing data leaves the earlier result in place.
            int code = bundle.getInt("result_code");
            Intent resultData = bundle.getParcelable("data");
            if (code == Activity.RESULT_OK && resultData != null) {
                synchronized (projectionHolder) {
                    resultCode = code;
                    ScreenRecordPermission.resultData = resultData;
                }
                ScreenRecordPermission.refreshProjection(context);
            } else {
                Logger.error("DuRecordPermissionManager", "resultCode is not ok or resultData is null");
            }
        } else {
            Logger.error("DuRecordPermissionManager", "bundle is null");
        }
        List<ProjectionCallback> pending;
        // Copies and clears the list under the lock, then calls back outside it. A callback that
        // requests again is therefore queued for the next result, not this one.
        synchronized (callbacks) {
            pending = new ArrayList<ProjectionCallback>(callbacks);
            callbacks.clear();
        }
        Iterator<ProjectionCallback> it = pending.iterator();
        while (it.hasNext()) {
            ProjectionCallback callback = it.next();
            callback.onProjectionReady(projectionHolder);
        }
    }
}
