/*
 * Shows the settings screen for a donation ranking list, with a preview rank view filled with
 * three sample donors. It reads the stored states of the list toggle, the top-donation toggle and
 * the rank range, then wires a click handler for each row. The list can only be turned on when a
 * stored account id exists. Without one, a dialog offers to open DonationSettingActivity and sets
 * openReward. The local broadcast receiver then turns the list on when the next update action
 * arrives. The receiver lives from onCreate to onDestroy, and the preview is made active in
 * onResume and inactive in onPause.
 */
package com.dorvito.screen.recorder.main.live.platforms.youtube.activity.tools;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorvito.capturefree.recorder.R;
import com.dorvito.screen.recorder.QuitReceiverActivity;
import com.dorvito.screen.recorder.main.donation.goal.GoalInfo;
import com.dorvito.screen.recorder.main.donation.ui.view.DonationRankView;
import com.dorvito.screen.recorder.main.live.platforms.youtube.activity.tools.option.toggle.LiveOptionsAll;
import com.dorvito.screen.recorder.main.live.platforms.youtube.analytics.YouTubeLiveSettings;
import com.dorvito.screen.recorder.main.live.tools.LiveToolsPrefs;
import com.dorvito.screen.recorder.main.live.tools.analytics.LiveToolsReporter;
import com.dorvito.screen.recorder.main.settings.dialog.ListDialogHelper;
import com.dorvito.screen.recorder.ui.CustomDialog;
import com.dorvito.screen.recorder.ui.DuSwitchButton;

import java.util.ArrayList;
import java.util.List;

public class DonationListActivity extends QuitReceiverActivity implements View.OnClickListener {
    private DuSwitchButton donationListSwitch;
    private DuSwitchButton topMaxSwitch;
    private View topMaxItem;
    private CustomDialog configDialog;
    /**
     * Set only by the dialog's positive button and cleared by the receiver. Only the first update
     * broadcast after that tap can turn the list on.
     */
    private boolean openReward;
    /**
     * Rank range in days: 1, 7 or 30, or 0 when the picked label matches none of the three. It is
     * persisted through YouTubeLiveSettings.setDefaultRecordBitrate.
     */
    private int mRandomRange;
    /**
     * Assigned in unregisterQuitReceiver during onCreate, before onResume, onPause or toggleTopMax
     * can use it.
     */
    private DonationRankView mRankView;

    public static void start(Context context) {
        Intent intent = new Intent(context, DonationListActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // showSettings assigns the switches and views that toggleDonationList uses, so it must run
        // before the receiver is registered. Otherwise an early broadcast would reach null fields.
        setContentView(R.layout.df_ad_layout);
        resetView();
        showSettings();
        registerPaypalReceiver();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onCreate so the receiver does not outlive the activity.
        unregisterPaypalReceiver();
    }

    private void resetView() {
        TextView title = (TextView) findViewById(R.id.durec_title);
        title.setText(appstacks.message.R.string.Theme_MaterialComponents_Light_Dialog_Alert);
        View durecBack = findViewById(R.id.durec_back);
        durecBack.setOnClickListener(view -> finish());
    }

    private void showSettings() {
        // Builds the preview rank view and assigns mRankView before anything else on this screen
        // reads it.
        unregisterQuitReceiver();
        findViewById(R.id.donation_list_item).setOnClickListener(this);
        boolean donation = LiveOptionsAll.getOptions(this).isThirdOptionSet();
        donationListSwitch = (DuSwitchButton) findViewById(R.id.donation_list_switch);
        // Taps land on the whole row instead of the switch, so onClick can check for an account id
        // before the state flips.
        donationListSwitch.setClickable(false);
        donationListSwitch.setChecked(donation);

        topMaxItem = findViewById(R.id.top_max_item);
        topMaxItem.setOnClickListener(this);
        topMaxSwitch = (DuSwitchButton) findViewById(R.id.top_max_switch);
        boolean showMax = LiveToolsPrefs.getInstance(this).isTopMaxDonation();
        topMaxSwitch.setChecked(showMax);
        topMaxSwitch.setClickable(false);

        // The top-donation and rank-range rows are shown only while the list option is on.
        setTopMaxVisible(donation);
        setRankVisible(donation);

        mRandomRange = YouTubeLiveSettings.getInstance(this).getDefaultRecordBitrate();
        TextView rangeTxt = (TextView) findViewById(R.id.rank_by_time);
        rangeTxt.setText(RankLabels.getRankRangeLabel(this, mRandomRange));
        View eView = LayoutInflater.from(this).inflate(R.layout.durec_emoji_dialog_layout, null);
        ImageView eIcon = (ImageView) eView.findViewById(R.id.emoji_icon);
        eIcon.setImageResource(R.drawable.durec_delete_dialog_icon);
        eView.findViewById(R.id.emoji_title).setVisibility(View.GONE);
        TextView message = (TextView) eView.findViewById(R.id.emoji_message);
        message.setText(appstacks.message.R.string.Widget_AppCompat_ActionMode);
        // Built once and reused: onClick shows it each time the list row is tapped while no
        // account id is stored.
        configDialog = new CustomDialog.DialogBuilder(this)
                .setTitle(null)
                .setView(eView)
                .setCancelable(true)
                .setPositiveButton(appstacks.message.R.string.Widget_MaterialComponents_TextInputEditText_FilledBox_Dense, (dialog, which) -> {
                    // Set before opening the settings screen, so the update broadcast sent after
                    // an account is saved knows to turn the list on.
                    openReward = true;
                    DonationSettingActivity.start(DonationListActivity.this);
                    dialog.dismiss();
                    LiveToolsReporter.reportOpenDonationSettingClick("youtube_live_reward_list");
                })
                .create();
        findViewById(R.id.rank_by_item).setOnClickListener(this);
    }

    private void unregisterQuitReceiver() {
        RankLabels.getRankListTitle(this, YouTubeLiveSettings.getInstance(this).getDefaultRecordBitrate());
        mRankView = (DonationRankView) findViewById(R.id.rank_view);
        // The preview's top area follows the stored top-donation preference, the same value that
        // toggleTopMax writes.
        mRankView.setTopDonationAreaVisible(LiveToolsPrefs.getInstance(this).isTopMaxDonation());
        mRankView.setVisibility(View.VISIBLE);
        // Fixed sample entries, so the preview has rows to show without any live data.
        List<GoalInfo> donations = new ArrayList<>();
        donations.add(createDonor("Lomoya Lee", 3925.f));
        donations.add(createDonor("Nina", 977.8f));
        donations.add(createDonor("Sophia", 46.3f));
        mRankView.setDonations(donations);
    }

    /**
     * Builds a GoalInfo of type 0 with the given name and amount. The float literals are boxed to
     * Float at each call.
     */
    private GoalInfo createDonor(String name, Float amount) {
        GoalInfo donation = new GoalInfo();
        donation.setName(name);
        donation.setAmount(amount);
        donation.setType(0);
        return donation;
    }

    /**
     * Shows or hides all five views of the top-donation row together.
     */
    private void setTopMaxVisible(boolean show) {
        topMaxItem.setVisibility(show ? View.VISIBLE : View.GONE);
        topMaxSwitch.setVisibility(show ? View.VISIBLE : View.GONE);
        findViewById(R.id.top_max_line).setVisibility(show ? View.VISIBLE : View.GONE);
        findViewById(R.id.top_max_title).setVisibility(show ? View.VISIBLE : View.GONE);
        findViewById(R.id.top_max_subtitle).setVisibility(show ? View.VISIBLE : View.GONE);
    }

    /**
     * Shows or hides all six views of the rank-range row together.
     */
    private void setRankVisible(boolean show) {
        findViewById(R.id.rank_by_item).setVisibility(show ? View.VISIBLE : View.GONE);
        findViewById(R.id.rank_by_time).setVisibility(show ? View.VISIBLE : View.GONE);
        findViewById(R.id.rank_by_title).setVisibility(show ? View.VISIBLE : View.GONE);
        findViewById(R.id.rank_by_subtitle).setVisibility(show ? View.VISIBLE : View.GONE);
        findViewById(R.id.rank_by_line).setVisibility(show ? View.VISIBLE : View.GONE);
        findViewById(R.id.rank_by_right_arrow).setVisibility(show ? View.VISIBLE : View.GONE);
    }

    /**
     * The new state is the inverse of the switch's current state. This runs both from a row tap
     * and from the receiver, so the second call flips the switch back.
     */
    private void toggleDonationList() {
        boolean check = !donationListSwitch.getCheckStatus();
        donationListSwitch.setChecked(check);
        LiveOptionsAll.getOptions(this).setSecondOption(check);
        setTopMaxVisible(check);
        setRankVisible(check);
        LiveToolsReporter.reportRewardListToggle("youtube_live_reward_list", check, false);
    }

    /**
     * Persists the new value and updates the preview at once; showSettings reads it back the next
     * time the screen opens.
     */
    private void toggleTopMax() {
        boolean max = !topMaxSwitch.getCheckStatus();
        topMaxSwitch.setChecked(max);
        LiveToolsPrefs.getInstance(this).setTopMaxDonation(max);
        mRankView.setTopDonationAreaVisible(max);
        LiveToolsReporter.reportTopRewardToggle(max);
    }

    private void showRankRangeDialog(Context activityContext) {
        new ListDialogHelper.Builder()
                .setCallback((view1, pos, item) -> {
                    // Maps the chosen label back to a day count by comparing it with the three
                    // string resources. For example, picking the week label gives 7.
                    TextView rangeTxt = (TextView) findViewById(R.id.rank_by_time);
                    rangeTxt.setText(item.title);
                    int range = 0;
                    if (TextUtils.equals(item.title, getString(R.string.durec_live_tools_rank_range_by_single_stream))) {
                        range = 1;
                    } else if (TextUtils.equals(item.title, getString(R.string.durec_live_tools_rank_range_by_week))) {
                        range = 7;
                    } else if (TextUtils.equals(item.title, getString(R.string.durec_live_tools_rank_range_by_month))) {
                        range = 30;
                    }
                    // Writes and reports only on a change, so picking the entry that is already
                    // set stores nothing.
                    if (mRandomRange != range) {
                        mRandomRange = range;
                        YouTubeLiveSettings.getInstance(this).setDefaultRecordBitrate(mRandomRange);
                        LiveToolsReporter.reportRankTimeValue(mRandomRange);
                    }
                })
                .setItems(RankLabels.getRankRangeLabels(this))
                .setSummary(RankLabels.getRankRangeLabel(this, YouTubeLiveSettings.getInstance(this).getDefaultRecordBitrate()))
                .setTitle(getString(R.string.durec_live_tools_rank_range_title))
                .build(activityContext).show();
    }

    @Override
    protected void onResume() {
        super.onResume();
        resumeRankView();
    }

    @Override
    protected void onPause() {
        super.onPause();
        pauseRankView();
    }

    private void resumeRankView() {
        // Toggled with the activity's resume and pause.
        mRankView.setActive(true);
    }

    private void pauseRankView() {
        mRankView.setActive(false);
    }

    @Override
    public String getActivityAlias() {
        return "DonationListActivity";
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.donation_list_item: {
                // With no account id the dialog is shown and the switch stays as it is.
                if (!hasPaypalAccount()) {
                    configDialog.show();
                } else {
                    toggleDonationList();
                }
            }
            break;
            case R.id.top_max_item:
                toggleTopMax();
                break;
            case R.id.rank_by_item:
                showRankRangeDialog(this);
                break;
        }
    }

    /**
     * True only when the stored account id is neither null nor empty.
     */
    private boolean hasPaypalAccount() {
        String accountId = LiveToolsPrefs.getInstance(this).getPeaValue();
        return !TextUtils.isEmpty(accountId);
    }

    private BroadcastReceiver paypalReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (TextUtils.equals(action, "com.dorvito.capturefree.recorder.action.PAYPAL_UPDATED")) {
                // The flag is cleared before the account check. If the id is still empty, the list
                // stays off and later broadcasts are ignored until the dialog is tapped again.
                if (openReward) {
                    openReward = false;
                    if (hasPaypalAccount()) {
                        toggleDonationList();
                    }
                }
            }
        }
    };

    private void registerPaypalReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.dorvito.capturefree.recorder.action.PAYPAL_UPDATED");
        // LocalBroadcastManager delivers only broadcasts sent inside this app's process.
        LocalBroadcastManager.getInstance(this).registerReceiver(paypalReceiver, intentFilter);
    }

    private void unregisterPaypalReceiver() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(paypalReceiver);
    }

    @Override
    protected String applyStoredLocale() {
        return "youtube";
    }
}
