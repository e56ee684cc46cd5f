/*
 * Helpers that the live tests share for driving the app under Robolectric. They prepare
 * permissions, network, flavor and account state before a live starts, and they stand in for the
 * publish step and the capture consent, which need real hardware. await pumps the main looper in
 * short slices until a condition holds, and the other waits build on it. The window lookups read
 * the views added to the application's window manager, oldest first.
 */
package com.dorvito.screen.recorder.main.live;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.dorvito.capturefree.recorder.R;

import com.dorvito.capturefree.recorder.base.appops.FlavorHelper;
import com.dorvito.capturefree.recorder.api.model.donate.PaypalAccountResponse;
import com.dorvito.screen.recorder.prefs.AppPreferences;
import com.dorvito.screen.recorder.main.account.youtube.YouTubeAccountState;
import com.dorvito.screen.recorder.main.live.common.LiveController;
import com.dorvito.screen.recorder.main.live.common.pausebitmap.LiveStreamer;
import com.dorvito.screen.recorder.main.recorder.permission.DuRecordPermissionPromptActivity;
import com.dorvito.screen.recorder.main.videos.live.ui.LiveFeedStartView;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Shared steps of the live tests: the app's state before a live start, and waiting for its threads. */
public final class LiveTests {
    /**
     * The class holds only static helpers and is never instantiated.
     */
    private LiveTests() {
    }

    /**
     * Storage and overlay permissions granted, on Wi-Fi, the live guide seen, the given flavor, no live
     * session left over.
     */
    public static Application prepareLiveStart(boolean china) {
        Application app = RuntimeEnvironment.getApplication();
        // Grants both storage permissions on the application's shadow, so the app's own permission
        // checks report them as held.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowSettings.setCanDrawOverlays(true);
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Makes a connected Wi-Fi network the active one, so connectivity checks see a Wi-Fi link.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        AppPreferences.getInstance(app).setLoginGuideShown(false);
        FlavorHelper.FlavorPrefs.getInstance(app).setFlavorState(
                china ? FlavorHelper.FlavorPrefs.STATE_CHINA : FlavorHelper.FlavorPrefs.STATE_GLOBAL);
        // Stops any session left in LiveController, so each caller starts its live from nothing.
        LiveController.stop(app);
        return app;
    }

    /** Clicks the live button of the home screen's feed. */
    public static void clickLiveButton() {
        new LiveFeedStartView(RuntimeEnvironment.getApplication()).performClick();
    }

    /**
     * Signs a YouTube user in through the app's own account state, as the server's login answer
     * leaves it (the sign-in itself is the accounts part's).
     */
    public static void signInYouTube() {
        PaypalAccountResponse.PaypalAccount account = new PaypalAccountResponse.PaypalAccount();
        account.id = "ya29.test-token";
        account.email = "session-1";
        account.nickname = "open-1";
        account.avatarUrl = "tester@example.com";
        account.verified = true;
        // The account stays valid for an hour from now: 3,600,000 ms past the elapsed realtime.
        account.lastUpdateTime = SystemClock.elapsedRealtime() + 3600_000L;
        account.profile = new PaypalAccountResponse.PaypalAccount.PaypalProfile();
        account.profile.id = "";
        account.verification = new PaypalAccountResponse.PaypalAccount.PaypalVerification();
        // UC1 is the id that the goal test registers subscribers for and expects in its
        // subscriber-count request.
        account.verification.token = "UC1";
        account.verification.secret = "Stub Channel";
        YouTubeAccountState.getInstance().saveLoginInfo(account);
    }

    /**
     * Puts the session where publishStream leaves it once the publisher runs: LIVING, and the live
     * started (floating control and panels shown). Robolectric has no encoder to keep a publisher
     * running, so the test stands in for that step.
     */
    public static void asPublished(LiveStreamer streamer) throws Exception {
        // The private setState and onLiveStarted are reached by reflection, in that order: the
        // state is set first, then the start callback runs. Renaming either method breaks these
        // lookups.
        Method setState = LiveStreamer.class.getDeclaredMethod("setState", LiveStreamer.State.class);
        setState.setAccessible(true);
        setState.invoke(streamer, LiveStreamer.State.LIVING);
        Method started = LiveStreamer.class.getDeclaredMethod("onLiveStarted");
        started.setAccessible(true);
        started.invoke(streamer);
        // Runs the UI work that onLiveStarted posted, so the floating control is present when the
        // caller looks for it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Taps a create screen's start button. Robolectric has no MediaProjection: the screen-capture
     * consent is the boundary, and it is granted here. Returns the live's streamer.
     */
    public static LiveStreamer startPastConsent(View startButton) {
        startButton.performClick();
        // The start of the prompt activity marks where capture consent would be asked.
        // onPermissionGranted is then called as if the user had agreed.
        awaitActivity(DuRecordPermissionPromptActivity.class);
        LiveStreamer streamer = LiveController.getLiveStream();
        streamer.onPermissionGranted();
        return streamer;
    }

    /** Waits until the encoder ends the published live: Robolectric has no codec. */
    public static void awaitEncoderEnd(LiveStreamer streamer) {
        // Polls until the app's encode-error toast appears; the streamer must be stopped by then.
        await(() -> toasted(RuntimeEnvironment.getApplication().getString(R.string.durec_live_stream_encode_error)));
        assertTrue(streamer.isStopped());
    }

    /** Clicks the row of a list that shows this text: the nearest ancestor that takes clicks. */
    public static void clickText(View root, String text) {
        // waits for the frames (and data) that lay out freshly bound lists
        await(() -> find(root, text, false) != null);
        // The view is looked up again because await keeps only whether a match existed.
        View v = find(root, text, false);
        while (v != null && !v.hasOnClickListeners()) {
            // Climbs to the nearest ancestor that has a click listener. Reaching a parent that is
            // not a View, such as the window root, ends the climb with null.
            v = v.getParent() instanceof View ? (View) v.getParent() : null;
        }
        assertTrue("no clickable row shows " + text, v != null);
        v.performClick();
    }

    /** The first text view under v that shows this text (and, with shownOnly, is shown). */
    private static View find(View v, String text, boolean shownOnly) {
        // The search is depth-first in child order and checks each view before its children.
        // shownOnly adds isShown, which needs the view and all its ancestors to be visible and
        // attached.
        if (v instanceof TextView && (!shownOnly || v.isShown()) && text.equals(((TextView) v).getText().toString())) {
            return v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = find(((ViewGroup) v).getChildAt(i), text, shownOnly);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Whether a text view of an overlay window shows this text. */
    public static boolean shown(String text) {
        // Scans every overlay window, oldest first; the first match in any of them is enough.
        for (View window : windows()) {
            if (find(window, text, true) != null) {
                return true;
            }
        }
        return false;
    }

    /** Runs the main looper until done holds (the app's background threads post to it). */
    public static void await(BooleanSupplier done) {
        // Runs up to 500 rounds. Each round advances the main looper's clock by 10 ms and sleeps
        // 10 ms of real time, so background threads can finish and post. That gives about 5 s of
        // each before the wait gives up.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // An interrupt ends the wait as a test failure.
                throw new AssertionError(e);
            }
        }
        // The condition is checked once more after the loop, so a condition that became true in
        // the last round still passes.
        assertTrue("timed out", done.getAsBoolean());
    }

    /** Waits until the app starts an activity of this class, and returns its intent. */
    public static Intent awaitActivity(Class<?> activity) {
        // A one-element array lets the lambda record the match, since a lambda cannot assign a
        // local variable.
        Intent[] found = new Intent[1];
        await(() -> {
            // Each round drains every started intent and keeps the last one of the wanted class.
            // Intents of other classes are consumed, so later lookups no longer see them.
            for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
                if (i.getComponent() != null && i.getComponent().getClassName().equals(activity.getName())) {
                    found[0] = i;
                }
            }
            return found[0] != null;
        });
        return found[0];
    }

    /** Whether the app has shown a toast with this text (the app's toasts carry their own view). */
    public static boolean toasted(String text) {
        for (Toast toast : shadowOf(RuntimeEnvironment.getApplication()).getShownToasts()) {
            // Every toast shown must carry the app's layout with durec_toast_msg, and its text is
            // compared exactly.
            if (text.equals(((TextView) toast.getView().findViewById(R.id.durec_toast_msg)).getText().toString())) {
                return true;
            }
        }
        return false;
    }

    /** The newest overlay window of this class that the app added to the window manager. */
    public static <T extends View> T window(Class<T> type) {
        List<View> views = windows();
        // Views are listed in the order they were added, so scanning from the end finds the newest
        // window first.
        for (int i = views.size() - 1; i >= 0; i--) {
            if (type.isInstance(views.get(i))) {
                return type.cast(views.get(i));
            }
        }
        return null;
    }

    /** The view of this id in the newest overlay window that holds one, null if none does. */
    public static View inWindows(int id) {
        List<View> views = windows();
        for (int i = views.size() - 1; i >= 0; i--) {
            // findViewById searches the whole tree of the window, including its root.
            View v = views.get(i).findViewById(id);
            if (v != null) {
                return v;
            }
        }
        return null;
    }

    private static List<View> windows() {
        // These are the views of the application's window manager, where the app adds its
        // overlays; the shadow keeps them in the order they were added.
        return ((ShadowWindowManagerImpl) Shadow.extract(RuntimeEnvironment.getApplication()
                .getSystemService(Context.WINDOW_SERVICE))).getViews();
    }
}
