/*
 * Hosts a rating dialog chosen by the rateDialogType extra. The activity closes itself when the
 * dialog is dismissed, or when it restarts after leaving the foreground.
 */
package com.dorvito.capturefree.recorder.activities;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import com.dorvito.capturefree.recorder.R;

import unnamed.RateDialogUtils;

public class RateActivity extends AppActivity {
    private DialogInterface.OnDismissListener dismissListener;

    /**
     * Adds FLAG_ACTIVITY_NEW_TASK only for non-Activity contexts, then calls startActivity
     * directly.
     */
    public static void start(Context context, int rateDialogType) {
        Intent intent = new Intent(context, RateActivity.class);
        intent.putExtra("rateDialogType", rateDialogType);
        if (!(context instanceof Activity)) {
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    @Override
    int getLayoutId() {
        return R.layout.activity_rate;
    }

    @Override
    void initAd() {

    }

    @Override
    void initViews(Bundle savedInstanceState) {
        setWindowStyle(0);
        // The listener is created once and finishes the activity on dismiss, so the host does not
        // outlive its dialog.
        if (dismissListener == null) {
            dismissListener = new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    finish();
                }
            };
        }
        // Type 1 shows the plain dialog and type 2 the styled one; the default of -1, or any other
        // value, shows nothing.
        int rateDialogType = getIntent().getIntExtra("rateDialogType", -1);
        // No dialog is shown if the activity is already finishing; exceptions thrown while showing
        // one are caught and printed.
        if (isFinishing()) {
            return;
        }
        try {
            if (1 == rateDialogType) {
                RateDialogUtils.showRateDialog(this, dismissListener);
            } else if (2 == rateDialogType) {
                RateDialogUtils.showRateDialogWithStyle(this, 0, dismissListener);
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        finish();
    }
}
