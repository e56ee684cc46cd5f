/*
 * Builds and shows the YouTube live dialogs, each on the given Activity: an account verification
 * prompt, a connect-failed repair prompt and a live guide prompt. The verification dialog uses a
 * shared one-element flag between its key listener and its dismiss listener. That flag decides
 * whether closing the dialog opens the live-enabled screen. Both the connect-failed and guide
 * dialogs use the CustomDialog builder, and the connect-failed layout is filled by one private
 * helper. Each dialog that leads somewhere reports the step through LiveReport, LiveToolsReporter
 * or YoutubeLiveReport.
 */
package com.dorvito.screen.recorder.main.live.platforms.youtube.analytics;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dorvito.capturefree.recorder.R;
import com.dorvito.screen.recorder.main.live.common.analytics.LiveReport;
import com.dorvito.screen.recorder.main.live.platforms.youtube.activity.YoutubeConnectFailedRepairActivity;
import com.dorvito.screen.recorder.main.live.platforms.youtube.activity.YoutubeLiveEnabledActivity;
import com.dorvito.screen.recorder.main.live.platforms.youtube.activity.report.YoutubeLiveReport;
import com.dorvito.screen.recorder.main.live.tools.analytics.LiveToolsReporter;
import com.dorvito.screen.recorder.ui.CustomDialog;
import com.dorvito.screen.recorder.ui.ToastUtils;
import com.dorvito.screen.recorder.utils.NetworkUtils;

public class YoutubeDialogs {

    /**
     * Shows a titleless emoji dialog with a formatted message. Any close except one made with the
     * back key then opens the live-enabled screen.
     */
    public static void showNeedVerifiedDialog(final Activity activity) {
        final CustomDialog dialog = new CustomDialog(activity);
        dialog.setTitle((String) null);
        dialog.setCanceledOnTouchOutside(true);

        View view = LayoutInflater.from(activity).inflate(R.layout.durec_emoji_dialog_layout, null);
        View titleView = view.findViewById(R.id.emoji_title);
        titleView.setVisibility(View.GONE);
        // The layout must contain the emoji_message and emoji_icon views, since they are used
        // without null checks.
        TextView message = (TextView) view.findViewById(R.id.emoji_message);
        ImageView emojiIcon = (ImageView) view.findViewById(R.id.emoji_icon);
        message.setText(activity.getString(R.string.durec_need_verified_youtube_account_prompt,
                activity.getString(appstacks.message.R.string.Base_TextAppearance_AppCompat_Widget_TextView_SpinnerItem)));
        emojiIcon.setImageResource(R.drawable.durec_emoji_smile);

        dialog.setContent(view);
        // The button only dismisses; the dismiss listener below decides what comes next.
        dialog.setButton(appstacks.message.R.string.RtlUnderlay_Widget_AppCompat_ActionButton_Overflow, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        // set when the dialog is left with the back key, so no follow-up screen is opened
        final boolean[] back = {false};
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // Closing by the button or by a touch outside leaves the flag false, so the
                // live-enabled screen opens; a back press first sets it true and skips that.
                if (!back[0]) {
                    startLiveEnabledActivity(activity);
                }
            }
        });

        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    back[0] = true;
                }
                // Returning false leaves the key to the dialog's own handling, so back can still
                // close it, with the flag already set when the dismiss listener runs.
                return false;
            }
        });

        dialog.show();
        LiveReport.reportLiveNoVerification();

    }

    /**
     * Starts the screen with request code 1, so the result comes back to the calling Activity's
     * onActivityResult. It also records the confirm step.
     */
    private static void startLiveEnabledActivity(Activity activity) {
        Intent intent = new Intent(activity, YoutubeLiveEnabledActivity.class);
        activity.startActivityForResult(intent, 1);
        LiveReport.reportNoVerificationConfirm();
    }

    /**
     * Shows a title, a message and up to two optional lines. A null or empty subMessage or attentionText
     * is hidden.
     */
    private static void showConnectFailedDialog(Activity activity, String title, String message, String subMessage,
                                                String attentionText, View.OnClickListener confirmListener) {
        View view = LayoutInflater.from(activity).inflate(R.layout.durec_youtube_connect_failed_dialog, null);
        TextView messageView = (TextView) view.findViewById(R.id.message);
        TextView subMessageView = (TextView) view.findViewById(R.id.sub_message);
        TextView titleView = (TextView) view.findViewById(R.id.title);
        TextView attentionView = (TextView) view.findViewById(R.id.attention);
        titleView.setText(title);

        // lastView ends as the lowest visible text view, so the bottom margin below lands under
        // whichever line is shown last.
        View lastView = messageView;
        messageView.setText(message);
        if (TextUtils.isEmpty(subMessage)) {
            subMessageView.setVisibility(View.GONE);
        } else {
            subMessageView.setText(subMessage);
            subMessageView.setVisibility(View.VISIBLE);
            lastView = subMessageView;
        }
        if (TextUtils.isEmpty(attentionText)) {
            attentionView.setVisibility(View.GONE);
        } else {
            attentionView.setText(attentionText);
            attentionView.setVisibility(View.VISIBLE);
            lastView = attentionView;
        }
        // Example: a subMessage with an empty attentionText gives the sub message the margin. The
        // cast requires these views to sit in a LinearLayout.
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) lastView.getLayoutParams();
        layoutParams.bottomMargin = activity.getResources().getDimensionPixelOffset(R.dimen.durec_live_ytb_repair_dialog_margin_bottom);
        lastView.setLayoutParams(layoutParams);

        final CustomDialog dialog = new CustomDialog.DialogBuilder(activity)
                .setTitle(null)
                .setContentView(view)
                .setCanceledOnTouchOutside(true)
                .setCancelable(true)
                .setWidth(activity.getResources().getDimensionPixelOffset(R.dimen.durec_youtube_connect_failed_dialog_width))
                .build();

        // Without a network, the click only shows a toast and keeps the dialog open, so the user
        // can retry. The listener runs only after a successful dismiss.
        view.findViewById(R.id.confirm_btn).setOnClickListener(v -> {
            if (!NetworkUtils.checkNetwork(activity, false)) {
                ToastUtils.show(R.string.durec_network_error);
                return;
            }

            dialog.dismiss();
            // A null confirmListener makes the button a plain close once the network check passes.
            if (confirmListener != null) {
                confirmListener.onClick(v);
            }
        });

        dialog.show();
    }

    /**
     * Fills the connect-failed dialog with a title, a formatted message, a formatted sub message
     * and the 24-hour-limit attention line. Confirming reports the click and launches the repair
     * screen.
     */
    public static void showConnectFailedRepair(Activity activity) {
        String title = activity.getString(appstacks.message.R.string.Widget_Compat_NotificationActionContainer);
        String message = activity.getString(appstacks.message.R.string.Widget_AppCompat_Toolbar,
                activity.getString(appstacks.message.R.string.Base_TextAppearance_AppCompat_Widget_TextView_SpinnerItem));
        String subMessage = activity.getString(appstacks.message.R.string.Widget_AppCompat_Toolbar_Button_Navigation,
                "https://www.youtube.com/live_dashboard",
                activity.getString(appstacks.message.R.string.Base_TextAppearance_AppCompat_Widget_TextView_SpinnerItem));
        String attentionText = activity.getString(R.string.durec_start_live_guide_message_24_hour_limit);
        showConnectFailedDialog(activity, title, message, subMessage, attentionText, v -> {
            LiveToolsReporter.reportCreateFailRepairClick();
            YoutubeConnectFailedRepairActivity.launch(activity);
        });
    }

    /**
     * Shows a single-text guide dialog whose button label uses the same string as its title.
     */
    public static void showLiveGuideDialog(Activity activity) {
        String title = activity.getString(appstacks.message.R.string.Widget_MaterialComponents_Button_TextButton_Icon);
        String message = activity.getString(appstacks.message.R.string.Widget_MaterialComponents_CardView);

        TextView contentView = (TextView) LayoutInflater.from(activity)
                .inflate(R.layout.durec_single_textview, null);
        contentView.setText(message);

        final CustomDialog dialog = new CustomDialog.DialogBuilder(activity)
                .setTitle(title)
                .setContentView(contentView)
                .setCanceledOnTouchOutside(true)
                .setCancelable(true)
                .build();
        // The button turns on the live entry setting in YouTubeLiveSettings, then shows a toast
        // and reports the click. It closes the outer dialog, not the dialog1 passed in.
        dialog.setButton(appstacks.message.R.string.Widget_MaterialComponents_Button_TextButton_Icon, (dialog1, which) -> {
            YouTubeLiveSettings.getInstance(activity.getApplicationContext()).setLiveEntryEnabled(true);
            ToastUtils.show(appstacks.message.R.string.Widget_MaterialComponents_Button_UnelevatedButton_Icon);
            YoutubeLiveReport.reportFixConfusionTimeClick();
            dialog.dismiss();
        });
        dialog.show();
    }

}
