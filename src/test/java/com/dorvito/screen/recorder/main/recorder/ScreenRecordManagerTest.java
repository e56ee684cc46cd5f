package com.dorvito.screen.recorder.main.recorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.WindowManager;

import com.dorvito.screen.recorder.DuRecorderModules;
import com.dorvito.screen.recorder.main.recorder.permission.DuRecordPermissionPromptActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ScreenRecordManagerTest {

    private static void idleUntil(java.util.function.BooleanSupplier cond) throws Exception {
        for (int i = 0; i < 200 && !cond.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
            Thread.sleep(25);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void explore() throws Exception {
        org.robolectric.shadows.ShadowLog.stream = System.out;
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO);
        ShadowSettings.setCanDrawOverlays(true);
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
        android.os.Environment.getExternalStorageDirectory().mkdirs();
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.getExternalStorageDirectory(), android.os.Environment.MEDIA_MOUNTED);
        java.io.File ext = android.os.Environment.getExternalStorageDirectory(); System.out.println("EXT " + ext + " " + ext.exists() + " " + android.os.Environment.getExternalStorageState(ext) + " emu " + android.os.Environment.isExternalStorageEmulated(ext)+ " root " + com.dorvito.capturefree.recorder.base.storage.StorageVolumes.getPrimaryStorageDir(app) + " mode " + com.dorvito.capturefree.recorder.base.storage.RecordingPaths.getStorageMode() + " rd " + com.dorvito.capturefree.recorder.base.storage.RecordingPaths.VideoEditPaths.getRootDir());
        com.dorvito.screen.recorder.media.MediaProfiles.getInstance(app).setEncodeLevel1024(2);
        final String[] created = {null};
        android.support.v4.content.LocalBroadcastManager.getInstance(app).registerReceiver(new android.content.BroadcastReceiver() {
            @Override public void onReceive(Context c, Intent i) { created[0] = i.getStringExtra("key_video_path"); }
        }, new android.content.IntentFilter("com.dorvito.screen.recorder.action.VIDEO_CREATED"));
        DuRecorderModules.launchAppFloatWindow(app, true);
        shadowOf(Looper.getMainLooper()).idle();
        WindowManager wm = (WindowManager) app.getSystemService(Context.WINDOW_SERVICE);
        List<View> views = ((org.robolectric.shadows.ShadowWindowManagerImpl) org.robolectric.shadow.api.Shadow.extract(wm)).getViews();
        System.out.println("VIEWS " + views);
        View rec = null;
        for (View v : views) {
            View f = v.findViewById(com.dorvito.capturefree.recorder.R.id.float_window_record_button_id);
            if (f != null) rec = f;
        }
        System.out.println("REC " + rec);
        rec.performClick();
        ScreenRecordManager m = ScreenRecordManager.getInstance(app);
        idleUntil(() -> shadowOf(app).peekNextStartedActivity() != null);
        System.out.println("STATE " + m.getState());
        Intent next = shadowOf(app).getNextStartedActivity();
        System.out.println("NEXT " + next);
        ActivityController<DuRecordPermissionPromptActivity> c = Robolectric.buildActivity(DuRecordPermissionPromptActivity.class, next).setup();
        shadowOf(Looper.getMainLooper()).idle();
        android.app.Dialog d = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        System.out.println("DIALOG " + d);
        if (d != null) { d.dismiss(); shadowOf(Looper.getMainLooper()).idle(); }
        org.robolectric.shadows.ShadowActivity.IntentForResult req = shadowOf(c.get()).getNextStartedActivityForResult();
        System.out.println("REQ " + (req == null ? null : req.intent));
        Intent data = new Intent();
        data.putExtra("android.media.projection.extra.EXTRA_MEDIA_PROJECTION", new FakeProjection().asBinder());
        shadowOf(c.get()).receiveResult(req.intent, Activity.RESULT_OK, data);
        idleUntil(() -> m.getState() == 5);
        System.out.println("STATE " + m.getState());
        Thread.sleep(1500);
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("STATE " + m.getState() + " rec " + m.isRecording());
        View rec2 = find(wm, com.dorvito.capturefree.recorder.R.id.float_window_record_button_id);
        rec2.performClick();
        idleUntil(() -> m.getState() == 6);
        System.out.println("STATE after pause " + m.getState());
        rec2.performClick();
        idleUntil(() -> m.getState() == 5);
        System.out.println("STATE after resume " + m.getState());
        find(wm, com.dorvito.capturefree.recorder.R.id.float_window_video_button_id).performClick();
        idleUntil(() -> created[0] != null);
        System.out.println("STATE after stop " + m.getState() + " created " + created[0]);
        System.out.println("NEXT " + shadowOf(app).getNextStartedActivity());
    }

    static View find(WindowManager wm, int id) {
        for (View v : ((org.robolectric.shadows.ShadowWindowManagerImpl) org.robolectric.shadow.api.Shadow.extract(wm)).getViews()) {
            View f = v.findViewById(id);
            if (f != null) return f;
        }
        return null;
    }

    static class FakeProjection extends android.media.projection.IMediaProjection.Stub {
        @Override public void start(android.media.projection.IMediaProjectionCallback cb) {}
        @Override public void stop() {}
        @Override public boolean canProjectAudio() { return true; }
        @Override public boolean canProjectVideo() { return true; }
        @Override public boolean canProjectSecureVideo() { return false; }
        @Override public int applyVirtualDisplayFlags(int flags) { return flags; }
        @Override public void registerCallback(android.media.projection.IMediaProjectionCallback cb) {}
        @Override public void unregisterCallback(android.media.projection.IMediaProjectionCallback cb) {}
        @Override public android.app.ActivityOptions.LaunchCookie getLaunchCookie() { return null; }
        @Override public int getTaskId() { return -1; }
        @Override public void setLaunchCookie(android.app.ActivityOptions.LaunchCookie c) {}
        @Override public void setTaskId(int t) {}
        @Override public boolean isValid() { return true; }
        @Override public void notifyVirtualDisplayCreated(int id) {}
    }
}
