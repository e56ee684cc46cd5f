/*
 * Hosts a CustomDialog in its own activity, so callers holding only a plain context can still show
 * one. launch stores the builder and options in the static pendingDialogs map under a time-based
 * key. It then starts this activity through a PendingIntent that carries only that key. onCreate
 * looks the entry up, builds and optionally shows the dialog, and removes the entry. Dismissing
 * the dialog finishes the activity, onStart hands the dialog to the caller's callback, and onStop
 * may cancel it.
 */
package com.dorvito.screen.recorder.main.recorder.permission;

import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.LongSparseArray;
import android.view.KeyEvent;

import com.dorvito.screen.recorder.QuitReceiverActivity;
import com.dorvito.screen.recorder.ui.CustomDialog;
import com.dorvito.screen.recorder.utils.ThreadUtils;

/**
 * This activity is just for someone wants a context with an "Activity" window to show dialogs.
 */
public class DialogActivity extends QuitReceiverActivity {

    /**
     * Everything launch passes to the new activity. It travels through the static map, not through
     * Intent extras.
     */
    private static class DialogParams {
        final CustomDialog.DialogBuilder builder;
        final boolean show;
        final boolean dismissOnStop;
        final DialogCallback callback;
        final String title;

        DialogParams(CustomDialog.DialogBuilder builder, boolean show, boolean dismissOnStop, DialogCallback callback, String title) {
            this.builder = builder;
            this.show = show;
            this.dismissOnStop = dismissOnStop;
            this.callback = callback;
            this.title = title;
        }
    }

    public interface DialogCallback {
        void onDialogCreated(final CustomDialog dialog);
    }

    /**
     * Shared by all instances and keyed by launch time. resetView removes each entry once it reads
     * the key, whether or not a dialog was built.
     */
    public static LongSparseArray<DialogParams> pendingDialogs = new LongSparseArray<>();
    private CustomDialog dialog;
    private boolean dismissOnStop;
    private DialogCallback callback;
    private String title = "DialogActivity";
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        resetView();
    }

    private void resetView() {
        Intent intent = getIntent();
        if(intent != null ) {
            // A missing extra yields -1, a key launch never stores, so no dialog is built.
            long dataKey = intent.getLongExtra("data_key", -1);
            DialogParams params = pendingDialogs.get(dataKey);
            if (params != null) {
                // A null or empty title keeps the default "DialogActivity", which getActivityAlias
                // returns.
                title = TextUtils.isEmpty(params.title) ? title : params.title;
                callback = params.callback;
                dismissOnStop = params.dismissOnStop;
                if (params.builder != null) {
                    dialog = params.builder.build(this);
                    dialog.setLayoutType(0);
                    // The builder's own dismiss listener is chained first, so caller code still
                    // runs before the activity finishes.
                    DialogInterface.OnDismissListener previousListener = dialog.getOnDismissListener();
                    dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface delegate) {
                            if (previousListener != null) {
                                previousListener.onDismiss(delegate);
                            }
                            finish();
                        }
                    });
                    if (params.show) {
                        dialog.show();
                    }
                }
            }
            // Removal runs even when no params were found, so each key is consumed by one activity
            // start.
            pendingDialogs.remove(dataKey);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // onStart can run more than once, for example on returning from another activity, and each
        // run posts the callback again. The dialog passed is null when no builder was supplied.
        if(callback != null) {
            ThreadUtils.post(new Runnable() {
                @Override
                public void run() {
                    callback.onDialogCreated(dialog);
                }
            });
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // With dismissOnStop set, leaving the screen cancels a dialog that is showing. Without it
        // the dialog stays up behind.
        if(dismissOnStop) {
            if(dialog != null && dialog.isShowing()) {
                dialog.cancel();
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // consume all key presses
        return true;
    }

    public static void launch(Context context, CustomDialog.DialogBuilder builder, boolean show, boolean dismissOnStop, DialogCallback callback, String title) {
        // Keys are millisecond timestamps. A clash in the same millisecond bumps the key by one,
        // so two launches at 1000 get keys 1000 and 1001.
        long key = System.currentTimeMillis();
        if(pendingDialogs.indexOfKey(key) >= 0) {
            key += 1;
        }
        pendingDialogs.put(key, new DialogParams(builder, show, dismissOnStop, callback, title));
        Intent dataIntent = new Intent(context, DialogActivity.class);
        // NEW_TASK lets a context that is not an activity, such as the application context, start
        // this activity.
        dataIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        dataIntent.putExtra("data_key", key);
        // The fixed request code 2 with FLAG_UPDATE_CURRENT updates the extras of an existing
        // matching PendingIntent, so the sent intent carries this call's key.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 2,
                dataIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        try {
            pendingIntent.send();
        } catch (PendingIntent.CanceledException e) {
        }
    }

    @Override
    protected String applyStoredLocale() {
        return "dialog_act";
    }

    /**
     * The title from the launch params, or the default when none was given.
     */
    @Override
    public String getActivityAlias() {
        return title;
    }
}
