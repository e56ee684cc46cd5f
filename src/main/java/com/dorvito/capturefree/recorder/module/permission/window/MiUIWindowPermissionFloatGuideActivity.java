/*
 * Shows a short-lived overlay that tells the user to turn on the pop-up window permission, then
 * closes itself. onCreate sets the shared guide layout and schedules unregisterQuitReceiver 500 ms
 * later. That method inflates the guidance stub, sets the hint text and makes the close button,
 * the root view and the back key finish the activity. It also schedules an automatic finish 5000
 * ms later, so the overlay goes away even if the user never touches it.
 */
package com.dorvito.capturefree.recorder.module.permission.window;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewStub;
import android.widget.TextView;

import com.dorvito.capturefree.recorder.R;
import com.dorvito.capturefree.recorder.base.activity.BaseActivity;
import com.dorvito.screen.recorder.utils.BackKeyMonitor;
import com.dorvito.screen.recorder.utils.ThreadUtils;

public class MiUIWindowPermissionFloatGuideActivity extends BaseActivity {

    /**
     * Holds the view inflated from the ViewStub, so the stub is inflated at most once even if
     * unregisterQuitReceiver runs again.
     */
    private View guidanceView;

    public static void start(Context context) {
        Intent intent = new Intent(context, MiUIWindowPermissionFloatGuideActivity.class);
        // A non-Activity context has no task of its own to start into, so FLAG_ACTIVITY_NEW_TASK
        // is needed for startActivity to succeed from a service or application context.
        if (!(context instanceof Activity)) {
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.durec_window_permission_guide_layout);
        showSettings();
    }

    private void showSettings() {
        ThreadUtils.runDelayed(() -> {
            unregisterQuitReceiver();
        }, 500);
    }

    private void unregisterQuitReceiver() {
        // After inflation the stub is replaced in the hierarchy and findViewById would no longer
        // find it, so the cached view must be reused instead of inflating again.
        if (guidanceView == null) {
            guidanceView = ((ViewStub) findViewById(R.id.miui_guidance_view)).inflate();
        }
        View root = guidanceView.findViewById(R.id.miui_guidance_root_view);
        TextView hint = (TextView) guidanceView.findViewById(R.id.hint);
        hint.setText(R.string.durec_guide_open_popup_window_permission_text);
        guidanceView.findViewById(R.id.close).setOnClickListener(view -> finish());
        root.setOnClickListener(view -> finish());
        // The 5000 ms timer starts 500 ms after onCreate, so the overlay closes about 5.5 s after
        // launch unless the user closes it first.
        ThreadUtils.runDelayed(this::finish, 5000);
        observeBackKey();
    }

    private void observeBackKey() {
        // The handler finishes the activity and returns true to BackKeyMonitor.
        BackKeyMonitor.start(this, "MiUIWindowPermissionFloatGuideActivity", () -> {
            finish();
            return true;
        });
    }

    /**
     * Every exit path ends here: the close button, a root tap, the back key and the 5 s timer.
     */
    @Override
    public void finish() {
        super.finish();
        // 取消退出动画
        overridePendingTransition(0, 0);
    }

    @Override
    protected boolean shouldApplyTheme() {
        return false;
    }

    @Override
    public String getActivityAlias() {
        return "MiUIWindowPermissionFloatGuideActivity";
    }
}
