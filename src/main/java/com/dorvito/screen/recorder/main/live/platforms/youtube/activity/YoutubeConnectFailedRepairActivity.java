/*
 * Repairs a failed YouTube live connection by rerunning the parent's web sign-in flow, with a
 * stored flag and an exit prompt added on top. launch clears that flag and then starts the page.
 * The parent calls resetView once the live dashboard has loaded; the override here shows a toast,
 * sets the flag again and closes the page. Until then, a back press opens a confirmation dialog
 * instead of leaving.
 */
package com.dorvito.screen.recorder.main.live.platforms.youtube.activity;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import appstacks.message.R;

import com.dorvito.screen.recorder.main.live.tools.LiveToolsPrefs;
import com.dorvito.screen.recorder.ui.CustomDialog;
import com.dorvito.screen.recorder.ui.ToastUtils;

public class YoutubeConnectFailedRepairActivity extends YoutubeLiveEnabledActivity {

    private boolean leaveConfirmed = false;

    public static void launch(Context context) {
        // Cleared before the page starts. Only resetView sets it back to true, so leaving through
        // the dialog or any other early exit leaves it false.
        LiveToolsPrefs.getInstance(context).setRcyffEnabled(false);
        Intent intent = new Intent(context, YoutubeConnectFailedRepairActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected void resetView() {
        ToastUtils.showLong(R.string.Base_Widget_AppCompat_Light_ActionBar_TabText);
        // Set before finish so that any later back press skips the dialog and goes to the parent's
        // handling.
        leaveConfirmed = true;
        // The flag is set again only on this success path, which the parent reaches when the
        // dashboard has fully loaded.
        LiveToolsPrefs.getInstance(this).setRcyffEnabled(true);
        finish();
    }

    @Override
    public void onBackPressed() {
        // Until the repair succeeds, back opens the warning dialog instead of closing the page.
        if (!leaveConfirmed) {
            showSettings();
        } else {
            // Passes to the parent's handler, which still ignores back while its own exit gate is
            // closed.
            super.onBackPressed();
        }
    }

    // Asks for confirmation before leaving the repair page unfinished.
    private void showSettings() {
        View contentView = LayoutInflater.from(this)
                .inflate(com.dorvito.capturefree.recorder.R.layout.durec_emoji_dialog_layout, null);
        contentView.findViewById(com.dorvito.capturefree.recorder.R.id.emoji_title).setVisibility(View.GONE);
        ImageView iconView = (ImageView) contentView.findViewById(com.dorvito.capturefree.recorder.R.id.emoji_icon);
        iconView.setImageResource(com.dorvito.capturefree.recorder.R.drawable.durec_delete_dialog_icon);

        contentView.findViewById(com.dorvito.capturefree.recorder.R.id.emoji_title).setVisibility(View.GONE);
        TextView warningText = (TextView) contentView.findViewById(com.dorvito.capturefree.recorder.R.id.emoji_message);
        warningText.setText(com.dorvito.capturefree.recorder.R.string.durec_leave_fix_youtube_connect_problem_page_warning);

        // The positive button shows an interruption warning, dismisses the dialog and finishes
        // without setting the flag again. The negative button has no listener of its own.
        new CustomDialog.DialogBuilder(this)
                .setTitle(null)
                .setView(contentView)
                .setCloseButtonVisible(true)
                .setPositiveButton(R.string.RtlUnderlay_Widget_AppCompat_ActionButton_Overflow, (dialog, which) -> {
                    ToastUtils.showLong(com.dorvito.capturefree.recorder.R.string.durec_interrupt_fix_youtube_connect_problem_warning);
                    dialog.dismiss();
                    finish();
                })
                .setNegativeButton(R.string.RtlOverlay_Widget_AppCompat_Search_DropDown, null)
                .show();
    }

    @Override
    public String getActivityAlias() {
        return "Youtube连接失败修复页面";
    }
}
