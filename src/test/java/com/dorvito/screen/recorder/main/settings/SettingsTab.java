/*
 * Builds HomeActivity with key_tab "settings" and gives the settings tests helpers for its list
 * and dialogs. idle advances the main looper's clock, and await polls a condition while sleeping
 * and idling. row scrolls the recycler view position by position until a title matches. click and
 * choose tap a row or a dialog option, then idle so the work they post runs. Every helper fails
 * with an AssertionError that names the missing text.
 */
package com.dorvito.screen.recorder.main.settings;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.dorvito.capturefree.recorder.R;
import com.dorvito.screen.recorder.main.HomeActivity;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

/** Home opened on its Settings tab, and what the settings tests do there: tap a row, pick in a dialog. */
public final class SettingsTab {
    public final HomeActivity home;
    private final RecyclerView list;

    private SettingsTab() {
        home = Robolectric.buildActivity(HomeActivity.class, new Intent().putExtra("key_tab", "settings")).setup().get();
        // The 600 ms idle lets the tab switch and the list filling run before the list is looked
        // up.
        idle(600);
        list = home.findViewById(R.id.recycleview);
    }

    public static SettingsTab open() {
        return new SettingsTab();
    }

    public static void idle(long ms) {
        // idleFor advances the looper clock by ms and runs every task due within it, so delayed
        // posts up to that time fire.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * Runs at most 300 rounds of a 10 ms real sleep plus 20 ms looper time, about 3 s real and 6 s
     * looper, so background threads and delayed posts both get to run. The final assert fails if
     * the condition never turned true.
     */
    public static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            idle(20);
        }
        assertTrue(done.getAsBoolean());
    }

    /** The row titled so, scrolled into view. */
    public View row(String title) {
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            // A RecyclerView only has views for positions it has laid out, so each position is
            // scrolled to and the list laid out at its current size before findViewByPosition.
            list.scrollToPosition(i);
            list.measure(View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(list.getHeight(), View.MeasureSpec.EXACTLY));
            list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
            View row = list.getLayoutManager().findViewByPosition(i);
            // Rows without a setting_item_title view give null here and are skipped.
            TextView t = row.findViewById(R.id.setting_item_title);
            if (t != null && title.equals(t.getText().toString())) {
                return row;
            }
        }
        throw new AssertionError("no row " + title);
    }

    public View click(String title) {
        View row = row(title);
        row.performClick();
        // 300 ms of looper time covers the delayed work a tap posts, such as a dialog shown just
        // after it.
        idle(300);
        return row;
    }

    /** Taps the option or button of the dialog that shows now; a list choice lands 250 ms later. */
    public static void choose(String option) {
        // Only the latest dialog is searched, so a choose must follow the click that opened that
        // dialog.
        Dialog dialog = ShadowDialog.getLatestDialog();
        for (View v : dialog.getWindow().getDecorView().getTouchables()) {
            // An option matches either as a TextView itself or through an item_name child, so both
            // buttons and custom list rows are found.
            TextView name = v instanceof TextView ? (TextView) v : v.findViewById(R.id.item_name);
            if (name != null && option.equals(name.getText().toString())) {
                v.performClick();
                // 300 ms is longer than the 250 ms a list choice takes to land, so the stored
                // value can be read right after.
                idle(300);
                return;
            }
        }
        throw new AssertionError("no option " + option);
    }
}
