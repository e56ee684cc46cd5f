/*
 * Guides the user toward the pop-up window permission when the guide is opened from a named
 * source, and lets them confirm or dismiss it. start stores the caller's callback in a static
 * field and passes the source as an extra. onCreate finishes at once if no source arrived;
 * otherwise it inflates the guide, binds the buttons and the remembered checkbox, and reports the
 * show. Confirming calls showSettings, which launches WindowPermissionActivity and relays each
 * outcome to the stored callback. Cancel, back and every outcome except a grant finish the
 * activity, and finish clears the static callback.
 */
package com.dorvito.capturefree.recorder.module.permission.window;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewStub;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorvito.capturefree.recorder.R;
import com.dorvito.capturefree.recorder.base.activity.BaseActivity;
import com.dorvito.capturefree.recorder.base.permission.window.WindowPermissionActivity;
import com.dorvito.capturefree.recorder.base.permission.window.WindowPermissionActivity.WindowPermissionCallback;
import com.dorvito.screen.recorder.main.miui.PermissionGuide;
import com.dorvito.screen.recorder.main.miui.PermissionGuideProvider;
import com.dorvito.screen.recorder.main.recorder.permission.PermissionReporter;
import com.dorvito.screen.recorder.utils.Logger;
import com.dorvito.screen.recorder.prefs.AppPreferences;

/**
 * 从应用启动的窗口权限引导
 */
public class WindowPermissionAppLaunchGuideActivity extends BaseActivity implements View.OnClickListener {
    /**
     * A missing or empty value for this extra makes onCreate finish without showing anything.
     */
    private static final String EXTRA_SOURCE = "extra_source";

    private View guideView;
    /**
     * Because the field is static, a later start replaces the callback for any instance still
     * open; the field stays set until finish clears it.
     */
    private static WindowPermissionCallback callback;

    private String source;
    /**
     * Set in resetView and read by both click paths for reporting, so resetView must run before
     * any button click is delivered.
     */
    private CheckBox checkBox;

    public static void start(Context context, String source, WindowPermissionCallback cb) {
        callback = cb;
        Intent intent = new Intent(context, WindowPermissionAppLaunchGuideActivity.class);
        // The callback is stored even when the source is empty, but onCreate then finishes, and
        // finish drops the callback again.
        if (!TextUtils.isEmpty(source)) {
            intent.putExtra(EXTRA_SOURCE, source);
        }
        if (!(context instanceof Activity)) {
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.durec_window_permission_guide_layout);
        Intent intent = getIntent();
        if (intent == null) {
            finish();
            return;
        }
        source = intent.getStringExtra(EXTRA_SOURCE);
        // The source drives both reporting and the "settings" layout variant, so the screen is not
        // shown without one.
        if (TextUtils.isEmpty(source)) {
            finish();
            return;
        }
        resetView();
        PermissionReporter.reportFloatingGuideShow(source);
    }

    private void resetView() {
        // The stub can be inflated only once, and after inflation it is gone from the hierarchy,
        // so the inflated view is cached.
        if (guideView == null) {
            guideView = ((ViewStub) findViewById(R.id.guide_view)).inflate();
        }
        TextView tips = (TextView) guideView.findViewById(R.id.durec_window_permission_guide_tips);
        String appName = getString(R.string.app_name);
        tips.setText(getString(R.string.durec_turn_on_pop_window_prompt, appName));
        ImageView gif = (ImageView) guideView.findViewById(R.id.durec_window_permission_guide_gif);
        loadGuideGif(gif);
        // These lookups go through the activity's whole content view, which includes the guide
        // inflated just above.
        TextView okButton = (TextView) findViewById(R.id.durec_ok_btn);
        okButton.setOnClickListener(this);
        TextView cancelButton = (TextView) findViewById(R.id.durec_cancel_btn);
        cancelButton.setOnClickListener(this);
        TextView singleButton = (TextView) findViewById(R.id.durec_single_ok_btn);
        singleButton.setOnClickListener(this);
        final View checkBoxGroup = findViewById(R.id.durec_window_permission_guide_checkbox_group);
        checkBox = (CheckBox) findViewById(R.id.durec_window_permission_guide_checkbox);
        checkBox.setChecked(AppPreferences.getInstance(this).isWindowPermissionGuideChecked());
        // The toggle flips the stored preference rather than the checkbox state and writes the
        // result to both. For example, a stored true makes the checkbox and the preference false.
        checkBoxGroup.setOnClickListener(v -> {
            boolean checked = !AppPreferences.getInstance(WindowPermissionAppLaunchGuideActivity.this).isWindowPermissionGuideChecked();
            checkBox.setChecked(checked);
            AppPreferences.getInstance(WindowPermissionAppLaunchGuideActivity.this).setWindowPermissionGuideChecked(checked);
        });
        // A tap on the box itself is forwarded to the group, so both targets share one toggle and
        // the box's own state change is overwritten from the preference.
        checkBox.setOnClickListener(v -> checkBoxGroup.performClick());

        // From settings only the single OK button is shown. OK and the checkbox group become
        // INVISIBLE and keep their space, while cancel is GONE.
        if (TextUtils.equals(source, "settings")) {
            okButton.setVisibility(View.INVISIBLE);
            cancelButton.setVisibility(View.GONE);
            checkBoxGroup.setVisibility(View.INVISIBLE);
            singleButton.setVisibility(View.VISIBLE);
        }

    }

    private void loadGuideGif(ImageView imageView) {
        PermissionGuide guide = PermissionGuideProvider.getCurrentGuide();
        guide.loadGuideImage(this, imageView);
    }

    @Override
    public void onClick(View v) {
        // Cancel takes the dismissal path; both OK buttons take the request path.
        switch (v.getId()) {
            case R.id.durec_cancel_btn: {
                unregisterQuitReceiver();
                break;
            }
            case R.id.durec_ok_btn:
            case R.id.durec_single_ok_btn: {
                showSettings();
                break;
            }
        }
    }

    private void showSettings() {
        // The checkbox state and the source are reported before the permission request starts.
        PermissionReporter.reportFloatingGuideEnable(checkBox.isChecked(), source);
        WindowPermissionActivity.launch(this, new WindowPermissionCallback() {
            @Override
            public void onRequestGrant() {
                if (callback != null) {
                    callback.onRequestGrant();
                }
                // A grant does not finish this activity. When the current ROM guide needs a manual
                // return, the MiUI overlay is started on top of it.
                if (PermissionGuideProvider.getCurrentGuide().needsManualReturn()) {
                    MiUIWindowPermissionFloatGuideActivity.start(WindowPermissionAppLaunchGuideActivity.this);
                }
            }

            // Denied, cancel, end and error all notify the caller first, then finish.
            @Override
            public void onRequestDenied() {
                if (callback != null) {
                    callback.onRequestDenied();
                }
                finish();
            }

            @Override
            public void onCancel() {
                if (callback != null) {
                    callback.onCancel();
                }
                finish();
            }

            @Override
            public void onRequestEnd() {
                if (callback != null) {
                    callback.onRequestEnd();
                }
                finish();
            }

            @Override
            public void onRequestError() {
                if (callback != null) {
                    callback.onRequestError();
                }
                finish();
            }

        }, "page");
    }

    /**
     * Reports the checkbox state, tells the caller the guide was cancelled, and closes.
     */
    private void unregisterQuitReceiver() {
        PermissionReporter.reportNotiToggle(checkBox.isChecked());
        if (callback != null) {
            callback.onCancel();
        }
        finish();
    }

    /**
     * Back sends the same cancel notification as the cancel button but skips the checkbox report.
     */
    @Override
    public void onBackPressed() {
        Logger.log("WindowPermissionGuideActivity", "onBackPressed" + callback);
        if (callback != null) {
            callback.onCancel();
        }
        finish();
    }

    /**
     * Clearing the static callback after each finish means outcomes arriving later reach no
     * caller, and the static field no longer references it.
     */
    @Override
    public void finish() {
        super.finish();
        callback = null;
    }

    @Override
    protected boolean shouldApplyTheme() {
        return false;
    }

    @Override
    public String getActivityAlias() {
        return "WindowPermissionAppLaunchGuideActivity";
    }
}
