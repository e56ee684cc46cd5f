/*
 * Shows and edits the live-chat message robot settings, keeping two RobotSettings objects:
 * savedSettings, the last known persisted state, and currentSettings, the working copy that switch
 * taps and the seek bar change. Both start from LiveToolsPrefs and are then replaced by remote
 * settings from RobotHelper, which also supply up to five custom replies shown in a RecyclerView.
 * Turning the robot on goes through an authorization dialog and a RobotHelper moderator request;
 * the other toggles only change the working copy. Each onStop compares the two copies and pushes
 * the working copy to the server when they differ, unless an edit screen was just opened. Custom
 * replies are added, updated or removed from the results returned by CustomReplyEditActivity.
 */
package com.dorvito.screen.recorder.main.live.platforms.youtube.activity.tools;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.dorvito.capturefree.recorder.R;
import com.dorvito.capturefree.recorder.api.model.live.LiveSettingsResponse;
import com.dorvito.screen.recorder.QuitReceiverActivity;
import com.dorvito.screen.recorder.main.live.platforms.youtube.activity.tools.robot.CenteredImageSpan;
import com.dorvito.screen.recorder.main.live.platforms.youtube.activity.tools.robot.RobotHelper;
import com.dorvito.screen.recorder.main.live.platforms.youtube.activity.tools.robot.model.CustomReplyItem;
import com.dorvito.screen.recorder.main.live.platforms.youtube.activity.tools.robot.model.RobotSettings;
import com.dorvito.screen.recorder.main.live.platforms.youtube.analytics.YouTubeLiveSettings;
import com.dorvito.screen.recorder.main.live.platforms.youtube.broadcast.LiveAuthManager;
import com.dorvito.screen.recorder.main.live.tools.LiveToolsPrefs;
import com.dorvito.screen.recorder.main.live.tools.analytics.LiveToolsReporter;
import com.dorvito.screen.recorder.ui.CustomDialog;
import com.dorvito.screen.recorder.ui.DuSwitchButton;
import com.dorvito.screen.recorder.ui.ToastUtils;
import com.dorvito.screen.recorder.utils.DeviceRomUtils;
import com.dorvito.screen.recorder.utils.Logger;
import com.dorvito.screen.recorder.utils.NetworkUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MessageRobotActivity extends
        QuitReceiverActivity implements View.OnClickListener {
    private ScrollView mainScrollView;
    private DuSwitchButton switchButtonOn, subscribeMsgSwitch, donationMsgSwitch, welcomeMsgSwitch;
    private View loadingView, welcomeMsgDivideLine;
    private TextView welcomeMsgSubtitle;
    private ProgressBar messageRobotEnableLoading;
    private ViewGroup sendMsgContainer, welcomeMsgDurationContainer;
    private TextView welcomeDurationValue;
    private SeekBar welcomeDurationSeekBar;
    private TextView exampleMsgOne, exampleMsgTwo, exampleMsgThree;
    private CustomDialog authorizeDialog;

    /**
     * Working copy, changed by every toggle and by the seek bar; hasSettingsChanged compares it
     * against savedSettings to decide whether onStop pushes anything.
     */
    private RobotSettings currentSettings;
    /**
     * Baseline for change detection; replaced after remote settings load and after a successful
     * server push.
     */
    private RobotSettings savedSettings;
    /**
     * Set just before CustomReplyEditActivity is launched so that the onStop caused by leaving for
     * that screen does not push settings; saveChangesOnStop clears it at that stop.
     */
    private boolean returningFromEdit;

    private static final int REQUEST_CODE_CUSTOM_REPLY = 0x100;
    /**
     * Caps the list in loadReplyItems, the add check in canAddReplyItem and the count shown in the
     * limit toast.
     */
    private static final int MAX_CUSTOM_REPLY_COUNT = 5;
    /**
     * Action sent through LocalBroadcastManager when a settings push fails.
     */
    private static final String ACTION_ROBOT_SETTING_FAILED = "action_message_robot_settings_failed";
    private View customReplyEmptyContainer;
    private RecyclerView customReplyRecyclerView;
    /**
     * Backing list read directly by replyAdapter; it is kept newest first, so new items go in at
     * index 0.
     */
    private final List<CustomReplyItem> replyItems = new ArrayList<>(MAX_CUSTOM_REPLY_COUNT);

    //这个数组中的控件是为了设计把这些点击事件委托给父控件来执行,在点击父控件范围时候触发该事件
    private final int[] switchContainerIds = {R.id.message_robot_switch_container, R.id.subscribe_msg_switch_container, R.id.donation_msg_switch_container, R.id.welcome_msg_switch_container, R.id.custom_reply_add_btn};
    /**
     * No intent flags are added, so the context passed in is expected to be an Activity.
     */
    public static  void start(Context context){
        Intent intent = new Intent(context,MessageRobotActivity.class);
        context.startActivity(intent);
    }
    /**
     * initSettings must run before initViews, because initViews renders savedSettings. When the
     * reauthorize flag is set, only the working copy is switched off and no remote fetch happens;
     * if prefs had the robot on, the copies now differ and the next onStop pushes the disabled
     * state.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.durec_promotion_video_card);

        initSettings();
        initTitleBar();
        initViews();

        if (LiveToolsPrefs.getInstance(this).isRobotReauthorize()) {
            setMessageRobotEnabled(false);
        } else {
            showLoading();
            loadRemoteSettings();
        }

    }

    /**
     * The callback can arrive after the screen has closed, so the result is applied only while the
     * activity is alive. Remote values overwrite both copies alike, so the fetch alone never makes
     * onStop push. A null response or a failure only hides the loading view and keeps the values
     * read from prefs.
     */
    private void loadRemoteSettings() {
        RobotHelper.getRobotSettings(new RobotHelper.GetSettingsCallback() {
            @Override
            public void onSuccess(LiveSettingsResponse.LiveStatusResponse remoteSettings) {
                Logger.log("mssgrbtcy", "get remote info success.");
                if (!isFinishing() && !isDestroyed()) {
                    if (remoteSettings == null) {
                        hideLoading();
                        return;
                    }
                    copyRemoteSettings(remoteSettings, savedSettings);
                    copyRemoteSettings(remoteSettings, currentSettings);
                    saveSettings(currentSettings);
                    loadReplyItems(remoteSettings.getBroadcasts());
                    // newest reply (largest id) first
                    Collections.sort(replyItems, (first, second) -> Long.compare(second.replyId, first.replyId));
                    notifyReplyListChanged();
                    // Both copies are equal here, so rendering the saved one matches the working
                    // copy.
                    refreshSettingsViews(savedSettings);
                    hideLoading();
                }
            }

            @Override
            public void onFailure(String errorInfo) {
                Logger.log("mssgrbtcy", "get remote info failed.");
                hideLoading();
            }
        });
    }

    /**
     * Builds the baseline from the five prefs that saveSettings writes. The working copy comes
     * from RobotSettings' copy constructor, and the two are then compared by hasSettingsChanged.
     */
    private void initSettings() {
        LiveToolsPrefs prefs = LiveToolsPrefs.getInstance(this);
        boolean moderatorEnabled = prefs.isMessageRobotEnabled();
        boolean replyEnabled = prefs.isRobotSendSubscribeMsg();
        boolean timerEnabled = prefs.isRobotSendRewardMsg();
        boolean intervalEnabled = prefs.isRobotSendWelcomeMsg();
        long interval = prefs.getWelcomeDuration();
        savedSettings = new RobotSettings(moderatorEnabled, replyEnabled, timerEnabled, intervalEnabled, interval);
        currentSettings = new RobotSettings(savedSettings);
    }

    /**
     * Clears first, so a null list leaves no replies. Only the first MAX_CUSTOM_REPLY_COUNT items
     * are kept, in their given order; for example, seven items become the first five.
     */
    private void loadReplyItems(List<CustomReplyItem> items) {
        replyItems.clear();
        if (items == null) {
            return;
        }

        int len = Math.min(items.size(), MAX_CUSTOM_REPLY_COUNT);
        for (int i = 0; i < len; i++) {
            replyItems.add(items.get(i));
        }
    }

    /**
     * Maps each remote field onto a local setter; if either argument is null nothing changes.
     */
    private void copyRemoteSettings(LiveSettingsResponse.LiveStatusResponse remoteSettings, RobotSettings localSettings) {
        if (localSettings == null || remoteSettings == null) {
            return;
        }

        localSettings.setEnabled(remoteSettings.isLive());
        localSettings.setModeratorEnabled(remoteSettings.isToggleEnabled());
        localSettings.setReplyEnabled(remoteSettings.isFlagEnabled());
        localSettings.setTimerEnabled(remoteSettings.isIntervalEnabled());
        localSettings.setInterval(remoteSettings.getIntervalMillis());
    }

    /**
     * Pushes one settings object into every switch and dependent view. An enabled timer shows the
     * duration container and hides the divider. The interval is turned into rounded minutes; for
     * example, 600000 ms shows as 10 min.
     */
    private void refreshSettingsViews(RobotSettings settings) {
        if (settings == null || isFinishing() || isDestroyed()) {
            return;
        }
        setSendMsgContainerVisible(settings.getEnabled());
        setWelcomeDurationVisible(settings.isTimerEnabled());

        switchButtonOn.setChecked(settings.getEnabled());
        subscribeMsgSwitch.setChecked(settings.isModeratorEnabled());
        donationMsgSwitch.setChecked(settings.isReplyEnabled());
        welcomeMsgSwitch.setChecked(settings.isTimerEnabled());
        setWelcomeDividerVisible(settings.isTimerEnabled());
        updateWelcomeDuration(durationToMinutes(settings.getInterval()));
        updateEmptyState();
    }

    /**
     * These helpers forward list changes to the adapter; callers must change replyItems first,
     * because the adapter reads the list directly.
     */
    private void notifyReplyListChanged() {
        if (replyAdapter != null) {
            replyAdapter.notifyDataSetChanged();
        }
    }

    private void notifyReplyInserted(int position) {
        if (replyAdapter != null) {
            replyAdapter.notifyItemInserted(position);
        }
    }

    private void notifyReplyChanged(int position) {
        if (replyAdapter != null) {
            replyAdapter.notifyItemChanged(position);
        }
    }

    private void notifyReplyRemoved(int position) {
        if (replyAdapter != null) {
            replyAdapter.notifyItemRemoved(position);
        }
    }

    /**
     * Swaps the list for the empty placeholder. Adapter notifications do not do this, so it has to
     * run after every change to replyItems.
     */
    private void updateEmptyState() {
        boolean empty = replyItems.size() == 0;
        customReplyRecyclerView.setVisibility(empty ? View.GONE : View.VISIBLE);
        customReplyEmptyContainer.setVisibility(empty ? View.VISIBLE : View.GONE);
    }

    /**
     * Writes to the same five prefs that initSettings reads, so the next launch starts from these
     * values.
     */
    private void saveSettings(RobotSettings settings) {
        if (settings == null) {
            return;
        }

        LiveToolsPrefs.getInstance(this).setMessageRobotEnabled(settings.getEnabled());
        LiveToolsPrefs.getInstance(this).setRobotSendSubscribeMsg(settings.isModeratorEnabled());
        LiveToolsPrefs.getInstance(this).setRobotSendRewardMsg(settings.isReplyEnabled());
        LiveToolsPrefs.getInstance(this).setRobotSendWelcomeMsg(settings.isTimerEnabled());
        LiveToolsPrefs.getInstance(this).setWelcomeDuration(settings.getInterval());
    }

    private void showLoading() {
        if (loadingView != null && loadingView.getVisibility() != View.VISIBLE) {
            loadingView.setVisibility(View.VISIBLE);
        }
    }

    private void hideLoading() {
        if (loadingView != null && loadingView.getVisibility() == View.VISIBLE) {
            loadingView.setVisibility(View.GONE);
        }
    }

    /**
     * Relies on RobotSettings.equals; any differing field means onStop will push.
     */
    private boolean hasSettingsChanged() {
        return !savedSettings.equals(currentSettings);
    }

    /**
     * Each row shows the reply text and either its interval in rounded minutes or the disabled
     * label, and a tap opens the edit screen for that item.
     */
    private class CustomReplyViewHolder extends RecyclerView.ViewHolder {
        private View itemContainer;
        private TextView subtitleText;
        private TextView statusText;

        public CustomReplyViewHolder(View itemView) {
            super(itemView);
            itemContainer = itemView;
            subtitleText = (TextView) itemView.findViewById(R.id.custom_reply_item_subtitle);
            statusText = (TextView) itemView.findViewById(R.id.custom_reply_item_status);
        }

        public void bind(final CustomReplyItem item) {
            if (item == null) {
                return;
            }

            subtitleText.setText(item.content);
            if (item.enabled) {
                // For example, an interval of 90000 ms is 1.5 minutes; adding 0.5 and truncating
                // gives "2 min".
                statusText.setText(durationToMinutes(item.interval) + " min");
            } else {
                statusText.setText(R.string.durec_watermark_disabled);
            }
            itemContainer.setOnClickListener(v -> {
                //跳转修改页面
                returningFromEdit = true;
                Logger.log("mssgrbtcy", "click id = " + item.replyId);
                CustomReplyEditActivity.start(MessageRobotActivity.this, item, REQUEST_CODE_CUSTOM_REPLY);
            });
        }
    }

    /**
     * A single view type; every row is a CustomReplyViewHolder bound to the item at the same index
     * in replyItems.
     */
    private final RecyclerView.Adapter replyAdapter = new RecyclerView.Adapter() {
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new CustomReplyViewHolder(
                    LayoutInflater.from(MessageRobotActivity.this).inflate(R.layout.durec_robot_custom_reply_item_layout, parent, false));
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            ((CustomReplyViewHolder) holder).bind(replyItems.get(position));
        }

        @Override
        public int getItemCount() {
            return replyItems.size();
        }
    };

    /**
     * The seek bar and example messages must be set up before refreshSettingsViews at the end,
     * because updateWelcomeDuration does nothing while the seek bar views are still null.
     */
    private void initViews() {
        adjustPreviewSize();
        mainScrollView = (ScrollView) findViewById(R.id.main_scroll_view);
        loadingView = findViewById(R.id.loading_view);
        sendMsgContainer = (ViewGroup) findViewById(R.id.send_msg_container);
        welcomeMsgDurationContainer = (ViewGroup) findViewById(R.id.welcome_msg_response_duration_container);

        View views=findViewById(R.id.subscribe_msg_switch_container);
        // Each of the three message rows is shown or removed from the layout according to its own
        // prefs flag, independent of the settings values.
        int Show = LiveToolsPrefs.getInstance(this).isSmrsv() ? View.VISIBLE:View.GONE;
        views.setVisibility(Show);
        findViewById(R.id.donation_msg_switch_container).setVisibility(LiveToolsPrefs.getInstance(this).isDmrsv() ? View.VISIBLE : View.GONE);
        findViewById(R.id.welcome_msg_switch_container).setVisibility(LiveToolsPrefs.getInstance(this).isWmrsv() ? View.VISIBLE : View.GONE);
        switchButtonOn = (DuSwitchButton) findViewById(R.id.message_robot_switch);
        switchButtonOn.setClickable(false);
        subscribeMsgSwitch = (DuSwitchButton) findViewById(R.id.subscribe_msg_switch);
        subscribeMsgSwitch.setClickable(false);
        donationMsgSwitch = (DuSwitchButton) findViewById(R.id.donation_msg_switch);
        donationMsgSwitch.setClickable(false);
        welcomeMsgSwitch = (DuSwitchButton) findViewById(R.id.welcome_msg_switch);
        welcomeMsgSwitch.setClickable(false);
        welcomeDivideLineInit();
        welcomeMsgSubtitle = (TextView) findViewById(R.id.welcome_msg_subtitle);
        messageRobotEnableLoading = (ProgressBar) findViewById(R.id.message_robot_enable_loading);

        customReplyEmptyContainer = findViewById(R.id.custom_reply_empty_container);
        customReplyRecyclerView = (RecyclerView) findViewById(R.id.custom_reply_items_recycler_view);
        customReplyRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        customReplyRecyclerView.setAdapter(replyAdapter);

        // Every id in switchContainerIds gets this activity as its listener, and onClick tells
        // them apart by id.
        for (int id : switchContainerIds) {
            findViewById(id).setOnClickListener(this);
        }
        initWelcomeDurationSeekBar();
        initExampleMessages();
        refreshSettingsViews(savedSettings);
    }

    private void welcomeDivideLineInit() {
        welcomeMsgDivideLine = findViewById(R.id.welcome_msg_divide_line);
    }

    private void initTitleBar() {
        ((TextView) findViewById(R.id.durec_title)).setText(R.string.durec_message_robot);
        findViewById(R.id.durec_back).setOnClickListener((view)->onBackPressed());
    }

    /**
     * Fits the preview to the screen width minus its margins at a 16:9 ratio; for example, a 1080
     * px screen with 16 px margins on each side gives 1048 by 589 (1048 × 9 / 16 truncated). The
     * params are changed in place during onCreate, before the first layout pass.
     */
    private void adjustPreviewSize() {
        View previewLayout = findViewById(R.id.preview_container);
        int screenWidth = DeviceRomUtils.getScreenWidth(this);
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) previewLayout.getLayoutParams();
        int availableScreenWidth = screenWidth - lp.leftMargin - lp.rightMargin;
        int availableScreenHeight = availableScreenWidth * 9 / 16;
        lp.width = availableScreenWidth;
        lp.height = availableScreenHeight;
    }

    /**
     * The seek bar is offset by 5, so progress 0 to 25 covers 5 to 30 minutes; for example, 10
     * minutes sets progress 5.
     */
    private void updateWelcomeDuration(int duration) {
        if (welcomeDurationValue == null || welcomeDurationSeekBar == null) {
            return;
        }

        welcomeDurationSeekBar.setProgress(duration - 5);
        welcomeDurationValue.setText(duration + "min");
    }

    private void initWelcomeDurationSeekBar() {
        welcomeDurationValue = (TextView) findViewById(R.id.welcome_msg_response_current_value);
        welcomeDurationSeekBar = (SeekBar) findViewById(R.id.welcome_msg_response_duration_seekbar);
        welcomeDurationSeekBar.setMax(25);
        // The label follows every progress change, including ones made in code, but the interval
        // is stored only when the user releases the thumb.
        welcomeDurationSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            @SuppressLint("SetTextI18n")
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                welcomeDurationValue.setText(progress + 5 + "min");
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // For example, progress 10 is 15 minutes, stored as 900000 ms.
                currentSettings.setInterval(minutesToDuration(seekBar.getProgress() + 5));
            }
        });
    }

    /**
     * Three fixed sample chat lines for the preview; the third uses the robot's name and its icon.
     */
    private void initExampleMessages() {
        exampleMsgOne = (TextView) findViewById(R.id.example_msg_one);
        exampleMsgTwo = (TextView) findViewById(R.id.example_msg_two);
        exampleMsgThree = (TextView) findViewById(R.id.example_msg_three);

        String robotName = getResources().getString(R.string.durec_recorder_robot_name);
        exampleMsgOne.setText(buildExampleMessage("Milkman", "wish my luck friend :)", false));
        exampleMsgTwo.setText(buildExampleMessage("Ashe", "watch ur back!!!", false));
        exampleMsgThree.setText(buildExampleMessage(robotName, "Ashe just donated $10!", true));
    }

    /**
     * The spinner takes the master switch's place while the moderator request runs; INVISIBLE
     * keeps the row's layout space.
     */
    private void setSwitchLoading(boolean loading) {
        if (loading) {
            switchButtonOn.setVisibility(View.INVISIBLE);
            messageRobotEnableLoading.setVisibility(View.VISIBLE);
        } else {
            switchButtonOn.setVisibility(View.VISIBLE);
            messageRobotEnableLoading.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * A tap on the master switch never turns the robot on directly: turning on opens the
     * authorization dialog, while turning off only changes the working copy and is pushed at the
     * next onStop. The other toggles flip one field of the working copy, mirror it on the switch
     * and report the new value.
     */
    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.message_robot_switch_container) {
            boolean newValue = !currentSettings.getEnabled();
            LiveToolsReporter.reportEnableRobotToggle(newValue);
            if (newValue) {
                resetView();
            } else {
                setMessageRobotEnabled(false);

            }
        } else if (view.getId() == R.id.subscribe_msg_switch_container) {
            currentSettings.setModeratorEnabled(!currentSettings.isModeratorEnabled());
            subscribeMsgSwitch.setChecked(currentSettings.isModeratorEnabled());
            LiveToolsReporter.reportSubscribeMessageToggle(currentSettings.isModeratorEnabled());
        } else if (view.getId() == R.id.donation_msg_switch_container) {
            currentSettings.setReplyEnabled(!currentSettings.isReplyEnabled());
            donationMsgSwitch.setChecked(currentSettings.isReplyEnabled());
            LiveToolsReporter.reportDonationMessageToggle(currentSettings.isReplyEnabled());
        } else if (view.getId() == R.id.welcome_msg_switch_container) {
            currentSettings.setTimerEnabled(!currentSettings.isTimerEnabled());
            welcomeMsgSwitch.setChecked(currentSettings.isTimerEnabled());
            setWelcomeDurationVisible(currentSettings.isTimerEnabled());
            setWelcomeDividerVisible(currentSettings.isTimerEnabled());
            // Scrolls so the duration container that was just shown is visible.
            if (currentSettings.isTimerEnabled()) {
                scrollToBottom();
            }
            LiveToolsReporter.reportWelcomeMessageToggle(currentSettings.isTimerEnabled());
        } else if (view.getId() == R.id.custom_reply_add_btn) {
            //跳转添加页面
            if (canAddReplyItem()) {
                returningFromEdit = true;
                CustomReplyEditActivity.start(MessageRobotActivity.this, null, REQUEST_CODE_CUSTOM_REPLY);
            } else {
                ToastUtils.show(getString(
                        R.string.durec_robot_reply_content_items_counts_exceed_limit, MAX_CUSTOM_REPLY_COUNT));
            }

            LiveToolsReporter.reportCustomReplyAddClick();
        }
    }

    private boolean canAddReplyItem() {
        return replyItems.size() < MAX_CUSTOM_REPLY_COUNT;
    }

    /**
     * Posted so the scroll runs after the layout has measured the views that were just made
     * visible.
     */
    private void scrollToBottom() {
        mainScrollView.post(() -> mainScrollView.fullScroll(ScrollView.FOCUS_DOWN));
    }

    /**
     * Changes only the working copy and the views; the value is persisted later by onBackPressed
     * or the onStop push.
     */
    private void setMessageRobotEnabled(boolean enabled) {
        currentSettings.setEnabled(enabled);
        switchButtonOn.setChecked(enabled);
        setSendMsgContainerVisible(enabled);
    }

    private void setSendMsgContainerVisible(boolean visible) {
        sendMsgContainer.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    private void setWelcomeDurationVisible(boolean visible) {
        welcomeMsgDurationContainer.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    private void setWelcomeDividerVisible(boolean visible) { // the divider is hidden while the welcome duration is shown
        welcomeMsgDivideLine.setVisibility(visible ? View.GONE : View.VISIBLE);
    }

    /**
     * With showIcon, the text "icon " is added and its first four characters are covered by an
     * image span, so the trailing space separates the icon from the name. The name is coloured and
     * joined to the content with " : ", which gives a line such as "[icon] Name : content".
     */
    private SpannableStringBuilder buildExampleMessage(String userName, String content, boolean showIcon) {
        SpannableStringBuilder builder = new SpannableStringBuilder();
        SpannableString sbUserName = new SpannableString(userName);

        if (showIcon) {
            builder.append("icon ");
            CenteredImageSpan imageSpan = new CenteredImageSpan(this, R.drawable.durec_robot_message_icon, 1);
            builder.setSpan(imageSpan, 0, "icon ".length() - 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        sbUserName.setSpan(new ForegroundColorSpan(getResources().getColor(appstacks.message.R.color.design_tab_max_width)), 0, sbUserName.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        builder.append(sbUserName);
        builder.append(" : ");
        builder.append(content);

        return builder;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The operation codes are listed below; a result whose item is not a CustomReplyItem is
        // ignored.
        if (resultCode == RESULT_OK && requestCode == REQUEST_CODE_CUSTOM_REPLY) {
            int operation = data.getIntExtra("reply_extra_operation", -1);
            Parcelable parcelable = data.getParcelableExtra("reply_extra_item");
            if (!(parcelable instanceof CustomReplyItem)) {
                return;
            }

            CustomReplyItem resultItem = (CustomReplyItem) parcelable;
            Logger.log("mssgrbtcy", "result ok, item = " + resultItem.toString());

            // 1: added, 2: updated, 3: deleted
            if (operation == 1) {
                // The limit is checked again, and the item goes to index 0 to keep the list newest
                // first.
                if (canAddReplyItem()) {
                    replyItems.add(0, resultItem);
                    notifyReplyInserted(0);
                }
            } else if (operation == 2) {
                // Updates copy the result into the existing instance matched by replyId; an
                // unknown id changes nothing.
                int pos = findReplyIndexById(resultItem.replyId);
                Logger.log("mssgrbtcy", "update position = " + pos);
                if (pos >= 0) {
                    replyItems.get(pos).copyFrom(resultItem);
                    notifyReplyChanged(pos);
                }
            } else if (operation == 3) {
                int pos = findReplyIndexById(resultItem.replyId);
                Logger.log("mssgrbtcy", "delete position = " + pos);
                if (pos >= 0) {
                    replyItems.remove(pos);
                    notifyReplyRemoved(pos);
                }
            }

            // Runs after each of the three operations so the placeholder follows the new list
            // size.
            updateEmptyState();
        }
    }

    /**
     * Linear search returning the first index with a matching replyId, or -1 when there is none.
     */
    private int findReplyIndexById(long replyId) {
        int len = replyItems.size();
        for (int i = 0; i < len; i++) {
            if (replyItems.get(i).replyId == replyId) {
                return i;
            }
        }

        return -1;
    }

    /**
     * Builds the authorization dialog once and reuses it, showing it only when it is not already
     * visible. Confirming checks the network, shows the switch spinner and calls
     * RobotHelper.addRobotModerator; cancelling only dismisses and reports.
     */
    protected void resetView() {
        LiveToolsReporter.reportRobotPermissionShow();

        if (authorizeDialog == null) {
            View dialogView = LayoutInflater.from(this).inflate(R.layout.durec_emoji_dialog_layout, null);
            ImageView icon = (ImageView) dialogView.findViewById(R.id.emoji_icon);
            icon.setImageResource(R.drawable.durec_share_guide_dialog_img);
            dialogView.findViewById(R.id.emoji_title).setVisibility(View.GONE);
            TextView message = (TextView) dialogView.findViewById(R.id.emoji_message);
            message.setText(getString(appstacks.message.R.string.Widget_AppCompat_ActivityChooserView, getString(R.string.durec_recorder_robot_name)));
            authorizeDialog = new CustomDialog.DialogBuilder(this)
                    .setTitle(null)
                    .setContentView(dialogView)
                    .setCancelable(true)
                    .setPositiveButton(appstacks.message.R.string.TextAppearance_AppCompat_Widget_ActionBar_Menu, (customDialog, button) -> {
                        LiveToolsReporter.reportRobotPermissionOkClick();
                        customDialog.dismiss();
                        // When offline, no request is made: the user sees a toast, the failure is
                        // reported and the robot stays off.
                        if (!NetworkUtils.isNetworkAvailable(this, true)) {
                            ToastUtils.showLong(R.string.durec_network_error);
                            LiveToolsReporter.reportEnableRobotFail("net work is not available");
                            return;
                        }

                        setSwitchLoading(true);
                        RobotHelper.addRobotModerator(new RobotHelper.RobotCallback() {
                            @Override
                            public void onFailure(String result) {
                                setSwitchLoading(false);
                                setMessageRobotEnabled(true);
                                LiveToolsPrefs.getInstance(MessageRobotActivity.this).setRobotReauthorize(false);
                                LiveToolsReporter.reportEnableRobotSuccess();
                            }

                            @Override
                            public void onError(int errorType) {
                                Logger.log("mssgrbtcy", "add moderator failed!");
                                // Error type 2 and all other error types get different toasts and
                                // reports. The spinner is cleared in both cases, and the robot is
                                // left off.
                                if (errorType == 2) {
                                    ToastUtils.show(appstacks.message.R.string.Widget_AppCompat_SeekBar_Discrete);
                                    LiveToolsReporter.reportEnableRobotFail("live streaming not enable");
                                } else {
                                    ToastUtils.show(appstacks.message.R.string.Widget_AppCompat_Spinner_DropDown);
                                    LiveToolsReporter.reportEnableRobotFail("authorize moderator failed");
                                }
                                setSwitchLoading(false);
                            }
                        });
                    })
                    .setNegativeButton(appstacks.message.R.string.RtlOverlay_Widget_AppCompat_Search_DropDown, (customDialog, button) -> {
                        customDialog.dismiss();
                        LiveToolsReporter.reportEnableRobotFail("cancel authorize moderator");
                    })
                    .create();
        }

        if (!authorizeDialog.isShowing()) {
            authorizeDialog.show();
        }
    }

    /**
     * Uses the stored token value as the streamer name when present; otherwise it fetches the
     * channel and uses its title. It falls back to "Streamer" on rejection or error. This runs
     * from onStart, so the subtitle is rebuilt each time the screen becomes visible.
     */
    private void loadStreamerName() {
        String title = YouTubeLiveSettings.getInstance(this).getLiveChatToken();
        if (title == null) {
            LiveAuthManager.fetchChannel(new LiveAuthManager.AuthCallback() {
                @Override
                public void onChannel(LiveAuthManager.ChannelInfo channelInfo) {
                    showWelcomeMessage(channelInfo.getTitle());
                }

                @Override
                public void onAuthRejected() {
                    showWelcomeMessage("Streamer");
                }

                @Override
                public void onError(Exception e) {
                    showWelcomeMessage("Streamer");
                }
            });
        } else {
            showWelcomeMessage(title);
        }
    }

    /**
     * Fills the welcome hint with the streamer name and the bracketed tag from formatStreamerTag.
     */
    private void showWelcomeMessage(String streamer) {
        String position = formatStreamerTag();
        String text = getResources().getString(R.string.durec_welcome_message_hint, streamer, position);
        welcomeMsgSubtitle.setText(text);
    }

    /**
     * Wraps a string resource in angle brackets, for example "<" + value + ">".
     */
    private String formatStreamerTag() {
        StringBuilder builder = new StringBuilder();
        builder.append("<").append(getResources().getString(appstacks.message.R.string.Base_V28_Theme_AppCompat)).append(">");
        return builder.toString();
    }

    /**
     * The enabled value is captured when the callback is created, so it holds the baseline state
     * from before the push. A failure writes that value back to prefs, undoing the write made by
     * onBackPressed, then broadcasts the failure action and shows a toast. A success persists the
     * settings and resets the baseline, so later comparisons start from the pushed state.
     */
    private void pushSettingsToServer(RobotSettings settings) {
        Logger.log("mssgrbtcy", "applyMessageRobotSettings");
        RobotHelper.updateRobotSettings(settings, new RobotHelper.UpdateSettingsCallback() {
            final boolean enabled = savedSettings.enabled;

            @Override
            public void onSuccess() {
                //保存
                saveSettings(currentSettings);
                savedSettings = new RobotSettings(settings);
                Logger.log("mssgrbtcy", "applyMessageRobotSettings success");
            }

            @Override
            public void onFailure(String errorInfo) {
                LiveToolsPrefs.getInstance(MessageRobotActivity.this).setMessageRobotEnabled(enabled);
                Intent intent = new Intent(ACTION_ROBOT_SETTING_FAILED);
                LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
                ToastUtils.show(R.string.durec_message_robot_info_save_failed);
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        loadStreamerName();
    }

    /**
     * Only the enabled flag is written at once; the other fields wait for the onStop push.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        LiveToolsPrefs.getInstance(this).setMessageRobotEnabled(currentSettings.getEnabled());
    }

    @Override
    protected void onStop() {
        super.onStop();
        saveChangesOnStop();
    }

    /**
     * Opening the edit screen sets returningFromEdit, so the next stop clears the flag and returns
     * without pushing even if the settings changed. Those changes are then pushed at a later stop.
     */
    private void saveChangesOnStop() {
        if (!hasSettingsChanged() || returningFromEdit) {
            if (returningFromEdit) {
                returningFromEdit = false;
            }
            return;
        }

        Logger.log("mssgrbtcy", "update change setting.");
        pushSettingsToServer(currentSettings);
    }

    /**
     * Rounds to the nearest minute by adding 0.5 before truncating; zero or negative values give
     * 0. For example, 150000 ms is 2.5 minutes, which becomes 3.
     */
    private int durationToMinutes(long mills) {
        if (mills <= 0) {
            return 0;
        }

        return (int) (mills * 1f / (60 * 1000) + 0.5f);
    }

    /**
     * The product is computed as an int and then widened; for seek bar values from 5 to 30 it
     * ranges from 300000 to 1800000 ms.
     */
    private long minutesToDuration(int minutes) {
        if (minutes <= 0) {
            return 0;
        }

        return minutes * 60 * 1000;
    }

    @Override
    public String getActivityAlias() {
        return "MessageRobotActivity";
    }

    @Override
    protected String applyStoredLocale() {
        return "youtube";
    }
}
