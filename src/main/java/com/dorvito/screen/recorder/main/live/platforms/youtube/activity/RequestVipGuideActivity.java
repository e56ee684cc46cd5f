/*
 * Shows the requirement guide for the request screen. The boolean "show_apply" extra, set by the
 * two start methods, decides whether the start button appears; tapping it opens
 * RequestVipActivity, marks the guide as applied in prefs, reports the tap and finishes the guide.
 * Two requirement items open the same embedding-info dialog built by resetView.
 */
package com.dorvito.screen.recorder.main.live.platforms.youtube.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.dorvito.capturefree.recorder.R;
import com.dorvito.screen.recorder.FeatureFlags;
import com.dorvito.screen.recorder.QuitReceiverActivity;
import com.dorvito.screen.recorder.TitleBar;
import com.dorvito.screen.recorder.main.live.common.analytics.LiveReport;
import com.dorvito.screen.recorder.main.live.tools.LiveToolsPrefs;
import com.dorvito.screen.recorder.ui.CustomDialog;

public class RequestVipGuideActivity extends QuitReceiverActivity {
    public static void startWithApply(Context context) {
        Intent guideIntent = new Intent(context, RequestVipGuideActivity.class);
        guideIntent.putExtra("show_apply", true);
        context.startActivity(guideIntent);
    }

    public static void start(Context context) {
        Intent guideIntent = new Intent(context, RequestVipGuideActivity.class);
        guideIntent.putExtra("show_apply", false);
        context.startActivity(guideIntent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.rate_view);
        // The icon follows FeatureFlags.rushGamingEnabled and is read once, at creation.
        findViewById(R.id.rush_gaming_vip_icon).setVisibility((FeatureFlags.rushGamingEnabled ? View.VISIBLE : View.GONE));
        TitleBar.of(this)
                .setTitle(appstacks.message.R.string.Base_TextAppearance_AppCompat_Widget_Switch)
                .setOnBackListener(this);
        // Defaults to false, so a launch without the extra hides the button.
        boolean showApply = getIntent().getBooleanExtra("show_apply", false);
        View startBtn = findViewById(R.id.start);
        if (showApply) {
            startBtn.setVisibility(View.VISIBLE);
            startBtn.setOnClickListener(view -> {
                // The request screen is opened before the guide finishes, so back from it does not
                // return to the guide.
                RequestVipActivity.start(RequestVipGuideActivity.this);
                LiveToolsPrefs.getInstance(RequestVipGuideActivity.this).markVipGuideApplied();
                LiveReport.reportVeriGuideApply();
                finish();
            });
        } else {
            startBtn.setVisibility(View.GONE);
        }
        findViewById(R.id.requirements_embed_info).setOnClickListener(view -> {
            resetView();
        });
        findViewById(R.id.requirements_text_3).setOnClickListener(view -> {
            resetView();
        });
        TextView textView = (TextView) findViewById(R.id.requirements_text_2);
        // 100 matches the subscriber threshold checked in RequestVipActivity's VipStatusChecker.
        textView.setText(getString(R.string.durec_streamer_sub_nums, 100));
    }

    /**
     * Builds a new dialog on each tap, inserting the caption string into the embedded-detail text;
     * its button only dismisses it.
     */
    private void resetView() {
        View embedInfoView = LayoutInflater.from(RequestVipGuideActivity.this).inflate(R.layout.durec_embed_info_dialog_layout, null);
        TextView embedInfoText = (TextView) embedInfoView.findViewById(R.id.embed_info_text);
        String caption = getString(appstacks.message.R.string.Base_TextAppearance_AppCompat_Widget_TextView_SpinnerItem);
        embedInfoText.setText(getString(R.string.durec_request_vip_require_embedded_detail, caption));
        new CustomDialog.DialogBuilder(RequestVipGuideActivity.this)
                .setView(embedInfoView)
                .setCancelable(true)
                .setContentWidth(-1)
                .setPositiveButton(appstacks.message.R.string.TextAppearance_AppCompat_Widget_ActionBar_Menu, (dialog, which) -> dialog.dismiss()).show();
    }
    @Override
    protected String applyStoredLocale() {
        return "youtube";
    }

    @Override
    public String getActivityAlias() {
        return "request_vip_guide_act";
    }
}
