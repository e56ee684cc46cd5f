package com.dorvito.screen.recorder.main.misc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dorvito.capturefree.recorder.R;
import com.dorvito.capturefree.recorder.module.b.persistence.VideoPersistence;
import com.dorvito.capturefree.recorder.module.media.model.MediaEntity;
import com.dorvito.screen.recorder.main.HomeActivity;
import com.dorvito.screen.recorder.main.player.PlayerActivity;
import com.dorvito.screen.recorder.main.videos.edit.activities.VideoEditActivity;
import com.dorvito.screen.recorder.main.videos.gifconvert.GifConvertActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** A saved recording is announced, then shared, played, edited, converted and deleted through MediaLauncher; once gone it can't be played. */
@RunWith(RobolectricTestRunner.class)
public class MediaLauncherTest {

    private final Application app = RuntimeEnvironment.getApplication();

    private static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static View withText(View v, CharSequence text) {
        if (v instanceof TextView && text.toString().equals(((TextView) v).getText().toString())) {
            return v;
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = withText(((ViewGroup) v).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Clicks the view (or its list item) showing text in the latest dialog. */
    private static void clickInDialog(CharSequence text) {
        View v = withText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), text);
        while (!v.hasOnClickListeners()) {
            v = (View) v.getParent();
        }
        v.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private boolean stored(String path) {
        List<MediaEntity> all = VideoPersistence.getAll();
        for (int i = 0; all != null && i < all.size(); i++) {
            if (path.equals(all.get(i).getPath())) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void savedVideoIsSharedPlayedEditedConvertedAndDeleted() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        File video = new File(app.getExternalFilesDir(null), "rec.mp4");
        try (FileOutputStream out = new FileOutputStream(video)) {
            out.write(new byte[64]);
        }
        List<String> created = new ArrayList<>();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent i) {
                created.add(i.getStringExtra("key_video_path"));
            }
        }, new IntentFilter("com.dorvito.screen.recorder.action.VIDEO_CREATED"));
        RecordingUtils.saveVideo(app, video.getPath(), false, false);
        await(() -> !created.isEmpty());
        assertEquals(video.getPath(), created.get(0));
        assertTrue(stored(video.getPath()));

        ResolveInfo chat = new ResolveInfo();
        chat.activityInfo = new ActivityInfo();
        chat.activityInfo.packageName = "com.example.chat";
        chat.activityInfo.name = "com.example.chat.Share";
        chat.activityInfo.applicationInfo = new ApplicationInfo();
        chat.activityInfo.applicationInfo.packageName = "com.example.chat";
        chat.nonLocalizedLabel = "Chat";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_SEND).addCategory(Intent.CATEGORY_DEFAULT).setType("video/*"), chat);

        Activity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        shadowOf(home).clearNextStartedActivities();
        MediaLauncher.shareVideoPath(home, video.getPath(), null, null);
        await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        clickInDialog("Chat");
        Intent sent = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("com.example.chat", sent.getComponent().getPackageName());

        MediaLauncher.playVideo(home, video.getPath(), "localVideo");
        assertEquals(PlayerActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        MediaLauncher.editVideo(home, video.getPath(), "localVideo");
        await(() -> shadowOf(home).peekNextStartedActivity() != null);
        assertEquals(VideoEditActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        MediaLauncher.convertToGif(home, video.getPath());
        assertEquals(GifConvertActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());

        MediaLauncher.deleteVideo(home, video.getPath(), null);
        clickInDialog(app.getString(appstacks.message.R.string.TextAppearance_AppCompat_Body2));
        await(() -> !video.exists() && !stored(video.getPath()));
        assertFalse(video.exists());
        assertFalse(stored(video.getPath()));
        MediaLauncher.playVideo(home, video.getPath(), "localVideo");
        assertEquals(app.getString(R.string.durec_video_not_found),
                ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.durec_toast_msg)).getText().toString());
    }
}
