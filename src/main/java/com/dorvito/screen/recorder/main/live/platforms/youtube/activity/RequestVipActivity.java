/*
 * Collects an email, an fbAccount, a chosen playlist item and free-text notes, all stored in
 * LiveToolsPrefs, and submits them once a background channel check passes. onCreate loads the
 * stored values into both the working fields and their saved* copies. The edit dialogs and the
 * playlist picker change only the working fields, and hasUnsavedChanges compares the two sets.
 * commitRequest validates local state, enters the submitting state and runs VipStatusChecker; its
 * main-thread result either shows a failure dialog or calls submitRequest, whose success writes
 * the values back to prefs and to the saved* fields. The submitting flag gates every asynchronous
 * callback, so a back press during a check or request drops its later result.
 */
package com.dorvito.screen.recorder.main.live.platforms.youtube.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorvito.capturefree.recorder.R;
import com.dorvito.capturefree.recorder.api.model.base.ApiResponse;
import com.dorvito.capturefree.recorder.api.playlist.Playlist.PlaylistItem;
import com.dorvito.capturefree.recorder.request.core.BaseRequest;
import com.dorvito.capturefree.recorder.file.FileInfoSaveRequest;
import com.dorvito.screen.recorder.QuitReceiverActivity;
import com.dorvito.screen.recorder.TitleBar;
import com.dorvito.screen.recorder.main.donation.ui.dialog.EditDialog;
import com.dorvito.screen.recorder.main.live.common.analytics.LiveReport;
import com.dorvito.screen.recorder.main.live.platforms.youtube.YouTubeApi;
import com.dorvito.screen.recorder.main.live.platforms.youtube.analytics.YouTubeLiveSettings;
import com.dorvito.screen.recorder.main.live.platforms.youtube.analytics.YoutubeReport;
import com.dorvito.screen.recorder.main.live.platforms.youtube.tools.YouTubeLivePlatform;
import com.dorvito.screen.recorder.main.live.tools.LiveToolsPrefs;
import com.dorvito.screen.recorder.ui.CustomDialog;
import com.dorvito.screen.recorder.ui.ToastUtils;
import com.dorvito.screen.recorder.utils.NetworkUtils;
import com.dorvito.screen.recorder.utils.ThreadUtils;

import java.util.regex.Pattern;

public class RequestVipActivity extends QuitReceiverActivity {
    private static final Pattern emailPattern = Pattern.compile("^\\w+((-\\w+)|(\\.\\w+))*@[A-Za-z0-9]+(([.-])[A-Za-z0-9]+)*\\.[A-Za-z0-9]+$");
    private View loadingView;
    private TextView emailText;
    private TextView fbAccountText;
    private TextView oftenPlayText;
    private TextView submitButton;
    private EditText notesEdit;
    private EditDialog emailDialog;
    private EditDialog fbAccountDialog;
    /**
     * True from resetView until showSettings; the checker and request callbacks return early when
     * it is false.
     */
    private boolean submitting = false;
    /**
     * Working values that the dialogs and picker edit; commitRequest takes a snapshot of them at
     * submit time.
     */
    private String email;
    private String fbAccount;
    private PlaylistItem vipInfo;
    /**
     * Last persisted values, compared by hasUnsavedChanges and refreshed only after a successful
     * submission on a screen that is not finishing.
     */
    private String savedEmail;
    private String savedFbAccount;
    private PlaylistItem savedVipInfo;
    private String savedNotes;
    /**
     * Created lazily by commitRequest and replaced with a new one once stop() has made it
     * inactive.
     */
    private VipStatusChecker statusChecker;

    public static void start(Context context) {
        context.startActivity(new Intent(context, RequestVipActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With status 3 the screen shows a toast and finishes before any layout or view field is
        // set up, so onStop then finds statusChecker still null.
        int status = LiveToolsPrefs.getInstance(this).getVipStatus();
        if (status == 3) {
            ToastUtils.show(R.string.durec_vip_gained);
            finish();
            return;
        }
        setContentView(R.layout.msc_view_toolbar);
        TitleBar.of(this)
                .setTitle(appstacks.message.R.string.Base_Theme_AppCompat)
                .setIcon(R.drawable.durec_white_question_mark, (view) -> {
                    RequestVipGuideActivity.start(this);
                })
                .setOnBackListener(this);
        TextView statementText = findViewById(com.calrevel.R.id.abc_screen_simple);
        String channelDescription = YouTubeLiveSettings.getInstance(this).getLiveChatToken();
        statementText.setText(channelDescription);
        findViewById(R.id.item_edit_mail).setOnClickListener(this::editEmail);
        emailText = findViewById(R.id.item_email);
        findViewById(R.id.item_edit_fb_account).setOnClickListener(this::editFbAccount);
        fbAccountText = findViewById(R.id.item_fb_account);
        findViewById(R.id.item_edit_often_play).setOnClickListener(this::editOftenPlay);
        oftenPlayText = findViewById(R.id.item_often_play);

        notesEdit = findViewById(R.id.edit_notes);

        submitButton = findViewById(R.id.submit);
        submitButton.setOnClickListener(this::commitRequest);

        loadingView = findViewById(R.id.loading_ui);

        // The chained assignment gives the label, the working field and the saved copy the same
        // stored value, so hasUnsavedChanges starts out false.
        emailText.setText(email = savedEmail = LiveToolsPrefs.getInstance(this).getVipEmail());
        fbAccountText.setText(fbAccount = savedFbAccount = LiveToolsPrefs.getInstance(this).getVipFbAccount());
        vipInfo = savedVipInfo = LiveToolsPrefs.getInstance(this).getOftenPlay();
        if (vipInfo != null) {
            oftenPlayText.setVisibility(View.VISIBLE);
            oftenPlayText.setText(vipInfo.title);
        } else {
            oftenPlayText.setVisibility(View.GONE);
        }
        notesEdit.setText((savedNotes = LiveToolsPrefs.getInstance(this).getVipNotes()));

        // Status 1 shows the submit_application text; every other status shows the resubmit text.
        updateSubmitButton(status);
    }

    @Override
    protected void onStop() {
        // Marks the checker inactive so a result still pending is discarded rather than delivered
        // to a stopped screen.
        if (statusChecker != null) {
            statusChecker.stop();
        }

        super.onStop();
    }

    void updateSubmitButton(int status) {
        if (status == 1) {
            submitButton.setText(R.string.submit_application);
        } else {
            submitButton.setText(R.string.resubmit_allication);
        }
    }

    /**
     * Enters the submitting state; showSettings leaves it, and every asynchronous callback reads
     * the flag before acting.
     */
    void resetView() {
        submitting = true;
        loadingView.setVisibility(View.VISIBLE);
    }

    void showSettings() {
        submitting = false;
        loadingView.setVisibility(View.GONE);
    }

    @Override
    public void onBackPressed() {
        // A back press during submission only hides the overlay and clears the flag, so pending
        // callbacks return early; a second press then runs the normal unsaved-change check.
        if (submitting) {
            showSettings();
        } else if (hasUnsavedChanges()) {
            showExitDialog();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * TextUtils.equals treats two nulls as equal, so fields loaded as null count as unchanged
     * until they are edited. Notes are read live from the EditText, because no working field holds
     * them.
     */
    private boolean hasUnsavedChanges() {
        if (!TextUtils.equals(email, savedEmail)) {
            return true;
        }

        if (!TextUtils.equals(fbAccount, savedFbAccount)) {
            return true;
        }

        if (!PlaylistItem.isSameItem(vipInfo, savedVipInfo)) {
            return true;
        }

        if (!TextUtils.equals(notesEdit.getText().toString(), savedNotes)) {
            return true;
        }

       return false;
    }

    public void editEmail(View v) {
        // Built once and reused; its starting value comes from prefs at build time, not from the
        // current email field.
        if (emailDialog == null) {
            emailDialog = new EditDialog.Builder(this)
                    .setTitle(getString(R.string.mail_box))
                    .setValue(LiveToolsPrefs.getInstance(this).getVipEmail())
                    .setInputType(InputType.TYPE_CLASS_TEXT)
                    .setAdjustSoftInput(true)
                    .setValidator(new EditDialog.InputValidator() {
                        @Override
                        public boolean isValid(String value) {
                            // The validator also commits the value: only a matching value updates
                            // the label and the field, while a non-matching one shows
                            // mailbox_error and leaves email unchanged.
                            if (emailPattern.matcher(value).matches()) {
                                emailText.setText(value);
                                email = value;
                                return true;
                            } else {
                                ToastUtils.show(R.string.mailbox_error);
                                return false;
                            }
                        }
                    })
                    .build();
        }

        emailDialog.show();
    }

    public void editFbAccount(View v) {
        if (fbAccountDialog == null) {
            fbAccountDialog = new EditDialog.Builder(this)
                    .setTitle(getString(R.string.facebook_account))
                    .setSubtitle(getString(R.string.facebook_account_detail))
                    .setValue(LiveToolsPrefs.getInstance(this).getVipFbAccount())
                    .setInputType(InputType.TYPE_CLASS_TEXT)
                    .setAdjustSoftInput(true)
                    .setValidator(new EditDialog.InputValidator() {
                        @Override
                        public boolean isValid(String value) {
                            // Any value is accepted here, including empty; commitRequest later
                            // rejects an empty fbAccount.
                            fbAccountText.setText(value);
                            fbAccount = value;
                            return true;
                        }
                    })
                    .build();
        }

        fbAccountDialog.show();
    }

    public void editOftenPlay(View v) {
        // A new picker is created on each click. An item with an empty title hides the label but
        // is still stored as vipInfo.
        YouTubeLivePlatform livePlatform = new YouTubeLivePlatform(this);
        livePlatform.setResultCallback(item -> {
            PlaylistItem vipInfo = (PlaylistItem) item;
            if (TextUtils.isEmpty(vipInfo.title)) {
                oftenPlayText.setVisibility(View.GONE);
            } else {
                oftenPlayText.setVisibility(View.VISIBLE);
                oftenPlayText.setText(vipInfo.title);
            }
            RequestVipActivity.this.vipInfo = vipInfo;
        });
        livePlatform.show();
        LiveReport.reportVeriEditGameClick();
    }

    public void commitRequest(View v) {
        // The reject time and the status are read fresh from prefs on each tap.
        long vipRejectTime = LiveToolsPrefs.getInstance(this).getVipRejectTime();
        final int status = LiveToolsPrefs.getInstance(this).getVipStatus();

        // The report comes before the network check, so every tap is counted, even one that is
        // refused.
        reportRequestType(status);
        if (!NetworkUtils.isNetworkAvailable(this)) {
            ToastUtils.show(R.string.durec_network_error);
            return;
        }

        // Status 4 blocks resubmission only while the current time is before the stored reject
        // time. For example, a reject time one hour ahead shows the rejected dialog, whose button
        // finishes the screen.
        if (status == 4 && System.currentTimeMillis() < vipRejectTime) {
            showRejectedDialog();
            return;
        }

        String channelId = LiveToolsPrefs.getInstance(this).getChannelId();
        // The values are copied to finals so that edits made while the check runs do not change
        // what gets submitted; playlistId is "" when no item is chosen.
        final PlaylistItem vipInfo = this.vipInfo;
        String playlistId = vipInfo == null ? "" : vipInfo.id;
        final String email = this.email;
        final String fbAccount = this.fbAccount;
        // These checks run before resetView, so an empty email or fbAccount aborts without
        // entering the submitting state.
        if (TextUtils.isEmpty(email)) {
            ToastUtils.show(R.string.mailbox_required);
            return;
        }
        if (TextUtils.isEmpty(fbAccount)) {
            ToastUtils.show(R.string.facebook_account_required);
            return;
        }

        final String notes = notesEdit.getText().toString();

        resetView();
        // The checker is reused across submissions until it is stopped. Passing a new callback
        // while a check runs redirects that check's result to the new callback.
        if (statusChecker == null || !statusChecker.active) {
            statusChecker = new VipStatusChecker();
        }
        statusChecker.check(new VipStatusChecker.ResultCallback() {
            @Override
            public void onResult(boolean subscriberEnough, boolean embeddedEnabled) {
                // The result is dropped if the user backed out of the submission while the check
                // was running.
                if (!submitting) {
                    return;
                }

                if (!subscriberEnough || !embeddedEnabled) {
                    // A message is built only for a failed condition; the 100 format argument is
                    // the same threshold the checker applies.
                    String subFailure = subscriberEnough ? null : getString(R.string.durec_vip_failed_message_sub, 100);
                    String embeddedFailure = embeddedEnabled ? null : getString(R.string.durec_vip_failed_message_embed);
                    // showSettings clears submitting before the dialog appears, so the next tap
                    // can start a fresh check.
                    showSettings();
                    showFailureDialog(subFailure, embeddedFailure);
                    return;
                }

                submitRequest(channelId, playlistId, email, fbAccount, notes, vipInfo);
            }
        });
    }

    /**
     * Sends the snapshotted values through FileInfoSaveRequest; only its callbacks change prefs
     * and the screen.
     */
    private void submitRequest(String channelId, String playlistId, final String email, final String fbAccount, final String notes, final PlaylistItem vipInfo) {
        FileInfoSaveRequest request = new FileInfoSaveRequest(new BaseRequest.Callback<ApiResponse>() {
            @Override
            public void onSuccess(ApiResponse response) {
                if (!submitting) {
                    return;
                }

                // Prefs are written before the isFinishing check, so the submission is recorded
                // even when the screen is closing; the saved* fields and views are updated only
                // when it is not.
                LiveToolsPrefs.getInstance(RequestVipActivity.this).setVipStatus(2);
                LiveToolsPrefs.getInstance(RequestVipActivity.this).setVipEmail(email);
                LiveToolsPrefs.getInstance(RequestVipActivity.this).setVipFbAccount(fbAccount);
                LiveToolsPrefs.getInstance(RequestVipActivity.this).setOftenPlay(vipInfo);
                LiveToolsPrefs.getInstance(RequestVipActivity.this).setVipNotes(notes);
                LiveReport.reportVeriApplySuccess();
                // Compares the current email field, which may have been edited since the snapshot,
                // with savedEmail before savedEmail is replaced.
                if (!TextUtils.equals(RequestVipActivity.this.email, savedEmail)) {
                    LiveReport.reportVeriEditEmail();
                }
                if (!TextUtils.equals(savedNotes, notes)) {
                    LiveReport.reportVeriEditNote();
                }
                if (isFinishing()) {
                    return;
                }

                savedEmail = email;
                savedFbAccount = fbAccount;
                savedVipInfo = vipInfo;
                savedNotes = notes;

                showSettings();
                // Passing 2 switches the label to the resubmit text, because only status 1 shows
                // the submit text.
                updateSubmitButton(2);
                // Shows the success message dialog; its button finishes the activity.
                unregisterQuitReceiver();
            }

            @Override
            public void onFailure(String errMsg) {
                // The errMsg text is not shown; showToast does nothing once the screen is
                // finishing or the submission was cancelled.
                showToast(getString(appstacks.message.R.string.Widget_AppCompat_Light_ListPopupWindow,
                        getString(appstacks.message.R.string.Base_TextAppearance_AppCompat_Widget_TextView_SpinnerItem)));
            }
        }, channelId, playlistId, email, fbAccount, notes);
        request.execute();
    }

    /**
     * Checks the channel's subscriber count and live embedding in the background
     * and delivers the result on the main thread.
     */
    static class VipStatusChecker {
        /**
         * The target for the pending result, read only at delivery time and cleared after it;
         * active becomes false for good after stop(), and running blocks a second concurrent
         * query.
         */
        ResultCallback callback;
        boolean active = true;
        boolean running = false;

        public interface ResultCallback {
            void onResult(boolean subscriberEnough, boolean embeddedEnabled);
        }

        /**
         * Calling again with the same callback is ignored, and a different callback replaces the
         * target. A background query starts only when none is running.
         */
        public void check(ResultCallback callback) {
            if (this.callback != null && this.callback == callback) {
                return;
            }

            this.callback = callback;
            if (running) {
                return;
            }

            running = true;
            ThreadUtils.runOnBackground(new Runnable() {
                @Override
                public void run() {
                    // A failed subscriber query does not block the request
                    boolean subPass = true;
                    try {
                        YoutubeReport.reportListQuery("subscriptions", "mySubscriptions");
                        // A count of 99 fails and 100 passes.
                        if (YouTubeApi.getSubscriberCount() < 100) {
                            subPass = false;
                        }
                    } catch (Exception e) {
                    }

                    // Unlike the subscriber check, any exception here counts as a failure.
                    boolean embedPass = false;
                    try {
                        YoutubeReport.reportListQuery("liveBroadcasts", "myIsEmbed");
                        embedPass = YouTubeApi.isEmbedEnabled();
                    } catch (Exception e) {
                        embedPass = false;
                    }

                    final boolean finalSubPass = subPass;
                    final boolean finalEmbedPass = embedPass;
                    // The result is posted to the main thread; the callback field is read there,
                    // so a replacement made by a later check() call receives it.
                    ThreadUtils.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (active) {
                                VipStatusChecker.this.callback.onResult(finalSubPass, finalEmbedPass);
                            }
                            // The state is reset even when the checker is inactive and nothing was
                            // delivered.
                            VipStatusChecker.this.callback = null;
                            running = false;
                        }
                    });
                }
            });
        }

        public void stop() {
            active = false;
        }
    }

    /**
     * If both messages are empty it returns without reporting. Otherwise it numbers each failure:
     * both failing gives "\n1.<sub>\n2.<embed>" with action "both", and only the embedding failure
     * gives count 1 and action "embed".
     */
    private void showFailureDialog(String failtureSub, String failtureEmbed) {
        if (TextUtils.isEmpty(failtureSub) && TextUtils.isEmpty(failtureEmbed)) {
            return;
        }

        StringBuilder sb = new StringBuilder();
        sb.append(getString(R.string.durec_vip_failed_message));
        int count = 0;
        String action = null;
        if (!TextUtils.isEmpty(failtureSub)) {
            count++;
            sb.append("\n").append(count).append(".").append(failtureSub);
            action = String.valueOf("sub");
        }
        if (!TextUtils.isEmpty(failtureEmbed)) {
            count++;
            sb.append("\n").append(count).append(".").append(failtureEmbed);
            action = count > 1 ? String.valueOf("both") : String.valueOf("embed");
        }
        LiveReport.reportYoutubeVipConditionFail(action);

        CustomDialog dialog = new CustomDialog(this);
        dialog.setTitleVisible(false);
        dialog.setCloseButtonVisible(false);
        View contentView = LayoutInflater.from(getApplicationContext())
                .inflate(R.layout.durec_emoji_dialog_layout, null);
        ((ImageView) contentView.findViewById(R.id.emoji_icon))
                .setImageResource(R.drawable.durec_system_lacked_dialog_warn);
        contentView.findViewById(R.id.emoji_title).setVisibility(View.GONE);

        TextView msgTv = (TextView) contentView.findViewById(R.id.emoji_message);
        msgTv.setText(sb.toString());
        dialog.setView(contentView);
        dialog.setPositiveButton(appstacks.message.R.string.TextAppearance_AppCompat_Widget_ActionBar_Menu, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogInterface, int which) {
                // Only dismisses; the activity stays open for another attempt.
                dialog.dismiss();
            }
        });
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }

    /**
     * Leaves the submitting state and shows the message, but only while a submission is still
     * active on a screen that is not finishing.
     */
    private void showToast(String message) {
        if (isFinishing() || !submitting) {
            return;
        }

        showSettings();
        ToastUtils.showText(message);
    }

    /**
     * Statuses other than 1, 2 and 4 report nothing.
     */
    private void reportRequestType(int status) {
        if (status == 1) {
            LiveReport.reportVeriApplyClick();
        } else if (status == 4) {
            LiveReport.reportVeriRejectedReapplyClick();
        } else if (status == 2) {
            LiveReport.reportVeriInReviewReapplyClick();
        }
    }

    private void showRejectedDialog() {
        showMessageDialog(R.string.durec_vip_request_reject,
                appstacks.message.R.string.RtlUnderlay_Widget_AppCompat_ActionButton_Overflow);
    }

    void unregisterQuitReceiver() {
        showMessageDialog(R.string.submit_success_dialog_detail, R.string.go_live);
    }

    /**
     * The button always dismisses the dialog and then finishes the activity; touching outside the
     * dialog closes it without finishing.
     */
    public void showMessageDialog(int msgString, int btnTrans) {
        CustomDialog dialog = new CustomDialog(this);
        dialog.setTitle((String) null);
        dialog.setCanceledOnTouchOutside(true);
        View contentView = LayoutInflater.from(this)
                .inflate(R.layout.durec_emoji_dialog_layout, null);
        contentView.findViewById(R.id.emoji_title).setVisibility(View.GONE);
        contentView.findViewById(R.id.emoji_icon).setVisibility(View.GONE);
        contentView.findViewById(R.id.emoji_title).setVisibility(View.GONE);

        TextView msgTv = (TextView) contentView.findViewById(R.id.emoji_message);
        msgTv.setText(msgString);
        dialog.setView(contentView);
        dialog.setPositiveButton(btnTrans,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        finish();
                    }
                }
        );
        dialog.show();
    }

    /**
     * The positive button discards the edits and finishes the activity without saving anything;
     * the negative button only closes the dialog so editing can continue.
     */
    void showExitDialog() {
        CustomDialog dialog = new CustomDialog(this);
        dialog.setTitle((String) null);
        dialog.setCanceledOnTouchOutside(true);
        View contentView = LayoutInflater.from(this)
                .inflate(R.layout.durec_emoji_dialog_layout, null);
        contentView.findViewById(R.id.emoji_title).setVisibility(View.GONE);

        ((ImageView) contentView.findViewById(R.id.emoji_icon))
                .setImageResource(R.drawable.durec_delete_dialog_icon);

        contentView.findViewById(R.id.emoji_title).setVisibility(View.GONE);

        TextView msgTv = (TextView) contentView.findViewById(R.id.emoji_message);
        msgTv.setText(R.string.not_finish_application);
        dialog.setView(contentView);
        dialog.setPositiveButton(appstacks.message.R.string.RtlUnderlay_Widget_AppCompat_ActionButton_Overflow,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        finish();
                    }
                }
        );
        dialog.setNegativeButton(appstacks.message.R.string.RtlOverlay_Widget_AppCompat_Search_DropDown,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }
        );
        dialog.show();
    }
    @Override
    protected String applyStoredLocale() {
        return "youtube";
    }

    @Override
    public String getActivityAlias() {
        return "request_vip_act";
    }
}
