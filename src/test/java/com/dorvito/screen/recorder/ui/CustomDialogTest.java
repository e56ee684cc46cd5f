/*
 * Shows CustomDialog instances on a Robolectric activity and records every listener call in one
 * shared list. It checks that a button with a listener leaves the dialog open while a button
 * without one closes it, and that back cancels. It also checks the exact order in which the
 * callbacks arrive.
 */
package com.dorvito.screen.recorder.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CustomDialogTest {

    @Test
    public void buttonsCallBackAndAButtonWithoutListenerCloses() {
        // setup() takes the activity through create, start and resume, so dialogs can be shown on
        // it.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        List<String> calls = new ArrayList<>();
        CustomDialog dialog = new CustomDialog.DialogBuilder(activity)
                .setTitle("Delete")
                .setMessage("Delete this video?")
                .setPositiveButton("OK", (d, which) -> calls.add("positive " + (which == DialogInterface.BUTTON_POSITIVE)))
                .setNegativeButton("Cancel", null)
                .setOnCancelListener(d -> calls.add("cancel"))
                .setOnDismissListener(d -> calls.add("dismiss"))
                .show();

        // a listener keeps the dialog open: it decides
        dialog.positiveButton.performClick();
        // The positive listener has run, and recorded that which equals BUTTON_POSITIVE, yet the
        // dialog is still open: with a listener, closing is left to the caller.
        assertTrue(dialog.isShowing());
        // no listener: the button closes the dialog
        dialog.negativeButton.performClick();
        // Closing through a button fires the dismiss listener but not the cancel listener. That is
        // why the first dialog's "cancel" never appears in the list.
        assertFalse(dialog.isShowing());

        // back cancels
        CustomDialog other = new CustomDialog.DialogBuilder(activity)
                .setMessage("Leave?")
                .setOnCancelListener(d -> calls.add("cancel"))
                .show();
        // The second dialog has no dismiss listener, so pressing back can add only its "cancel".
        other.onBackPressed();
        assertFalse(other.isShowing());
        // Runs the messages waiting on the main looper, so that any listener call posted there has
        // landed before the list is compared.
        shadowOf(Looper.getMainLooper()).idle();
        // The order is the positive click, then the first dialog's dismiss, then the second
        // dialog's cancel.
        assertEquals(List.of("positive true", "dismiss", "cancel"), calls);
    }
}
