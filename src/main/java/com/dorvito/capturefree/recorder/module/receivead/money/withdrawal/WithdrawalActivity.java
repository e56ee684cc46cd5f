/*
 * Shows the user's withdrawable balance and lets them request a payout to an email address typed
 * into a text field. The view model's withdrawal info drives the balance, the minimum-amount tip,
 * the withdraw button's enabled state and an optional unavailable-amount line, while its
 * submitting flag toggles a loading overlay. A withdraw tap must pass a config check and email
 * validation, then a confirmation dialog, before submitWithdraw is called. Page show, email entry,
 * submit and history taps are reported through WithdrawalTracker.
 */
package com.dorvito.capturefree.recorder.module.receivead.money.withdrawal;

import android.arch.lifecycle.ViewModelProviders;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorvito.capturefree.recorder.R;
import com.dorvito.capturefree.recorder.base.activity.BaseActivity;
import com.dorvito.capturefree.recorder.module.receivead.money.withdrawal.data.WithdrawalRepository;
import com.dorvito.capturefree.recorder.module.receivead.money.withdrawal.viewmodel.WithdrawalViewModel;
import com.dorvito.capturefree.recorder.module.receivead.ReceiveAdConfig;
import com.dorvito.screen.recorder.main.account.youtube.YouTubeLoginManager;
import com.dorvito.screen.recorder.main.guide.GuideBubbleWindow;
import com.dorvito.screen.recorder.main.live.common.analytics.account.ResultListener;
import com.dorvito.screen.recorder.main.live.platforms.youtube.analytics.YouTubeLiveSettings;
import com.dorvito.screen.recorder.ui.CustomDialog;
import com.dorvito.screen.recorder.ui.ToastUtils;
import com.dorvito.screen.recorder.utils.FormatUtils;
import com.dorvito.screen.recorder.utils.NetworkUtils;

public class WithdrawalActivity extends BaseActivity implements View.OnClickListener {

    private TextView amountView;
    private EditText emailInput;
    private TextView tipView;
    private TextView withdrawButton;
    private TextView unavailableView;
    private View loadingView;
    private ImageView iconView;
    private WithdrawalViewModel viewModel;
    private GuideBubbleWindow tipPopup;

    /**
     * Logs an email-entry event once each time the field goes from empty to holding non-blank
     * text.
     */
    private TextWatcher emailWatcher = new TextWatcher() {
        // Set when the field is found empty just before an edit, and cleared once the event fires,
        // so further typing logs nothing until the field is emptied again.
        private boolean wasEmpty = false;

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            if (emailInput.getText().toString().length() == 0) {
                wasEmpty = true;
            }
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            // The trim means whitespace-only input does not count; wasEmpty stays set until a
            // non-space character is typed.
            if (wasEmpty && emailInput.getText().toString().trim().length() > 0) {
                wasEmpty = false;
                WithdrawalTracker.logPaypalEmailClick();
            }
        }
    };

    public static void start(Context context, String source) {
        Intent intent = new Intent(context, WithdrawalActivity.class);
        // Read back in onCreate for the show event.
        intent.putExtra("source", source);
        context.startActivity(intent);
    }

    /**
     * Opens the page at once when isLoggedOut is true; otherwise it runs a login first and opens
     * the page only from onComplete, so a failed login leaves the page closed.
     */
    public static void startWithAccountCheck(final Context context, final String source) {
        if (YouTubeLoginManager.getInstance(context).isLoggedOut()) {
            start(context, source);
        } else {
            YouTubeLoginManager.getInstance(context).login(new ResultListener() {

                @Override
                public void onFailure(int params, String message) {

                }

                @Override
                public void onComplete() {
                    start(context, source);
                }

            });
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.durec_withdrawal_layout);
        // Binds the views and click listeners and sets the placeholder amount; it has to run after
        // setContentView and before resetView, whose observers write into these views.
        applyStoredLocale();
        resetView();
        String source = getIntent().getStringExtra("source");
        WithdrawalTracker.logShow(source);
    }

    private void applyStoredLocale() {
        TextView titleView = findViewById(R.id.durec_title);
        titleView.setText(R.string.durec_common_withdrawal);
        ImageView funView = findViewById(R.id.durec_fun);
        funView.setImageResource(R.drawable.durec_withdraw_history_selector);
        funView.setVisibility(View.VISIBLE);
        funView.setOnClickListener(this);
        findViewById(R.id.durec_back).setOnClickListener(this);
        tipView = findViewById(R.id.durec_withdrawal_tip);
        withdrawButton = findViewById(R.id.durec_withdrawal_btn);
        withdrawButton.setOnClickListener(this);
        amountView = findViewById(R.id.durec_withdrawal_amount);
        amountView.getPaint().setFakeBoldText(true);
        unavailableView = findViewById(R.id.durec_connot_withdrawal);
        emailInput = findViewById(R.id.durec_withdrawal_input);
        emailInput.addTextChangedListener(emailWatcher);
        loadingView = findViewById(R.id.loading_view);
        iconView = findViewById(R.id.durec_connot_withdrawal_icon);
        iconView.setOnClickListener(this);
        // Shows zero until the first withdrawal info arrives.
        String amount = getString(R.string.durec_common_usd_string, "0.00");
        amountView.setText(amount);
        // Only a toast; the page stays open and the observers still run.
        if (!NetworkUtils.isNetworkConnected(this)) {
            ToastUtils.show(R.string.durec_network_error);
        }
    }

    private void resetView() {
        // ViewModelProviders keeps the view model across configuration changes, so the factory and
        // its repository are used only when the model is first created.
        viewModel = ViewModelProviders.of(this, new WithdrawalViewModel.WithdrawalViewModelFactory(WithdrawalRepository.getInstance())).get(WithdrawalViewModel.class);
        viewModel.getWithdrawals().observe(this, info -> {
            String amount;
            if (info != null) {
                long availableAmount = info.getAvailableAmount();
                long minAmount = info.getMinWithdraw();
                // Amounts are in cents. For example, available 450 with a minimum of 1000 disables
                // the button, and the tip shows 1000 / 100 = 10; integer division drops any cents
                // in the minimum.
                withdrawButton.setEnabled(availableAmount >= minAmount);
                tipView.setText(getString(R.string.durec_promotion_withdraw_tip, minAmount / 100, info.getTipCount()));
                amount = getString(R.string.durec_common_usd_string, FormatUtils.formatCents(availableAmount));
                if (info.getUnavailableAmount() > 0) {
                    unavailableView.setVisibility(View.VISIBLE);
                    iconView.setVisibility(View.VISIBLE);
                    String unavailableAmount = FormatUtils.formatCents(info.getUnavailableAmount());
                    SpannableString spstr = new SpannableString(getString(R.string.durec_unavailable_withdrawal_amount, unavailableAmount));
                    // Colours the first unavailableAmount.length() + 3 characters of the formatted
                    // string, so "12.50" colours 8 characters. 0x21 is SPAN_EXCLUSIVE_EXCLUSIVE.
                    spstr.setSpan(new ForegroundColorSpan(ContextCompat.getColor(this, R.color.durec_head_item_text_color)), 0, unavailableAmount.length() + 3, 0x21);
                    unavailableView.setText(spstr);
                } else {
                    unavailableView.setVisibility(View.GONE);
                    iconView.setVisibility(View.GONE);
                }
            } else {
                // A null info resets only the amount text; the button, the tip and the unavailable
                // line keep their previous state.
                amount = getString(R.string.durec_common_usd_string, "0.00");
            }
            amountView.setText(amount);
        });
        viewModel.getSubmitting().observe(this, submitting -> {
            // Boolean.TRUE.equals treats a null value as not submitting.
            loadingView.setVisibility(Boolean.TRUE.equals(submitting) ? View.VISIBLE : View.GONE);
        });
    }

    private boolean isValidEmail(String email) {
        // Receives the trimmed text from onClick; empty input is rejected before the format check
        // runs.
        return !TextUtils.isEmpty(email) && FormatUtils.isEmail(email);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.durec_back:
                finish();
                break;
            case R.id.durec_withdrawal_btn:
                WithdrawalTracker.logSubmitClick();
                // The submit click is logged before this check. When the config returns true for
                // the current live chat id, only the blocked-account toast is shown and the email
                // is never read.
                if (ReceiveAdConfig.getInstance(this).isYtbAdAblEnabled(YouTubeLiveSettings.getInstance(this).getLiveChatId())) {
                    ToastUtils.show(R.string.durec_account_blocked_toast);
                    return;
                }
                String email = emailInput.getText().toString().trim();
                if (!isValidEmail(email)) {
                    ToastUtils.show(R.string.durec_fill_right_paypal_account);
                } else {
                    confirmWithdraw(email);
                }
                break;
            case R.id.durec_fun:
                WithdrawalTracker.logHistoryClick();
                WithdrawalHistoryActivity.start(this);
                break;
            case R.id.durec_connot_withdrawal_icon:
                // Created on the first tap and reused afterwards; each tap adds a new item before
                // showing the popup.
                if (tipPopup == null) {
                    tipPopup = new GuideBubbleWindow(this);
                }
                GuideBubbleWindow.GuideItem item = new GuideBubbleWindow.GuideItem.GuideItemBuilder()
                        .text(getString(R.string.durec_unavailable_withdrawal_amount_tips))
                        .gravity(Gravity.BOTTOM)
                        .anchor(iconView)
                        .build();
                tipPopup.addItem(item);
                tipPopup.show();
                break;
        }
    }

    private void confirmWithdraw(String email) {
        // Reuses a generic message layout with its title hidden, so the user sees the email before
        // confirming.
        View dialogView = LayoutInflater.from(this).inflate(R.layout.durec_emoji_dialog_layout, null);
        dialogView.findViewById(R.id.emoji_title).setVisibility(View.GONE);
        TextView messageView = dialogView.findViewById(R.id.emoji_message);
        messageView.setText(getString(R.string.durec_withdraw_confirm_paypal_alert, email));
        new CustomDialog.DialogBuilder(this)
                .setTitle(null)
                .setView(dialogView)
                .setCancelable(true)
                .setPositiveButton(R.string.durec_common_confirm, (dialog, which) -> {
                    dialog.dismiss();
                    // Dismisses the dialog first, then submits; here this is the activity, because
                    // a lambda has no this of its own.
                    viewModel.submitWithdraw(email, this);
                })
                .setNegativeButton(R.string.durec_common_cancel, (dialog, which) -> dialog.dismiss())
                .show();
    }

    @Override
    public String getActivityAlias() {
        return "WithdrawalActivity";
    }
}
