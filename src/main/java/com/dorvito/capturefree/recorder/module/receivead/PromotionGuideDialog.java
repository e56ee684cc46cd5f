/*
 * Shows a dialog that lists the four promotion steps as a vertical progress track with a tip for
 * the current step, and an OK button wired to the caller's listener. currentStep counts completed
 * steps from 0 to 4: rows up to it get the done icon, selected text and pressed line, later rows
 * the undone look. From an Activity context the dialog is shown directly; otherwise the builder is
 * handed to DialogActivity.
 */
package com.dorvito.capturefree.recorder.module.receivead;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dorvito.capturefree.recorder.R;
import com.dorvito.screen.recorder.main.recorder.permission.DialogActivity;
import com.dorvito.screen.recorder.ui.CustomDialog;

public class PromotionGuideDialog {

    private Context context;
    private DialogInterface.OnClickListener confirmListener;
    private int currentStep;
    /**
     * Step labels in display order; row i (counted from 1) shows entry i - 1.
     */
    private int[] stepTextIds;
    /**
     * Tip per currentStep value, keyed 0 through 4, so one more entry than there are steps.
     */
    private SparseIntArray stepTipIds;

    public PromotionGuideDialog(Context context, int currentStep, DialogInterface.OnClickListener
            confirmListener) {
        this.context = context;
        this.currentStep = currentStep;
        this.confirmListener = confirmListener;
        stepTextIds = new int[]{R.string.durec_promotion_guide_set,
                R.string.durec_promotion_guide_generate,
                R.string.durec_promotion_guide_share,
                R.string.durec_promotion_guide_fill};
        stepTipIds = new SparseIntArray();
        stepTipIds.put(0, R.string.durec_promotion_guide_not_set_tip);
        stepTipIds.put(1, R.string.durec_promotion_set_success);
        stepTipIds.put(2, R.string.durec_promotion_guide_has_generate_tip);
        stepTipIds.put(3, R.string.durec_ytb_first_share_promoted_video_to_ytb_prompt);
        stepTipIds.put(4, R.string.durec_promotion_guide_submit_url_tip);
    }

    public void show() {
        LayoutInflater inflater = LayoutInflater.from(context);
        View baseInfoView = inflater.inflate(R.layout.durec_receive_ad_showtime_product_introduction, null);
        TextView tvStepTip = (TextView) baseInfoView.findViewById(R.id.tv_step_tip);
        // The tip is chosen by currentStep alone.
        tvStepTip.setText(stepTipIds.get(currentStep));
        LinearLayout llStepContainer = (LinearLayout) baseInfoView.findViewById(R.id.ll_step_container);
        int stepSize = stepTextIds.length;
        for (int i = 1; i <= stepSize; i++) {
            View itemView = inflater.inflate(R.layout.
                    durec_receive_ad_showtime_product_baseinfo_item, null);
            TextView tvStepDes = (TextView) itemView.findViewById(R.id.tv_step_des);
            tvStepDes.setText(stepTextIds[i - 1]);

            ImageView ivIcon = (ImageView) itemView.findViewById(R.id.iv_icon);
            View ivLine = itemView.findViewById(R.id.iv_line);
            // The last row drops its connector line since nothing follows it.
            ivLine.setVisibility(i == stepSize ? View.GONE : View.VISIBLE);
            // With currentStep 2, rows 1 and 2 show as done and rows 3 and 4 as undone; 0 marks
            // none and 4 marks all.
            if (i <= currentStep) {
                tvStepDes.setSelected(true);
                ivIcon.setImageResource(R.drawable.durec_promotion_guide_done);
                ivLine.setBackgroundResource(R.drawable.durec_bg_promotion_step_line_press);
            } else {
                tvStepDes.setSelected(false);
                ivIcon.setImageResource(R.drawable.durec_promotion_guide_undone);
                ivLine.setBackgroundResource(R.drawable.durec_bg_promotion_step_line_normal);
            }
            llStepContainer.addView(itemView);
        }

        // Back can cancel the dialog, but a tap outside it cannot.
        CustomDialog.DialogBuilder dialogBuilder = new CustomDialog.DialogBuilder(context)
                .setView(baseInfoView)
                .setCancelable(true)
                .setCanceledOnTouchOutside(false)
                .setPositiveButton(R.string.durec_common_ok, confirmListener);
        // Without an Activity the builder is passed to DialogActivity.launch instead of being
        // shown here.
        if (context instanceof Activity) {
            dialogBuilder.build(context).show();
        } else {
            DialogActivity.launch(context, dialogBuilder, true, false, null, "");
        }
    }
}
