/*
 * Takes one screenshot through a MediaProjection, saves it as a JPEG and records which app was on
 * top. takeScreenshot checks storage, notifies listeners of the start, asks ScreenRecordPermission
 * for a projection, and then captures. captureScreen plays the screenshot animation and hands the
 * bitmap to a background save, whose result comes back on the main thread. A saved path leads to
 * attaching app info and posting a notification on a background thread. Listeners get
 * onScreenshotEnd when storage is unavailable, when the capture returns null, and when the save
 * finishes, whether or not it succeeds.
 */
package com.dorvito.screen.recorder.main.recorder.floatingwindow.screenshot;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.projection.MediaProjection;
import android.text.TextUtils;

import com.dorvito.capturefree.recorder.R;
import com.dorvito.capturefree.recorder.base.storage.RecordingPaths;
import com.dorvito.screen.recorder.DuRecorderApplication;
import com.dorvito.screen.recorder.prefs.AppPreferences;
import com.dorvito.screen.recorder.config.attach.AttachTracker;
import com.dorvito.screen.recorder.main.brush.BrushManager;
import com.dorvito.screen.recorder.main.misc.RecordingUtils;
import com.dorvito.screen.recorder.main.recorder.permission.ScreenRecordPermission;
import com.dorvito.screen.recorder.media.ScreenCapturer;
import com.dorvito.screen.recorder.report.Analytics;
import com.dorvito.screen.recorder.ui.ToastUtils;
import com.dorvito.screen.recorder.ui.notification.NotificationFactory;
import com.dorvito.screen.recorder.ui.notification.NotificationHelper;
import com.dorvito.screen.recorder.utils.BitmapUtils;
import com.dorvito.screen.recorder.utils.PackageUtils;
import com.dorvito.screen.recorder.utils.ThreadUtils;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ScreenshotManager {
    private static ScreenshotManager instance;

    private Context context;
    /**
     * Created on the first takeScreenshot call and reused after that.
     */
    private ScreenCapturer screenCapturer;

    /**
     * Guarded by its own lock. Because it is a HashSet, adding the same listener twice leaves a
     * single entry.
     */
    private final Set<ScreenshotListener> listeners = new HashSet<>();

    /**
     * The label sent with the success analytics event. It keeps the last value set until it is
     * changed.
     */
    private String source;

    public interface SavePathCallback {
        /**
         * @param path null indicates save failed
         */
        void onSaved(String path);
    }

    public interface ScreenshotListener {
        void onScreenshotStart(Context context);

        void onScreenshotEnd(Context context);
    }

    public static ScreenshotManager getInstance(Context context) {
        if (instance == null) {
            synchronized (ScreenshotManager.class) {
                if (instance == null) {
                    instance = new ScreenshotManager(context);
                }
            }
        }
        return instance;
    }

    private ScreenshotManager(Context context) {
        this.context = context.getApplicationContext();
    }

    public void addListener(ScreenshotListener listener) {
        synchronized (listeners) {
            listeners.add(listener);
        }
    }

    public void removeListener(ScreenshotListener listener) {
        synchronized (listeners) {
            listeners.remove(listener);
        }
    }

    public void setSource(String source) {
        this.source = source;
    }

    /**
     * Returns 5 when the screenshot directory is unavailable, and 0 once the permission request
     * has been made; 0 does not mean the shot was saved. The lock covers only this setup, because
     * the capture and save finish later.
     */
    public synchronized int takeScreenshot() {
        if (screenCapturer == null) {
            screenCapturer = new ScreenCapturer(context);
        }

        if (!isStorageReady()) {
            ToastUtils.showLong(R.string.durec_picture_save_fail);
            // On this path an end is sent without a matching start.
            notifyEnd(context);
            // storage unavailable
            return 5;
        }

        notifyStart(context);

        // When no projection exists yet, the brush's active mode is hidden while permission is
        // requested, then resumed in the callback before capturing. With an existing projection,
        // the brush is left as it is.
        final boolean shouldResumeWindow = !ScreenRecordPermission.hasProjection();

        if (shouldResumeWindow) {
            BrushManager.hideActiveMode(context);
        }

        ScreenRecordPermission.requestPermission(context, info -> {
            if (shouldResumeWindow) {
                BrushManager.resumeActiveMode(context);
            }

            captureScreen(info.projection);
        });

        return 0;
    }

    private void captureScreen(MediaProjection mediaProjection) {
        screenCapturer.capture(mediaProjection, (bitmap) -> {
            // A null bitmap ends the flow with an error toast and nothing is saved.
            if (bitmap == null) {
                ToastUtils.show(R.string.durec_save_screenshot_error);
                notifyEnd(context);
                return;
            }

            // The animation starts immediately while the save runs in the background.
            ScreenshotAnimationWindow.showAnimation(context, bitmap, null);

            saveBitmap(context, bitmap, (path) -> {
                if (!TextUtils.isEmpty(path)) {
                    attachAppInfo(bitmap, path);
                    Analytics.logKeyValue("record_details", "screenshot_successful", source);
                } else {
                    ToastUtils.show(R.string.durec_save_screenshot_error);
                }
                notifyEnd(context);
            });
        });
    }

    private static void saveBitmap(Context context, Bitmap bitmap, SavePathCallback callback) {
        if (bitmap == null) {
            if (callback != null) {
                callback.onSaved(null);
            }
            return;
        }

        // The file write and RecordingUtils.saveImage run off the main thread, and the callback is
        // posted back to the main thread with the path.
        ThreadUtils.runOnBackground(() -> {
            String path = saveBitmapToFile(bitmap);
            if (!TextUtils.isEmpty(path)) {
                RecordingUtils.saveImage(context, path, false);
            }

            if (callback != null) {
                ThreadUtils.runOnMainThread(() -> callback.onSaved(path));
            }
        });
    }

    private static String saveBitmapToFile(Bitmap bitmap) {
        if (bitmap == null) {
            return null;
        }

        String fileName = createFileName();
        // The path is the screenshot directory plus a timestamp name in the form
        // yyyyMMdd_HHmmss_rmscr.jpg. Two shots taken in the same second get the same name, so the
        // older file is deleted and the new one replaces it.
        String path = RecordingPaths.RecordMasterPaths.getRecordMasterScreenshotDir() + File.separator + fileName + ".jpg";

        File file = new File(path);
        if (file.exists()) {
            file.delete();
        }

        // Written as a JPEG at quality 100. The returned string is passed to the callback, and
        // captureScreen treats null or empty as a failed save.
        return BitmapUtils.saveToFile(file, bitmap, Bitmap.CompressFormat.JPEG, 100);
    }

    private static String createFileName() {
        // SimpleDateFormat uses the default locale, and Calendar supplies the current time in the
        // default time zone.
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(Calendar.getInstance().getTime());

        return timeStamp + "_rmscr";
    }

    private boolean isStorageReady() {
        return RecordingPaths.RecordMasterPaths.getRecordMasterScreenshotDir() != null;
    }

    private void attachAppInfo(final Bitmap bitmap, final String savedFilePath) {
        ThreadUtils.runOnBackground(() -> {
            List<String> topActivities = PackageUtils.getTopActivities(context);
            Context appContext = DuRecorderApplication.getAppContext();
            AttachTracker.getInstance(appContext).beginTransaction();
            // Both lists are read from their last element, which is treated as the top. Each key
            // is written only when its list is non-empty, and the app name only when it resolves,
            // all inside one AttachTracker transaction.
            if (topActivities.size() > 0) {
                AttachTracker.getInstance(appContext).putAttachInfo(savedFilePath, "attach_classname_",
                    topActivities.get(topActivities.size() - 1));
            }
            List<String> topPackages = PackageUtils.getTopPackages(context);
            if (topPackages.size() > 0) {
                String top = topPackages.get(topPackages.size() - 1);
                AttachTracker.getInstance(appContext).putAttachInfo(savedFilePath, "attach_pkgname_", top);
                String appName = PackageUtils.getAppName(context, top);
                if (appName != null) {
                    AttachTracker.getInstance(appContext).putAttachInfo(savedFilePath, "attach_appname_", appName);
                }
            }
            AttachTracker.getInstance(appContext).endTransaction();

            // The notification is shown from this background thread, after the attach info has
            // been written.
            showSavedNotification(bitmap, savedFilePath);
        });
    }

    private void notifyStart(Context context) {
        synchronized (listeners) {
            // Listeners are called while the set's lock is held, on whichever thread called
            // notifyStart or notifyEnd.
            for (ScreenshotListener listener : listeners) {
                listener.onScreenshotStart(context);
            }
        }
    }

    private void notifyEnd(Context context) {
        synchronized (listeners) {
            for (ScreenshotListener listener : listeners) {
                listener.onScreenshotEnd(context);
            }
        }
    }

    private void showSavedNotification(Bitmap bitmap, String path) {
        NotificationHelper.show(DuRecorderApplication.getAppContext(), NotificationFactory
                .createScreenshotNotification(DuRecorderApplication.getAppContext(), bitmap, path));

        // When isPermissionNotAsked is true, ScreenshotNotifications also shows its own
        // notification after a delay of 600.
        if (AppPreferences.getInstance(DuRecorderApplication.getAppContext()).isPermissionNotAsked()) {
            ThreadUtils.dequeueDelay(() -> ScreenshotNotifications.showScreenshotNotification(DuRecorderApplication.getAppContext(), bitmap, path), 600);

        }
    }
}
