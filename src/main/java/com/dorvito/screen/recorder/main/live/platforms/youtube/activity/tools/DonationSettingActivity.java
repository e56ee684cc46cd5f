/*
 * Lets the user set up donations: shows the masked account email and reward URL, two linked
 * switches and a seek bar for the minimum donation in steps of 0.1. If a network is available,
 * onCreate asks the server for the donate config (the limited mark) and for the amount range. The
 * seek bar is set up only when the range request succeeds or fails. Settings are sent late: the
 * enabled state in onStop when it differs from the value read at start, and the minimum amount in
 * saveAndFinish. A local receiver refreshes the account text on the update action and closes the
 * screen on the cleared action.
 */
package com.dorvito.screen.recorder.main.live.platforms.youtube.activity.tools;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Range;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.dorvito.capturefree.recorder.R;
import com.dorvito.capturefree.recorder.base.api.ApiClient;
import com.dorvito.capturefree.recorder.donate.api.UserApi;
import com.dorvito.capturefree.recorder.api.model.donate.DonateConfigResponse;
import com.dorvito.capturefree.recorder.api.model.donate.PaypalInfoResponse;
import com.dorvito.capturefree.recorder.api.model.donate.PaypalRewardResponse;
import com.dorvito.capturefree.recorder.request.core.BaseRequest;
import com.dorvito.capturefree.recorder.setting.AmountSettingRequest;
import com.dorvito.capturefree.recorder.setting.EnabledSettingRequest;
import com.dorvito.screen.recorder.QuitReceiverActivity;
import com.dorvito.screen.recorder.main.live.common.analytics.LiveReport;
import com.dorvito.screen.recorder.main.live.platforms.youtube.activity.tools.state.YoutubeStateHelper;
import com.dorvito.screen.recorder.main.live.tools.LiveToolsPrefs;
import com.dorvito.screen.recorder.main.live.tools.analytics.LiveToolsReporter;
import com.dorvito.screen.recorder.ui.DuSwitchButton;
import com.dorvito.screen.recorder.ui.FontTextView;
import com.dorvito.screen.recorder.ui.ToastUtils;
import com.dorvito.screen.recorder.utils.Logger;
import com.dorvito.screen.recorder.utils.NetworkUtils;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class DonationSettingActivity extends QuitReceiverActivity implements View.OnClickListener {
    public static final String TAG = "DonationSettingActivity";
    /**
     * The stored value at creation. onStop compares donationEnabled with it, and a successful save
     * replaces it with the server's value so a later onStop does not resend.
     */
    private boolean initialDonationEnabled = LiveToolsPrefs.getInstance(this).isEnableDonation();
    private boolean donationEnabled = initialDonationEnabled;
    /**
     * Starts true only when donation is also enabled. The two toggle methods keep this rule:
     * attach on implies donation on.
     */
    private boolean attachToLiveDesc = donationEnabled && LiveToolsPrefs.getInstance(this).isAdUtldFlag();
    /**
     * Amounts in dollars, cut down to tenths. They are first filled from the cached range in
     * prefs, then replaced by the server's range.
     */
    private float minRange;
    private float maxRange;
    private String paypalUrl;
    private DuSwitchButton attachToLiveDescSwitch;
    private DuSwitchButton enableDonationSwitch;
    private TextView copyButton;
    /**
     * The stored minimum in dollars. saveAndFinish sends a request only when currentReward differs
     * from it.
     */
    private float savedMinReward;
    private float currentReward;
    private FontTextView paypalEmailText;
    private FontTextView liveRewardUrlText;
    private View loadingView;
    /**
     * Stays true until the config response arrives, and is passed to the account edit screen.
     */
    private boolean paypalAvailable = true;
    private boolean showingLimitedMark;
    private View limitedIcon;

    /**
     * Package-level access to the truncating round; for example, 4.99 becomes 4.9.
     */
    static float roundedValue(float percent) {
        return roundToTenth(percent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.durec_donate_web_activity);
        resetView();
        showSettings();
        checkNetworkAndLoad();

        // Registered after showSettings because refreshAccountInfo, which the receiver calls,
        // needs the text views and copy button assigned.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.dorvito.capturefree.recorder.action.PAYPAL_UPDATED");
        intentFilter.addAction("com.dorvito.capturefree.recorder.action.PAYPAL_CLEARED");
        LocalBroadcastManager.getInstance(this).registerReceiver(paypalReceiver, intentFilter);
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Only the enable switch changes donationEnabled. The attach flag is written to prefs at
        // once in toggleAttachToLive.
        if (initialDonationEnabled != donationEnabled) {
            saveDonationEnabled(donationEnabled);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(paypalReceiver);
    }

    private void resetView() {
        TextView title = (TextView) findViewById(R.id.durec_title);
        title.setText(getResources().getString(appstacks.message.R.string.Base_V26_Widget_AppCompat_Toolbar));
        View durecBack = findViewById(R.id.durec_back);
        // The back arrow goes through the same save path as the back button.
        durecBack.setOnClickListener(view -> saveAndFinish());
    }

    private void showSettings() {
        loadingView = findViewById(R.id.loading_view);
        copyButton = (TextView) findViewById(R.id.btn_copy);
        paypalEmailText = (FontTextView) findViewById(R.id.paypal_email);
        liveRewardUrlText = (FontTextView) findViewById(R.id.tv_live_reward_url);

        findViewById(R.id.rl_paypal_account).setOnClickListener(this);
        copyButton.setOnClickListener(this);
        // Needs copyButton and both text views, which are assigned above.
        refreshAccountInfo();

        limitedIcon = findViewById(R.id.limited_icon);
        attachToLiveDescSwitch = (DuSwitchButton) findViewById(R.id.attach_to_live_desc_switch);
        attachToLiveDescSwitch.setChecked(attachToLiveDesc);
        attachToLiveDescSwitch.setClickable(false);
        findViewById(R.id.attach_to_live_desc).setOnClickListener(this);
        enableDonationSwitch = (DuSwitchButton) findViewById(R.id.enable_donation_switch);
        enableDonationSwitch.setChecked(donationEnabled);
        // Neither switch takes taps itself; the enclosing rows route through onClick so the two
        // toggles stay linked.
        enableDonationSwitch.setClickable(false);
        findViewById(R.id.enable_donation).setOnClickListener(this);

    }

    /**
     * Sets up the seek bar from minRange and maxRange. Progress counts tenths above the minimum:
     * with a range of 1.0 to 50.0, max progress is 490 and progress 25 shows 3.5. The stored
     * minimum is read in cents, with minRange in cents as the argument. For example, 250 cents
     * becomes 2.5, is clamped into range and gives progress 15.
     */
    @SuppressLint("SetTextI18n")
    private void unregisterQuitReceiver() {
        TextView currentValue = (TextView) findViewById(R.id.current_value);
        TextView minValueText = (TextView) findViewById(R.id.min_value);
        TextView maxValueText = (TextView) findViewById(R.id.max_value);
        minValueText.setText("$" + minRange);
        maxValueText.setText("$" + maxRange);
        SeekBar seekBar = (SeekBar) findViewById(R.id.seekbar);
        seekBar.setMax(progressOf(maxRange));
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Runs for user drags and for the setProgress call below, so the label and
                // currentReward always match the bar.
                float value = valueAtProgress(progress);
                currentValue.setText("$" + value);
                currentReward = value;
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        int rewardValue = (int) LiveToolsPrefs.getInstance(this).getMinDonationAmount((long) (int) (minRange * 100.0F));  // cent
        savedMinReward = rewardValue / 100.0f;
        currentReward = clampValue(savedMinReward);
        seekBar.setProgress(progressOf(currentReward));
        currentValue.setText("$" + currentReward);
    }

    private void checkNetworkAndLoad() {
        // With no network, neither request runs, so the limited mark stays hidden and the seek bar
        // is not set up.
        if (!NetworkUtils.isNetworkAvailable(this)) {
            ToastUtils.showLong(R.string.durec_network_error);
            return;
        }

        checkDonateAvailable();
        loadDonateRange();
    }

    private void checkDonateAvailable() {
        ApiClient.create(UserApi.class).getDonateConfig().enqueue(new Callback<DonateConfigResponse>() {
            @Override
            public void onResponse(Call<DonateConfigResponse> call, Response<DonateConfigResponse> response) {
                DonateConfigResponse result = response.body();
                // A non-2xx reply, an empty body or a missing config is ignored. A failed call is
                // only logged.
                if (!response.isSuccessful() || result == null || result.config == null) {
                    return;
                }

                YoutubeStateHelper.updateState(result.config.enabled);
                updateLimitedMark(result.config.enabled);
            }

            @Override
            public void onFailure(Call<DonateConfigResponse> call, Throwable t) {
                Logger.debug(TAG, "checkDonateAvailable fail:" + t.getMessage());
            }
        });
    }

    /**
     * Show limited on donate available.
     */
    private void updateLimitedMark(boolean paypalAvailable) {
        // Stores the flag for the account edit screen. The mark's visibility follows
        // YoutubeStateHelper.isActive(), not this argument, and is only ever turned on here;
        // onClick hides it.
        DonationSettingActivity.this.paypalAvailable = paypalAvailable;
        showingLimitedMark = YoutubeStateHelper.isActive();
        Logger.debug(TAG, "showLimitedMark: mIsShowLimitedMark:" + showingLimitedMark + " paypalAvailable:" + paypalAvailable);

        if (showingLimitedMark) {
            limitedIcon.setVisibility(View.VISIBLE);
        }

    }

    private void loadDonateRange() {
        loadingView.setVisibility(View.VISIBLE);
        // Cached range in cents, turned into dollars. For example, 150 to 10000 becomes 1.5 to
        // 100.0, which is kept if the server call fails.
        Range<Long> donateRange = LiveToolsPrefs.getInstance(this).getAmountRange();
        minRange = roundToTenth(donateRange.getLower() / 100f);
        maxRange = roundToTenth(donateRange.getUpper() / 100f);
        ApiClient.create(UserApi.class).getDonateRange().enqueue(new Callback<PaypalRewardResponse>() {
            @Override
            public void onResponse(Call<PaypalRewardResponse> call, Response<PaypalRewardResponse> response) {
                PaypalRewardResponse result = response.body();
                // Retrofit gives a null body for non-2xx replies, so this covers both HTTP errors
                // and a reported failure. The cached range stays in use.
                if (result == null || !result.isSuccess()) {
                    ToastUtils.show(getString(appstacks.message.R.string.Widget_AppCompat_Light_ListPopupWindow,
                            getString(appstacks.message.R.string.Base_TextAppearance_AppCompat_Widget_TextView_SpinnerItem)));
                } else {
                    // Caches the raw scope values, which the code treats as cents like the values
                    // read above, before they are converted.
                    LiveToolsPrefs.getInstance(DonationSettingActivity.this).setAmountRange(result.scope.minScope, result.scope.maxScope);
                    minRange = result.scope.minScope;
                    maxRange = result.scope.maxScope;

                    Logger.debug(TAG, "min donation range:" + minRange + "~" + maxRange);
                    // Float division and truncation: a scope of 199 gives 1.9.
                    minRange = roundedValue(minRange / 100);
                    maxRange = roundedValue(maxRange / 100);
                    Logger.debug(TAG, "after format, min donation range:" + minRange + "~" + maxRange);
                }
                unregisterQuitReceiver();
                loadingView.setVisibility(View.GONE);
            }

            @Override
            public void onFailure(Call<PaypalRewardResponse> call, Throwable t) {
                unregisterQuitReceiver();
                loadingView.setVisibility(View.GONE);
                ToastUtils.show(getString(appstacks.message.R.string.Widget_AppCompat_Light_ListPopupWindow,
                        getString(appstacks.message.R.string.Base_TextAppearance_AppCompat_Widget_TextView_SpinnerItem)));
            }
        });
    }

    private float clampValue(float value) {
        // Bounds first, then truncates to tenths: with a range of 1.0 to 50.0, 0.5 gives 1.0 and
        // 2.57 gives 2.5.
        if (value < minRange) {
            value = minRange;
        } else if (value > maxRange) {
            value = maxRange;
        }
        return roundToTenth(value);
    }

    private float valueAtProgress(int progress) {
        // Adds the progress to the minimum in tenths: with a minimum of 1.5 (15), progress 10
        // gives 25, which is 2.5.
        float value = toTenths(minRange) + progress;
        value /= 10f;
        return roundToTenth(value);
    }

    private int progressOf(float value) {
        // Inverse of valueAtProgress: with a minimum of 1.5, the value 2.5 gives 25 − 15 = 10.
        return toTenths(value) - toTenths(minRange);
    }

    private BroadcastReceiver paypalReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.dorvito.capturefree.recorder.action.PAYPAL_UPDATED".equals(action)) {
                refreshAccountInfo();
            } else if ("com.dorvito.capturefree.recorder.action.PAYPAL_CLEARED".equals(action)) {
                // Closes without saveAndFinish, so a changed minimum is not sent. onStop still
                // sends a changed enabled state.
                finish();
            }
        }
    };

    private void refreshAccountInfo() {
        String accountId = LiveToolsPrefs.getInstance(this).getPeaValue();
        // A null or empty id shows the no_connection text instead of a masked address.
        if (TextUtils.isEmpty(accountId)) {
            paypalEmailText.setText(R.string.no_connection);
        } else {
            paypalEmailText.setText(maskEmail(accountId));
        }

        paypalUrl = LiveToolsPrefs.getInstance(this).getRdluValue();
        if (TextUtils.isEmpty(paypalUrl)) {
            liveRewardUrlText.setText(R.string.no_connection);
            // With no stored URL the copy button is disabled, so its click is not delivered.
            copyButton.setEnabled(false);
        } else {
            copyButton.setEnabled(true);
            liveRewardUrlText.setText(paypalUrl);
        }
    }

    private void toggleAttachToLive() {
        // Writes the flag to prefs at once. Turning it on while donation is off also turns
        // donation on.
        boolean check = !attachToLiveDesc;
        attachToLiveDescSwitch.setChecked(check);
        LiveToolsPrefs.getInstance(this).setAdUtldFlag(check);
        attachToLiveDesc = check;
        if (check && !donationEnabled) {
            toggleEnableDonation();
        }
    }

    private void toggleEnableDonation() {
        boolean check = !donationEnabled;
        enableDonationSwitch.setChecked(check);
        donationEnabled = check;
        // Turning donation off while attach is on also turns attach off. The chain stops after one
        // hop because the second call's condition is then false.
        if (!check && attachToLiveDesc) {
            toggleAttachToLive();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.rl_paypal_account: {
                LiveReport.reportPaypalChangeClick();
                PaypalAccountEditActivity.start(this, "from_setting", paypalAvailable);
                // Opening the account screen dismisses the limited mark for the rest of this
                // screen's life.
                if (showingLimitedMark) {
                    showingLimitedMark = false;
                    limitedIcon.setVisibility(View.GONE);
                }
                LiveToolsReporter.reportPaypalAccountToggle(!paypalAvailable);
            }
            break;
            case R.id.attach_to_live_desc:
                toggleAttachToLive();
                // Reported after the toggle, so the report carries the new state.
                LiveToolsReporter.reportDonationDescToggle(attachToLiveDesc);
                break;
            case R.id.btn_copy:
                copyPaypalUrl();
                LiveToolsReporter.reportCopyDonationUrlClick();
                break;
            case R.id.enable_donation:
                toggleEnableDonation();
                LiveToolsReporter.reportEnableDonationUrlToggle(donationEnabled);
                break;
        }
    }

    private void copyPaypalUrl() {
        ClipboardManager clip = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        // Copies the URL loaded by the last refreshAccountInfo.
        clip.setText(paypalUrl);
        Toast.makeText(this, appstacks.message.R.string.Base_V14_Theme_MaterialComponents_Light_Dialog, Toast.LENGTH_SHORT).show();
    }

    public static void start(Context context) {
        Intent intent = new Intent(context, DonationSettingActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected String applyStoredLocale() {
        return "youtube";
    }

    @Override
    public void onBackPressed() {
        saveAndFinish();
    }

    @Override
    public String getActivityAlias() {
        return "paypal setting";
    }

    private void saveAndFinish() {
        // Without a network the screen closes and a changed minimum is dropped.
        if (!NetworkUtils.isNetworkAvailable(this)) {
            ToastUtils.showLong(R.string.durec_network_error);
            finish();
            return;
        }
        float minReward = currentReward;
        // Sent only when the bar moved from the stored value. The screen finishes at once without
        // waiting for the reply.
        if (savedMinReward != currentReward) {
            LiveReport.reportMinimumAmount(String.valueOf(minReward));
            AmountSettingRequest amountRequest = new AmountSettingRequest(new BaseRequest.Callback<PaypalInfoResponse>() {
                @Override
                public void onSuccess(PaypalInfoResponse response) {
                    PaypalInfoResponse.PaypalInfo info = response.info;
                    // A reply without info is handled as a failure and shows the error toast.
                    if (info == null) {
                        onFailure("result is null:");
                        return;
                    }

                    LiveToolsPrefs.getInstance(DonationSettingActivity.this).saveAccount(info);
                    LiveToolsReporter.reportDonationMinSet();
                    Logger.debug(TAG, "save min reward data to " + currentReward);
                }

                @Override
                public void onFailure(String msg) {
                    ToastUtils.show(getString(appstacks.message.R.string.Widget_AppCompat_Light_ListPopupWindow,
                            getString(appstacks.message.R.string.Base_TextAppearance_AppCompat_Widget_TextView_SpinnerItem)));
                }
            }, (long) (minReward * 100.0F));
            // The amount goes in cents: 2.5 dollars becomes 250.
            amountRequest.execute();
        }

        finish();
    }

    public static String maskEmail(String email) {
        if (TextUtils.isEmpty(email)) {
            return email;
        }

        // Keeps one character on each side when the local part has 4 or fewer characters,
        // otherwise two, and puts four asterisks in between. For example, local part abc becomes
        // a****c, and abcdefg becomes ab****fg. A missing @ (−1) or a one-character local part
        // leaves the text as it is.
        int atIndex = email.indexOf("@");
        if (atIndex <= 1) {//no safe
            return email;
        }

        StringBuilder builder = new StringBuilder(email);
        if (atIndex <= 4) {
            builder.replace(1, atIndex - 1, "****");
        } else {
            builder.replace(2, atIndex - 2, "****");
        }

        return builder.toString();
    }

    /**
     * Save donation enable state.
     **/
    private void saveDonationEnabled(boolean enabled) {
        // Reported before the request. On success the server's enabled value becomes the new
        // baseline and the returned account info is stored.
        LiveReport.reportDonateLinkToggle(enabled);
        EnabledSettingRequest amountRequest = new EnabledSettingRequest(
                new BaseRequest.Callback<PaypalInfoResponse>() {
                    @Override
                    public void onSuccess(PaypalInfoResponse response) {
                        PaypalInfoResponse.PaypalInfo info = response.info;
                        if (info == null) {
                            onFailure("result is null:");
                            return;
                        }

                        initialDonationEnabled = info.isEnabled();
                        LiveToolsPrefs.getInstance(DonationSettingActivity.this).saveAccount(info);
                    }

                    @Override
                    public void onFailure(String msg) {
                        ToastUtils.show(getString(appstacks.message.R.string.Widget_AppCompat_Light_ListPopupWindow,
                                getString(appstacks.message.R.string.Base_TextAppearance_AppCompat_Widget_TextView_SpinnerItem)));
                    }
                }, enabled);
        amountRequest.execute();
    }

    private static float roundToTenth(float value) {
        // Truncates to one decimal instead of rounding: 2.57 gives 2.5.
        return ((int) (value * 10)) / 10f;
    }

    private static int toTenths(float value) {
        // Dollars to whole tenths, truncated: 1.5 gives 15.
        return (int) (value * 10f);
    }
}
