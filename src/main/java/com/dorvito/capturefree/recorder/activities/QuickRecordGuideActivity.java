/*
 * Shows a narrow, dialog-style guide before quick recording and then hands off to
 * StartRecordActivity. Tapping the backdrop or the OK text closes the guide. onDestroy stores that
 * the guide was shown and starts StartRecordActivity with the same action type, so recording
 * follows however the screen closes.
 */
package com.dorvito.capturefree.recorder.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.dorvito.capturefree.recorder.R;
import com.dorvito.capturefree.recorder.application.MyApplication;

import unnamed.Analytics;
import unnamed.PreferenceUtils;
import unnamed.UiUtils;

public class QuickRecordGuideActivity extends AppActivity implements View.OnClickListener {
    private FrameLayout container;
    private TextView okView;
    private int actionType;

    /**
     * The action type travels in the intent and is passed on to StartRecordActivity when this
     * screen closes.
     */
    public static void start(Context context, int actionType) {
        Intent intent = new Intent(context, QuickRecordGuideActivity.class);
        intent.putExtra("StartRecordActivityActionType", actionType);
        if (context instanceof Activity) {
            //有ui界面的
            context.startActivity(intent);
        } else {
            //不带ui的
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            UiUtils.startActivitySafely(context, intent);
        }
    }

    @Override
    int getLayoutId() {
        return R.layout.activity_quick_record_guide;
    }

    @Override
    void initAd() {

    }

    @Override
    void initViews(Bundle savedInstanceState) {
        UiUtils.setupDialogWindow(this);

        WindowManager.LayoutParams lp = getWindow().getAttributes();
        // The window width is fixed at 297 dp, converted to pixels.
        lp.width = UiUtils.dpToPx(this, 297.0F);
        getWindow().setAttributes(lp);

        // Defaults to 1 when the extra is absent.
        actionType = getIntent().getIntExtra("StartRecordActivityActionType", 1);

        container = (FrameLayout) findViewById(R.id.container);
        okView = (TextView) findViewById(R.id.ok_tv);
        container.setOnClickListener(this);
        okView.setOnClickListener(this);

        // For action type 2, the floating controller is dismissed while the guide shows, if one
        // exists.
        if (actionType == 2
                && MyApplication.getInstance().getFloatingController() != null) {
            MyApplication.getInstance().getFloatingController().dismiss();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.container:
            case R.id.ok_tv:
                Analytics.logEvent("QuickRecordGuidePage", "Ok");
                finish();
                break;
        }
    }

    @Override
    protected void onDestroy() {
        // The flag is written and the next screen started in onDestroy, so both happen on every
        // exit, including the back key.
        PreferenceUtils.getPreferences(MyApplication.getAppContext())
                .edit()
                .putBoolean("HaveShowQuickRecordGuide", true)
                .apply();
        StartRecordActivity.start(this, actionType);
        super.onDestroy();
    }
}
