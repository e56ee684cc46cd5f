/*
 * Settings screen for live new-message notifications: a scaled preview of a sample donation
 * message, a switch for showing messages, a display-duration slider that is visible only while
 * that switch is on, and a sound switch whose two sound-picker rows are visible only while sound
 * is on. onCreate sets the layout, sets up the title bar and loads each stored value into its
 * control. Taps on the switch containers flip the switch, store the new value, show or hide the
 * views that depend on it and report the change. The sound rows open
 * NewsNotificationSelectAudioActivity with a type, and onResume reads both stored sound indices
 * again so that a name picked there shows on return.
 */
package com.dorvito.screen.recorder.main.live.platforms.youtube.activity.tools;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.dorvito.capturefree.recorder.R;
import com.dorvito.screen.recorder.QuitReceiverActivity;
import com.dorvito.screen.recorder.main.donation.goal.GoalInfo;
import com.dorvito.screen.recorder.main.donation.ui.view.MessageRemindView;
import com.dorvito.screen.recorder.main.live.platforms.youtube.activity.tools.option.toggle.LiveOptionsAll;
import com.dorvito.screen.recorder.main.live.platforms.youtube.activity.tools.sound.SoundPlayer;
import com.dorvito.screen.recorder.main.live.tools.LiveToolsPrefs;
import com.dorvito.screen.recorder.main.live.tools.analytics.LiveToolsReporter;
import com.dorvito.screen.recorder.ui.DuSwitchButton;

public class NewsNotificationActivity extends QuitReceiverActivity implements View.OnClickListener {

    /**
     * Kept as fields because the toggle methods read and update them after setup.
     */
    private DuSwitchButton newsSwitch;
    private View displayDurationContainer;
    private DuSwitchButton soundSwitch;
    private View soundSubscriptionLayout;
    private View soundDonationLayout;

    /**
     * Starts the screen without extras, since every value it shows comes from stored settings.
     */
    public static void start(Context context) {
        context.startActivity(new Intent(context, NewsNotificationActivity.class));
    }

    @Override
    protected String applyStoredLocale() {
        return "youtube";
    }

    @Override
    public String getActivityAlias() {
        return "NewsNotificationActivity";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before resetView and showSettings, because both look up views in
        // it with findViewById.
        setContentView(R.layout.durec_receive_ad_content_pick_activity);
        resetView();
        showSettings();
    }

    private void resetView() {
        ((TextView) findViewById(R.id.durec_title)).setText(R.string.new_info_notification);
        // The back arrow only closes this screen and saves nothing.
        findViewById(R.id.durec_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    private void showSettings() {
        showRemindView();
        // The container takes the tap, not the switch. The switch is made non-clickable so that
        // one tap goes through onClick and flips it once.
        findViewById(R.id.news_notification_switch_container).setOnClickListener(this);
        newsSwitch = (DuSwitchButton) findViewById(R.id.news_notification_switch);
        newsSwitch.setClickable(false);
        // The stored option read here is the value this switch toggles in toggleNewsSwitch.
        boolean on = LiveOptionsAll.getOptions(this).isFirstOptionSet();
        newsSwitch.setChecked(on);
        // Reads the same option again to decide whether the slider is visible.
        setupDurationBar();

        findViewById(R.id.sound_notification_switch_container).setOnClickListener(this);
        soundSwitch = (DuSwitchButton) findViewById(R.id.sound_notification_switch);
        soundSwitch.setClickable(false);
        // The stored sound flag sets both the switch and whether the two picker rows are visible.
        on = LiveToolsPrefs.getInstance(this).isNewMsgAudioEnabled();
        soundSwitch.setChecked(on);
        soundSubscriptionLayout = findViewById(R.id.sound_new_subscription_layout);
        soundSubscriptionLayout.setOnClickListener(this);
        soundSubscriptionLayout.setVisibility(on ? View.VISIBLE : View.GONE);
        soundDonationLayout = findViewById(R.id.sound_new_donation_layout);
        soundDonationLayout.setOnClickListener(this);
        soundDonationLayout.setVisibility(on ? View.VISIBLE : View.GONE);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every return to this screen, including the return from the picker, so the labels
        // follow a new choice.
        Resources res = getResources();
        int typeItem = LiveToolsPrefs.getInstance(this).getNewMsgAudioSubscribe();
        String[] titles = res.getStringArray(com.facebook.ads.R.array.notification_action_color_filter);
        // The stored index selects an entry of the same string array that the picker lists. For
        // example, a stored index of 2 shows titles[2].
        String title = titles[typeItem];
        ((TextView)findViewById(R.id.sound_new_subscription_sound_name)).setText(title);

        typeItem = LiveToolsPrefs.getInstance(this).getNewMsgAudioDonation();
        title = titles[typeItem];
        ((TextView)findViewById(R.id.sound_new_donation_sound_name)).setText(title);
    }

    private void showRemindView() {
        // Only delegates to buildRemindView.
        buildRemindView();
    }

    // Sample message shown in the remind view preview
    private GoalInfo buildDonationMessage() {
        GoalInfo goalInfo = new GoalInfo();
        goalInfo.setName("sampleviewer");
        goalInfo.setAmount(7777f);
        goalInfo.setType(0);
        return goalInfo;
    }

    private void buildRemindView() {
        MessageRemindView remindView = (MessageRemindView) findViewById(R.id.message_remind_view);
        remindView.setVisibility(View.VISIBLE);
        remindView.updateMessage(buildDonationMessage());
        // The preview is forced to landscape and drawn at 0.8 scale, so it fits inside the
        // settings layout. postInvalidate asks for a redraw after these updates.
        remindView.setScreenOrientation(Configuration.ORIENTATION_LANDSCAPE);
        remindView.setScale(0.8f);
        remindView.postInvalidate();
    }

    @SuppressLint("SetTextI18n")
    private void setupDurationBar() {
        displayDurationContainer = findViewById(R.id.display_duration_container);
        displayDurationContainer.setVisibility(LiveOptionsAll.getOptions(this).isFirstOptionSet()? View.VISIBLE : View.GONE);

        final TextView currentValue = (TextView) findViewById(R.id.current_value);

        SeekBar seekBar = (SeekBar) findViewById(R.id.display_duration_seekbar);
        // A max of 9 gives progress 0..9, which the +1 below turns into 1..10 seconds. For
        // example, progress 4 shows "5s".
        seekBar.setMax(9);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only the label changes while dragging. The value is stored when the finger
                // lifts.
                currentValue.setText((progress + 1) + "s");
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // The duration is stored and reported once per drag. For example, releasing at
                // progress 9 stores 10.
                int duration = seekBar.getProgress() + 1;
                LiveToolsPrefs.getInstance(NewsNotificationActivity.this).setDisplayDuration(duration);
                LiveToolsReporter.reportSetTimeValue(duration);
            }
        });
        int duration = LiveToolsPrefs.getInstance(this).getDisplayDuration();
        // A stored duration d maps back to progress d-1. The listener is attached first, so this
        // call can also update the label.
        seekBar.setProgress(duration - 1);
        // An explicit label update is needed because setProgress gives no change callback when the
        // value does not move. For example, a stored duration of 1 gives progress 0, which is the
        // starting value.
        currentValue.setText(duration + "s");
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();

        if(id == R.id.news_notification_switch_container) {
            toggleNewsSwitch();
        } else if(id == R.id.sound_notification_switch_container){
            toggleSoundSwitch();
        } else if(id == R.id.sound_new_subscription_layout){
            // TYPE_ONE opens the picker for the subscription sound, and the picker stores its
            // choice under that type.
            NewsNotificationSelectAudioActivity.start(this, SoundPlayer.TYPE_ONE);
            LiveToolsReporter.reportSubscribeSoundClick();
        } else if(id == R.id.sound_new_donation_layout){
            NewsNotificationSelectAudioActivity.start(this, SoundPlayer.TYPE_TWO);
            LiveToolsReporter.reportDonationSoundClick();
        }
    }

    private void toggleNewsSwitch() {
        // The switch's current visual state is the source here, not the stored option.
        boolean beChecked = !newsSwitch.getCheckStatus();
        newsSwitch.setChecked(beChecked);
        LiveOptionsAll.getOptions(this).setFirstOption(beChecked);
        // The slider follows the switch, as it does in setupDurationBar.
        displayDurationContainer.setVisibility(beChecked ? View.VISIBLE : View.GONE);
        LiveToolsReporter.reportNewMessageToggle("youtube_live_new_msg", beChecked, false);
    }

    private void toggleSoundSwitch(){
        boolean beChecked = !soundSwitch.getCheckStatus();
        soundSwitch.setChecked(beChecked);
        // Both picker rows are hidden while sound is off and shown while it is on.
        LiveToolsPrefs.getInstance(this).setNewMsgAudioEnabled(beChecked);
        soundSubscriptionLayout.setVisibility(beChecked? View.VISIBLE : View.GONE);
        soundDonationLayout.setVisibility(beChecked? View.VISIBLE : View.GONE);
        // The report also carries the current state of the news switch.
        LiveToolsReporter.reportSoundNotificationToggle("youtube_live_new_msg", beChecked, false, newsSwitch.getCheckStatus());
    }
}
