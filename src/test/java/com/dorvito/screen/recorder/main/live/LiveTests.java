package com.dorvito.screen.recorder.main.live;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.dorvito.capturefree.recorder.base.appops.FlavorHelper;
import com.dorvito.screen.recorder.a.AppPreferences;
import com.dorvito.screen.recorder.main.live.common.LiveController;
import com.dorvito.screen.recorder.main.videos.live.ui.LiveFeedStartView;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.List;
import java.util.function.BooleanSupplier;

/** Shared steps of the live tests: the app's state before a live start, and waiting for its threads. */
public final class LiveTests {
    private LiveTests() {
    }

    /**
     * Storage and overlay permissions granted, the live guide seen, the given flavor, no live
     * session left over.
     */
    public static Application prepareLiveStart(boolean china) {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowSettings.setCanDrawOverlays(true);
        AppPreferences.getInstance(app).setLoginGuideShown(false);
        FlavorHelper.FlavorPrefs.getInstance(app).setFlavorState(
                china ? FlavorHelper.FlavorPrefs.STATE_CHINA : FlavorHelper.FlavorPrefs.STATE_GLOBAL);
        LiveController.stop(app);
        return app;
    }

    /** Clicks the live button of the home screen's feed. */
    public static void clickLiveButton() {
        new LiveFeedStartView(RuntimeEnvironment.getApplication()).performClick();
    }

    /** Runs the main looper until done holds (the app's background threads post to it). */
    public static void await(BooleanSupplier done) {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    /** Waits until the app starts an activity of this class, and returns its intent. */
    public static Intent awaitActivity(Class<?> activity) {
        Intent[] found = new Intent[1];
        await(() -> {
            for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
                if (i.getComponent() != null && i.getComponent().getClassName().equals(activity.getName())) {
                    found[0] = i;
                }
            }
            return found[0] != null;
        });
        return found[0];
    }

    /** The newest overlay window of this class that the app added to the window manager. */
    public static <T extends View> T window(Class<T> type) {
        List<View> views = ((ShadowWindowManagerImpl) Shadow.extract(RuntimeEnvironment.getApplication()
                .getSystemService(android.content.Context.WINDOW_SERVICE))).getViews();
        for (int i = views.size() - 1; i >= 0; i--) {
            if (type.isInstance(views.get(i))) {
                return type.cast(views.get(i));
            }
        }
        return null;
    }
}
