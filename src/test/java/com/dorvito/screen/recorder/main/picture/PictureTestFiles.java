/*
 * Helpers shared by the picture tests. mountPictures prepares storage before any activity runs,
 * png writes small test pictures, and layout measures views so RecyclerView rows exist. The tree
 * searches (click, withText, clickable, ofType) walk a view hierarchy depth first. waitFor polls
 * through VideoTestFiles.await and fails the test on a timeout.
 */
package com.dorvito.screen.recorder.main.picture;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.content.FileProvider;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dorvito.screen.recorder.main.videos.VideoTestFiles;

import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.Map;
import java.util.function.BooleanSupplier;

/** Shared set-up of the picture tests: mounted storage, small pictures, laid-out lists, waits. */
public final class PictureTestFiles {

    /**
     * Only static helpers, so the class cannot be created.
     */
    private PictureTestFiles() {
    }

    /** Mounts external storage (so the app's folders resolve), grants the storage permission; returns the recordings folder. */
    public static File mountPictures() throws ReflectiveOperationException {
        // Storage mounting and the recordings folder come from the video tests' helper; the steps
        // below only add what the picture code needs on top.
        File recordings = VideoTestFiles.mountRecordings();
        // the file provider keeps the roots it resolved (in an earlier test's own temp folder) per authority
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        // Marking the storage directory as mounted lets the app's storage-state checks pass.
        ShadowEnvironment.setExternalStorageState(Environment.getExternalStorageDirectory(), Environment.MEDIA_MOUNTED);
        // public folders (DCIM...) lie on external storage, as on a device
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
        return recordings;
    }

    /**
     * Writes a 40x30 PNG with dir created as needed; a file already at that name is overwritten.
     * The size is what the stitch test's 40x60 expectation is built on.
     */
    public static File png(File dir, String name) throws Exception {
        dir.mkdirs();
        File file = new File(dir, name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    /** Runs the main looper, then measures and lays out the view as a 1080x1920 screen would. */
    public static void layout(View view) {
        // Pending main-looper work (for example adapter updates) runs first, so the layout shows
        // the current data.
        shadowOf(Looper.getMainLooper()).idle();
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        // Laying the view out at 1080x1920 creates the rows that findViewHolderForAdapterPosition
        // needs.
        view.layout(0, 0, 1080, 1920);
    }

    /** Clicks the shown view under root whose text is the given text. */
    public static boolean click(View view, String text) {
        // Only views that are shown can match, so a hidden view with the same text is skipped. A
        // match returns performClick's result, and if that is false the search goes on to the
        // siblings.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText()) && view.isShown()) {
            return view.performClick();
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (click(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** The first view under root that shows this text, or null. */
    public static TextView withText(View view, CharSequence text) {
        // Text is compared as plain strings, so spans are ignored, and unlike click there is no
        // visibility check.
        if (view instanceof TextView && text.toString().equals(((TextView) view).getText().toString())) {
            return (TextView) view;
        }
        // The instanceof test in the loop condition makes a leaf view end the loop without a cast.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            TextView found = withText(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** What a tap on this text under root reaches: the text itself or its nearest parent with a click listener. */
    public static View clickable(View root, CharSequence text) {
        View v = withText(root, text);
        // Parents are climbed until one has a click listener; if withText found nothing, v is null
        // and the loop throws.
        while (!v.hasOnClickListeners()) {
            v = (View) v.getParent();
        }
        return v;
    }

    /** The first view of this type under root, or null. */
    public static <T extends View> T ofType(View view, Class<T> type) {
        // The root itself is tested first, then children in order, so the first match in pre-order
        // is returned.
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = ofType(((ViewGroup) view).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** One touch event at (x, y) in the view. */
    public static void touch(View v, int action, float x, float y) {
        long t = SystemClock.uptimeMillis();
        // Down time and event time are both "now", so the event stands alone rather than being
        // part of a gesture.
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0));
    }

    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // The polling and the time limit are VideoTestFiles.await's; a false result fails the test
        // with "timed out".
        assertTrue("timed out", VideoTestFiles.await(condition));
    }
}
