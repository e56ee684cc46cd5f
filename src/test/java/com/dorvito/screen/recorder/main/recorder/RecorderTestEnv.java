/*
 * Prepares the device the recorder tests run on and walks the app's floating window and
 * screen-capture consent flow. Tests call setUp first: it grants the runtime permissions, allows
 * overlays, mounts external storage and sets the compat-change state. idleUntil advances the main
 * looper's clock in steps until a condition holds. findInWindows searches the views the app added
 * to the window manager, which is where the floating window and toolbox live. tapToolboxRow and
 * grantScreenCapture build on these. GrantedProjection is the binder handed back in the consent
 * result.
 */
package com.dorvito.screen.recorder.main.recorder;

import static com.dorvito.screen.recorder.main.picture.PictureTestFiles.ofType;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppCompatCallbacks;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.media.projection.IMediaProjection;
import android.media.projection.IMediaProjectionCallback;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.WindowManager;

import com.dorvito.screen.recorder.DuRecorderModules;
import com.dorvito.screen.recorder.main.recorder.floatingwindow.toolbox.ToolboxDialog;
import com.dorvito.screen.recorder.main.recorder.permission.DuRecordPermissionPromptActivity;
import com.dorvito.screen.recorder.main.recorder.permission.ScreenRecordPermission;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * The device the recorder tests run on: granted storage, microphone and overlay permissions, a
 * mounted external storage, and a user who grants screen capture when the system asks.
 */
public final class RecorderTestEnv {
    /** MediaProjection's "register a callback first" change; off for apps that target SDK 28. */
    private static final long MEDIA_PROJECTION_REQUIRES_CALLBACK = 269849258L;

    /**
     * Only static helpers; the class is never instantiated.
     */
    private RecorderTestEnv() {
    }

    /**
     * Sets up the environment and returns the application for the test's further calls.
     */
    public static Application setUp() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.CAMERA);
        // Settings.canDrawOverlays now reports true, so the app can add its floating windows.
        ShadowSettings.setCanDrawOverlays(true);
        // The directory is created before being marked mounted, so later writes under it have a
        // parent.
        Environment.getExternalStorageDirectory().mkdirs();
        ShadowEnvironment.setExternalStorageState(Environment.getExternalStorageDirectory(), Environment.MEDIA_MOUNTED);
        // Puts the change id into the process's compat-change state so the projection's callback
        // requirement is off, as the field's comment describes.
        AppCompatCallbacks.install(new long[]{MEDIA_PROJECTION_REQUIRES_CALLBACK}, new long[0]);
        return app;
    }

    /** Runs the main looper (and its clock) until the condition holds, for at most 20 s. */
    public static void idleUntil(BooleanSupplier condition) throws InterruptedException {
        // Up to 200 rounds of 100 ms of looper time, 20 s in all. The short real sleep lets
        // background threads post their results back. Returns even if the condition never held, so
        // callers check state afterwards.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(10);
        }
        // One more idle runs whatever the last step queued.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The view with this id in any window the app has added to the window manager. */
    public static View findInWindows(Context context, int id) {
        // Windows are searched in the order the shadow lists them, and the first match wins.
        // Returns null when no window has the id.
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        ShadowWindowManagerImpl shadow = Shadow.extract(wm);
        for (View root : shadow.getViews()) {
            View view = root.findViewById(id);
            if (view != null) {
                return view;
            }
        }
        return null;
    }

    /** The first view of this class in any window the app has added. */
    public static <T extends View> T findInWindows(Context context, Class<T> type) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        ShadowWindowManagerImpl shadow = Shadow.extract(wm);
        for (View root : shadow.getViews()) {
            // ofType searches the subtree under each window root for the first view of the class.
            T view = ofType(root, type);
            if (view != null) {
                return view;
            }
        }
        return null;
    }

    /**
     * Opens the floating window's menu, its Tools item, and taps row `index` of the toolbox (0
     * screenshot, 1 camera, 2 brush, 3 GIF).
     */
    public static void tapToolboxRow(Application app, int index) throws InterruptedException {
        // The floating window is added through the window manager; idling lets it attach before
        // its tools button is looked up.
        DuRecorderModules.launchAppFloatWindow(app, true);
        shadowOf(Looper.getMainLooper()).idle();
        findInWindows(app, com.dorvito.capturefree.recorder.R.id.float_window_tools_button_id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The first RecyclerView in any window is taken as the toolbox list. getChildAt counts
        // only attached rows, so index must be a laid-out row.
        RecyclerView rows = findInWindows(app, RecyclerView.class);
        rows.getChildAt(index).performClick();
        // Returns only after the toolbox dialog has closed, so the tapped action has started.
        idleUntil(() -> !ToolboxDialog.isShowing());
    }

    /**
     * Waits for the app to ask for screen capture, opens its prompt activity and answers the
     * system's consent screen with "start now" (unless the app still holds an earlier consent).
     */
    public static void grantScreenCapture(Application app) throws InterruptedException {
        // Waits until either the app starts an activity or it already holds a projection. peek
        // does not consume the intent, so it is still there to check below.
        idleUntil(() -> shadowOf(app).peekNextStartedActivity() != null || ScreenRecordPermission.hasProjection());
        if (shadowOf(app).peekNextStartedActivity() == null) {
            return; // the consent of an earlier test is still held
        }
        Intent prompt = shadowOf(app).getNextStartedActivity();
        // Any other started activity at this point fails the test with that intent in the message.
        if (!DuRecordPermissionPromptActivity.class.getName().equals(prompt.getComponent().getClassName())) {
            throw new AssertionError("no screen capture prompt: " + prompt);
        }
        ActivityController<DuRecordPermissionPromptActivity> controller =
                Robolectric.buildActivity(DuRecordPermissionPromptActivity.class, prompt).setup();
        // The prompt activity may first show a guide dialog on first run, which must be dismissed
        // before the consent request is made.
        shadowOf(Looper.getMainLooper()).idle();
        if (ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()) {
            ShadowDialog.getLatestDialog().dismiss(); // the first-run guide
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The prompt asked for consent with startActivityForResult. The reply is RESULT_OK with a
        // GrantedProjection binder under the platform's projection extra key.
        ShadowActivity.IntentForResult request = shadowOf(controller.get()).getNextStartedActivityForResult();
        Intent consent = new Intent();
        consent.putExtra("android.media.projection.extra.EXTRA_MEDIA_PROJECTION", new GrantedProjection().asBinder());
        shadowOf(controller.get()).receiveResult(request.intent, Activity.RESULT_OK, consent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The system side of a granted projection: it allows video and audio capture. */
    static class GrantedProjection extends IMediaProjection.Stub {
        /**
         * Starting, stopping and callback registration do nothing. Video and audio capture are
         * allowed, secure video is not, and virtual display flags pass through unchanged.
         */
        @Override public void start(IMediaProjectionCallback callback) { }
        @Override public void stop() { }
        @Override public boolean canProjectAudio() { return true; }
        @Override public boolean canProjectVideo() { return true; }
        @Override public boolean canProjectSecureVideo() { return false; }
        @Override public int applyVirtualDisplayFlags(int flags) { return flags; }
        @Override public void registerCallback(IMediaProjectionCallback callback) { }
        @Override public void unregisterCallback(IMediaProjectionCallback callback) { }
        @Override public android.app.ActivityOptions.LaunchCookie getLaunchCookie() { return null; }
        /**
         * No task is tied to the projection, so the task id is -1 and the launch cookie is null.
         */
        @Override public int getTaskId() { return -1; }
        @Override public void setLaunchCookie(android.app.ActivityOptions.LaunchCookie cookie) { }
        @Override public void setTaskId(int taskId) { }
        /**
         * Always valid, so the app's checks on the projection pass for as long as the test runs.
         */
        @Override public boolean isValid() { return true; }
        @Override public void notifyVirtualDisplayCreated(int displayId) { }
    }
}
