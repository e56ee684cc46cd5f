/*
 * Opened through start with a source label and an availability flag, and prefilled from the
 * account stored in LiveToolsPrefs. Submit checks the trimmed email locally, then sends it with
 * KeyedSettingRequest. Unbind asks for confirmation, then sends SettingListRequest. Both requests
 * show loadingView until their callback runs. On success they update LiveToolsPrefs, report
 * analytics, send the local broadcast and close the screen. On failure they hide the loader, toast
 * a network error and leave the screen open for another try.
 */
package com.dorvito.screen.recorder.main.live.platforms.youtube.activity.tools;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.dorvito.capturefree.recorder.R;
import com.dorvito.capturefree.recorder.api.model.base.ApiResponse;
import com.dorvito.capturefree.recorder.api.model.donate.PaypalInfoResponse;
import com.dorvito.capturefree.recorder.request.core.BaseRequest;
import com.dorvito.capturefree.recorder.setting.KeyedSettingRequest;
import com.dorvito.capturefree.recorder.setting.SettingListRequest;
import com.dorvito.screen.recorder.QuitReceiverActivity;
import com.dorvito.screen.recorder.main.live.common.analytics.LiveReport;
import com.dorvito.screen.recorder.main.live.tools.LiveToolsPrefs;
import com.dorvito.screen.recorder.main.live.tools.analytics.LiveToolsReporter;
import com.dorvito.screen.recorder.ui.CustomDialog;
import com.dorvito.screen.recorder.ui.ToastUtils;
import com.dorvito.screen.recorder.utils.FormatUtils;

/**
 * Edits the PayPal account that receives live donations. Submitting an email stores the account
 * the server returns; unbinding clears the stored one. Either result is announced with the
 * PAYPAL_UPDATED or PAYPAL_CLEARED local broadcast that the donation screens listen for.
 */
public class PaypalAccountEditActivity extends QuitReceiverActivity implements View.OnClickListener {
    /**
     * Prefilled in onCreate and read, trimmed, by submitAccount.
     */
    private EditText emailInput;
    /**
     * Covers the screen while a request is in flight; every callback path hides it again.
     */
    private View loadingView;

    /**
     * from is used only in the submit-failure report; paypal_available decides whether the limited
     * tip shows.
     */
    public static void start(Context context, String from, boolean paypalAvailable) {
        Intent intent = new Intent(context, PaypalAccountEditActivity.class);
        intent.putExtra("from", from);
        intent.putExtra("paypal_available", paypalAvailable);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.durec_paypal_account_edit_activity);
        ((TextView) findViewById(R.id.durec_title)).setText(R.string.durec_paypal_account);
        findViewById(R.id.durec_back).setOnClickListener(this);
        loadingView = findViewById(R.id.loading_view);
        // Read once. The unbind button's visibility below depends on it and is not refreshed while
        // the screen stays open.
        String account = LiveToolsPrefs.getInstance(this).getPeaValue();
        emailInput = findViewById(R.id.paypal_email_input);
        emailInput.setText(account);
        emailInput.setOnClickListener(this);
        findViewById(R.id.paypal_submit).setOnClickListener(this);
        // Only a stored account can be unbound.
        View unbindButton = findViewById(R.id.paypal_unbind);
        unbindButton.setVisibility(TextUtils.isEmpty(account) ? View.GONE : View.VISIBLE);
        unbindButton.setOnClickListener(this);
        // Shown where the donation config reports PayPal as unavailable.
        boolean paypalAvailable = getIntent().getBooleanExtra("paypal_available", true);
        findViewById(R.id.paypal_limited_tip).setVisibility(paypalAvailable ? View.GONE : View.VISIBLE);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.durec_back:
                finish();
                break;
            case R.id.paypal_email_input:
                LiveReport.reportPaypalInputClick();
                break;
            case R.id.paypal_submit:
                submitAccount();
                break;
            case R.id.paypal_unbind:
                LiveReport.reportPaypalUnbind();
                // The first report fires on the button itself. The confirm report and the request
                // fire only on the positive button, while cancel only dismisses the dialog.
                new CustomDialog.DialogBuilder(this)
                        .setMessage(R.string.durec_paypal_unbind_prompt)
                        .setPositiveButton(R.string.durec_common_confirm, (dialog, which) -> {
                            LiveReport.reportPaypalUnbindConfirm();
                            dialog.dismiss();
                            unbindAccount();
                        })
                        .setNegativeButton(R.string.durec_common_cancel, (dialog, which) -> dialog.dismiss())
                        .show();
                break;
            default:
                break;
        }
    }

    private void submitAccount() {
        String email = emailInput.getText().toString().trim();
        // The check comes before any report or network call, so an invalid email costs only a
        // toast.
        if (!FormatUtils.isEmail(email)) {
            ToastUtils.show(R.string.durec_fill_right_paypal_account);
            return;
        }
        LiveToolsReporter.reportSubmitPaypalClick();
        loadingView.setVisibility(View.VISIBLE);
        new KeyedSettingRequest(new BaseRequest.Callback<PaypalInfoResponse>() {
            @Override
            public void onSuccess(PaypalInfoResponse response) {
                // A reply without info is routed into this callback's own onFailure. That hides
                // the loader, reports "result is null" and toasts a network error, and nothing is
                // saved.
                if (response.info == null) {
                    onFailure("result is null");
                    return;
                }
                loadingView.setVisibility(View.GONE);
                // Saved before the broadcast, so receivers that read LiveToolsPrefs see the new
                // account.
                LiveToolsPrefs.getInstance(PaypalAccountEditActivity.this).saveAccount(response.info);
                LiveReport.reportPaypalSubmitSuccess();
                notifyAccountChanged("com.dorvito.capturefree.recorder.action.PAYPAL_UPDATED");
            }

            @Override
            public void onFailure(String error) {
                loadingView.setVisibility(View.GONE);
                // The failure report carries the from extra passed to start.
                LiveToolsReporter.reportPaypalSubmitFail(error, getIntent().getStringExtra("from"));
                ToastUtils.show(R.string.durec_network_error);
            }
        }, email).execute();
    }

    private void unbindAccount() {
        loadingView.setVisibility(View.VISIBLE);
        // No email or account goes with this request; it is built from the callback alone.
        new SettingListRequest(new BaseRequest.Callback<ApiResponse>() {
            @Override
            public void onSuccess(ApiResponse response) {
                loadingView.setVisibility(View.GONE);
                LiveToolsPrefs prefs = LiveToolsPrefs.getInstance(PaypalAccountEditActivity.this);
                // Both resets run only after the server confirms, so a failed unbind leaves the
                // stored state untouched.
                prefs.resetDonationLike();
                prefs.resetDonationState();
                LiveToolsReporter.reportPaypalUnbindSuccess();
                notifyAccountChanged("com.dorvito.capturefree.recorder.action.PAYPAL_CLEARED");
            }

            @Override
            public void onFailure(String error) {
                loadingView.setVisibility(View.GONE);
                ToastUtils.show(R.string.durec_network_error);
            }
        }).execute();
    }

    /**
     * LocalBroadcastManager delivers only within this app's process. Both success paths end here,
     * so the screen always closes after announcing a change.
     */
    private void notifyAccountChanged(String action) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(action));
        finish();
    }

    @Override
    protected String applyStoredLocale() {
        return "youtube";
    }

    @Override
    public String getActivityAlias() {
        return "paypal account edit";
    }
}
