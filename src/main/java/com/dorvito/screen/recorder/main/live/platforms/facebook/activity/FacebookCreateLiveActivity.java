/*
 * Screen where the user names a Facebook live stream, picks where it goes (a privacy level, a page
 * or a group) and starts it. onCreate binds the views, takes the session and streamer from
 * LiveController, restores the saved target and group list from FbLivePrefs and watches the
 * account avatar. Picking a target through TargetDialog updates the label, the session's page or
 * profile and the saved target JSON. Start checks the recording and network state, puts the title
 * on the session and asks the streamer to start. Streamer callbacks set an error flag and a status
 * string, which the live-state observer then draws into the controls.
 */
package com.dorvito.screen.recorder.main.live.platforms.facebook.activity;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.arch.lifecycle.Observer;
import android.arch.lifecycle.ViewModelProviders;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.CardView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dorvito.capturefree.recorder.ImageLoader;
import com.dorvito.capturefree.recorder.R;
import com.dorvito.screen.recorder.QuitReceiverActivity;
import com.dorvito.screen.recorder.main.account.AccountLoginManager;
import com.dorvito.screen.recorder.main.account.viewmodel.LoginInfoViewModel;
import com.dorvito.screen.recorder.main.live.common.LiveController;
import com.dorvito.screen.recorder.main.live.common.LiveStateHolder;
import com.dorvito.screen.recorder.main.live.common.analytics.LiveReport;
import com.dorvito.screen.recorder.main.live.common.pausebitmap.LiveStreamer;
import com.dorvito.screen.recorder.main.live.platforms.facebook.api.FbJsonUtil;
import com.dorvito.screen.recorder.main.live.platforms.facebook.api.FbLivePrefs;
import com.dorvito.screen.recorder.main.live.platforms.facebook.stream.FacebookLiveStreamer;
import com.dorvito.screen.recorder.main.live.platforms.facebook.stream.StreamListenerUtils;
import com.dorvito.screen.recorder.main.live.platforms.facebook.model.FacebookProfile;
import com.dorvito.screen.recorder.main.live.platforms.facebook.model.FacebookPage;
import com.dorvito.screen.recorder.main.live.platforms.facebook.model.PrivacyLabels;
import com.dorvito.screen.recorder.main.live.platforms.facebook.request.FacebookLiveSession;
import com.dorvito.screen.recorder.main.live.platforms.facebook.target.TargetDialog;
import com.dorvito.screen.recorder.main.misc.AppConfig;
import com.dorvito.screen.recorder.main.report.ReportEvents;
import com.dorvito.screen.recorder.ui.CustomDialog;
import com.dorvito.screen.recorder.ui.ToastUtils;
import com.dorvito.screen.recorder.ui.target.SubTarget;
import com.dorvito.screen.recorder.utils.ActivityUtils;
import com.dorvito.screen.recorder.utils.Logger;
import com.dorvito.screen.recorder.utils.NetworkUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * Owns the start screen; it finishes itself once the streamer reports onStart or onPaused, and it
 * saves the group list in onDestroy.
 */
public class FacebookCreateLiveActivity extends QuitReceiverActivity implements View.OnClickListener {
    private LiveShareSettings liveShareSettings;

    private EditText titleEdit;
    /**
     * Title length after the previous edit, so the title report fires only when the field goes
     * from empty to non-empty.
     */
    private int titleLength = 0;
    private ImageView accountPhoto;
    private TextView startButton;
    private View settingsButton;
    private View closeButton;
    private TextView promptText;
    private TextView targetText;
    private View loadingView;
    private RelativeLayout targetContainer;
    private ImageView targetIcon;
    private CardView targetAvatarContainer;

    // whether there are failure happened during starting
    private boolean hasError = false;
    /**
     * String resource shown in promptText by updateControls; -1 means an empty prompt, which is
     * why the check there is statusResId >= 0.
     */
    private int statusResId = -1;
    /**
     * True from startLive until the live-state observer sees a null or STOPPED state; it decides
     * which controls updateControls shows.
     */
    private boolean starting;

    private FacebookLiveSession liveSession;
    private FacebookLiveStreamer streamer;

    /**
     * Group list for TargetDialog: index 0 is always the type 5 "add group" item from
     * getTargetItems, and chosen groups go in at index 1.
     */
    private List<SubTarget> targetItems;
    /**
     * Page list handed back by TargetDialog through onPagesLoaded; it starts empty through
     * getPageItems.
     */
    private List<SubTarget> pageItems;

    /**
     * Launches through a PendingIntent with request code 2 and FLAG_UPDATE_CURRENT, so a second
     * call reuses the same PendingIntent with the new extras; a cancelled send is ignored and
     * nothing opens.
     */
    public static void start(Context context) {
        Intent intent = new Intent(context, FacebookCreateLiveActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            PendingIntent.getActivity(context, 2, intent, PendingIntent.FLAG_UPDATE_CURRENT).send();
        } catch (PendingIntent.CanceledException ignored) {
        }
    }

    /**
     * Guards startLive and onResume against the live platform being switched away from Facebook
     * while this screen is open.
     */
    private static boolean isFacebookLive() {
        return LiveController.isCurrentPlatform(LiveController.PlatformType.FACEBOOK);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActivityUtils.init(this);
        ActivityUtils.setup(this);
        setContentView(R.layout.durec_facebook_create_live_layout);

        // selectPlatform returns the Facebook session object, which the target callbacks and
        // startLive write into.
        liveSession = (FacebookLiveSession) LiveController.selectPlatform(LiveController.PlatformType.FACEBOOK);
        streamer = (FacebookLiveStreamer) LiveController.getLiveStream();

        liveShareSettings = new LiveShareSettings();

        titleEdit = findViewById(R.id.live_stream_name);
        accountPhoto = findViewById(R.id.live_account_photo);
        startButton = findViewById(R.id.live_start_button);
        settingsButton = findViewById(R.id.live_settings);
        closeButton = findViewById(R.id.live_close);
        promptText = findViewById(R.id.live_stream_prompt);
        loadingView = findViewById(R.id.loading_view);

        targetContainer = findViewById(R.id.live_stream_target_container);
        targetIcon = findViewById(R.id.live_stream_target_icon);
        targetAvatarContainer = findViewById(R.id.live_stream_target_avatar_container);

        targetText = findViewById(R.id.live_stream_target);

        startButton.setOnClickListener(this);
        settingsButton.setOnClickListener(this);
        closeButton.setOnClickListener(this);
        targetContainer.setOnClickListener(this);

        // Must run before loadSavedGroups, which calls addAll on targetItems without creating the
        // list itself.
        getTargetItems();
        loadSavedGroups();

        // Needs targetText, targetAvatarContainer and liveSession, so it runs only after the views
        // are bound and the session is selected.
        restoreTarget();
        titleEdit.setHint(getString(appstacks.message.R.string.Widget_Design_TabLayout));
        titleEdit.setOnClickListener(this);
        titleEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable editable) {

            }

            @Override
            @SuppressLint("StringFormatInvalid")
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Drops every '<' and '>'; for "a<b>" the field is reset to "ab", and that setText
                // fires this callback again with text that now passes the check.
                String filteredName = filterTitle(s.toString());
                if (!TextUtils.equals(filteredName, s.toString())) {
                    ToastUtils.showLong(getString(R.string.durec_rename_video_dialog_illegal_tip, "< >"));
                    titleEdit.setText(filteredName);
                    // Puts the cursor at the end, since setText would otherwise leave it at the
                    // start.
                    titleEdit.setSelection(titleEdit.length());
                }

                // Empty to non-empty only: typing "H" into an empty field reports once, and
                // clearing then retyping reports again.
                if (titleLength == 0 && titleEdit.length() != 0) {
                    LiveReport.reportLiveTitle("Facebook");
                }
                titleLength = titleEdit.length();
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
        });
        observeAccount();
    }

    private void observeAccount() {
        LoginInfoViewModel.LoginInfoViewModelFactory factory = new LoginInfoViewModel.LoginInfoViewModelFactory(AccountLoginManager.getInstance(this));
        LoginInfoViewModel viewModel = ViewModelProviders.of(this, factory).get(LoginInfoViewModel.class);
        // A null account falls back to the default big icon; otherwise the avatar URL is stored on
        // the session and loaded, with the same icon as placeholder and on error.
        viewModel.observeSecond(this, accountWrapper -> {
            if (accountWrapper != null) {
                liveSession.setAvatarUrl(accountWrapper.getAvatarUrl());
                ImageLoader.with(FacebookCreateLiveActivity.this).load(accountWrapper.getAvatarUrl()).placeholder(R.drawable.durec_live_default_icon_big).error(R.drawable.durec_live_default_icon_big).into(accountPhoto);
            } else {
                accountPhoto.setImageResource(R.drawable.durec_live_default_icon_big);
            }
        });
    }

    private void restoreTarget() {
        // The saved target parses into a FacebookPage, a FacebookProfile, a privacy String or
        // something else, and each branch sets the label, the avatar visibility and the session's
        // page and profile to match.
        Object targetLocal = FbJsonUtil.parseTargetJson(FbLivePrefs.getInstance(this).getLiveTarget());
        if (targetLocal instanceof FacebookPage) {
            FacebookPage page = (FacebookPage) targetLocal;
            Logger.debug("fbcla", "targetLocal is page = " + page.toString());
            targetText.setText(page.name);
            targetAvatarContainer.setVisibility(View.VISIBLE);
            loadTargetIcon(page.avatarUrl);
            liveSession.setGroup(page);
            liveSession.setProfile((FacebookProfile) null);
        } else if (targetLocal instanceof FacebookProfile) {
            Logger.debug("fbcla", "targetLocal is group = " + ((FacebookProfile) targetLocal).toString());
            resetTarget();
            Logger.debug("fbcla", "set group to public privacy...");
        } else if (targetLocal instanceof String) {
            // A saved privacy string is also written back as the current privacy, so prefs and
            // label agree.
            targetText.setText(PrivacyLabels.getPrivacyLabel(this, (String) targetLocal));
            FbLivePrefs.getInstance(this).setPrivacy((String) targetLocal);
            targetAvatarContainer.setVisibility(View.INVISIBLE);
            Logger.debug("fbcla", "targetLocal is privacy = " + targetLocal);
            liveSession.setProfile((FacebookProfile) null);
            liveSession.setGroup((FacebookPage) null);
        } else {
            // Null or unrecognised saved data falls back to EVERYONE, the same default resetTarget
            // uses.
            targetText.setText(PrivacyLabels.getPrivacyLabel(this, "EVERYONE"));
            FbLivePrefs.getInstance(this).setPrivacy("EVERYONE");
            targetAvatarContainer.setVisibility(View.INVISIBLE);
            Logger.debug("fbcla", "targetLocal is unknown ! !");
            liveSession.setProfile((FacebookProfile) null);
            liveSession.setGroup((FacebookPage) null);
        }
    }

    private void loadSavedGroups() {
        // A null result from parseGroupList leaves the list with only its "add group" item.
        List<SubTarget> items = FbJsonUtil.parseGroupList(FbLivePrefs.getInstance(this).getLiveGroup());
        if (items != null) {
            targetItems.addAll(items);
        }
    }

    /**
     * Writes the whole targetItems list through groupsToJson; onDestroy calls it, so groups added
     * during this visit are reloaded next time.
     */
    private void saveGroups() {
        if (targetItems != null) {
            FbLivePrefs.getInstance(this).setLiveGroup(FbJsonUtil.groupsToJson(targetItems));
        }
    }

    private void loadTargetIcon(String url) {
        ImageLoader.with(FacebookCreateLiveActivity.this).load(url).error(R.drawable.durec_live_default_icon_small).placeholder(R.drawable.durec_live_default_icon_small).into(targetIcon);
    }

    /**
     * Removes every angle bracket and keeps all other characters: "Hi <live>" becomes "Hi live".
     * The pattern is compiled again on each call.
     */
    public static String filterTitle(String title) {
        Pattern emoji = Pattern.compile("[<>]");
        Matcher emojiMatcher = emoji.matcher(title);
        title = emojiMatcher.replaceAll("");
        return title;
    }

    private void checkNetworkAndStart() {
        // With no network, a long toast is shown and nothing starts.
        if (!NetworkUtils.isNetworkAvailable(this, false)) {
            ToastUtils.showLong(appstacks.message.R.string.Widget_Design_CollapsingToolbar);
            return;
        }
        // 4 is the mobile network type
        if (NetworkUtils.getNetworkType(this) == 4) {
            // On network type 4 the user must confirm in a dialog before startLive runs; any other
            // connected type starts at once.
            showMobileDataDialog(this);
            LiveReport.reportLiveNoWifi("Facebook");
        } else {
            startLive();
        }
    }

    private void showMobileDataDialog(Context context) {
        // Reuses the emoji dialog layout with its title hidden; only the positive button goes on
        // to startLive, and the negative button or a cancel just closes the dialog.
        View v = LayoutInflater.from(context).inflate(R.layout.durec_emoji_dialog_layout, null);

        View title = v.findViewById(R.id.emoji_title);
        title.setVisibility(View.GONE);

        ImageView icon = v.findViewById(R.id.emoji_icon);
        icon.setImageResource(R.drawable.durec_delete_dialog_icon);

        TextView message = v.findViewById(R.id.emoji_message);
        message.setText(R.string.durec_use_mobile_network_with_live_stream);

        new CustomDialog.DialogBuilder(context).setView(v).setPositiveButton(appstacks.message.R.string.RtlUnderlay_Widget_AppCompat_ActionButton_Overflow, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                startLive();
                dialog.dismiss();
                LiveReport.reportLiveNoWifiOk("Facebook");
            }
        }).setNegativeButton(appstacks.message.R.string.RtlOverlay_Widget_AppCompat_Search_DropDown, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
                LiveReport.reportLiveNoWifiCancel("Facebook");
            }
        }).setCancelable(true).show();
    }

    private void startLive() {
        // The platform may have changed since this screen opened, in which case the cast streamer
        // and session are no longer the live ones.
        if (!isFacebookLive()) {
            return;
        }

        String text = titleEdit.getText().toString();

        // A retry clears the previous failure, so the start button goes back to its normal label
        // unless a new error comes in.
        hasError = false;

        starting = true;
        // Status prompt for the starting state, shown by the updateControls call below.
        statusResId = appstacks.message.R.string.Theme_AppCompat_DayNight;

        updateControls();

        Logger.debug("fbcla", "Start live:" + text);

        // The title goes into the session before the streamer is asked to start.
        liveSession.setTitle(text);
        streamer.startLive(this);
    }

    /**
     * Redraws everything from starting, statusResId and hasError. Callbacks only set those fields,
     * so their effect shows when startLive or the live-state observer calls this next.
     */
    private void updateControls() {
        if (starting) {
            settingsButton.setVisibility(View.GONE);
            startButton.setVisibility(View.INVISIBLE);
            promptText.setVisibility(View.VISIBLE);
            titleEdit.setEnabled(false);
            targetContainer.setEnabled(false);
            showLoading();
        } else {
            startButton.setVisibility(View.VISIBLE);
            settingsButton.setVisibility(View.VISIBLE);
            titleEdit.setEnabled(true);
            targetContainer.setEnabled(true);
            loadingView.clearAnimation();
            loadingView.setVisibility(View.GONE);
        }

        // Any resource id is 0 or above, so only the -1 sentinel clears the prompt.
        if (statusResId >= 0) {
            promptText.setText(statusResId);
        } else {
            promptText.setText("");
        }

        // The label depends on whether the last attempt failed; it is set only while the button is
        // shown, which is never while starting, because then the button is INVISIBLE.
        int resId = hasError ? appstacks.message.R.string.TextAppearance_AppCompat_Widget_Switch : appstacks.message.R.string.TextAppearance_Design_Error;
        if (startButton.isShown()) {
            startButton.setText(resId);
        }
    }

    public void showLoading() {
        // Turns once counter-clockwise about the view's centre every 500 ms, repeating forever at
        // a constant speed; clearing first stops an earlier run before the new animation starts.
        RotateAnimation an = new RotateAnimation(0, -360, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        an.setDuration(500);
        an.setRepeatCount(Animation.INFINITE);
        an.setInterpolator(new LinearInterpolator());
        loadingView.clearAnimation();
        loadingView.startAnimation(an);
        loadingView.setVisibility(View.VISIBLE);
    }

    @Override
    public void onClick(View v) {
        if (v == startButton) {
            // hasError tells a retry apart from a first start, so the two are reported as
            // different events.
            if (hasError) {
                LiveReport.reportLiveRetry("Facebook");
            } else {
                LiveReport.reportLiveStartClick("Facebook");
                ReportEvents.reportSuccess("facebook_live_create");
            }

            // A screen recording in progress blocks the start with a toast, and no network check
            // is made.
            if (AppConfig.recording) {
                ToastUtils.showLong(appstacks.message.R.string.Base_Widget_AppCompat_SeekBar);
                return;
            }

            checkNetworkAndStart();
        } else if (v == settingsButton) {
            FacebookLiveSettingActivity.start(this, liveSession);
            LiveReport.reportLiveSettings("Facebook");
        } else if (v == closeButton) {
            onCloseRequested();
        } else if (v == targetContainer) {
            // The dialog gets the saved target parsed fresh from prefs, not the session's current
            // page or profile.
            TargetDialog dialog = new TargetDialog(this, liveSession, FbJsonUtil.parseTargetJson(FbLivePrefs.getInstance(this).getLiveTarget()));
            dialog.setListener(targetListener);
            // Both getters create their lists on demand, so the dialog never receives null.
            dialog.setItems(getPageItems(), getTargetItems());
            dialog.show();
            LiveReport.reportLiveAddGroup();
        }
    }

    private TargetDialog.TargetListener targetListener = new TargetDialog.TargetListener() {
        @Override
        public void onGroupChosen(FacebookProfile group) {
            // A null group is ignored. A new group is shown, made the session profile and inserted
            // once, judged by profileId, just after the "add group" item at index 0.
            if (group != null) {
                Logger.debug("fbcla", "onGroupSelected:" + group);
                promptText.setText("");
                showGroup(group);
                if (!containsGroup(targetItems, group.profileId)) {
                    SubTarget subTarget = new SubTarget();
                    // 4 marks a group item
                    subTarget.type = 4;
                    subTarget.displayName = group.name;
                    subTarget.value = group;

                    // Index 1 is valid because getTargetItems ran in onCreate and put the "add
                    // group" item at index 0.
                    targetItems.add(1, subTarget);
                }
            }
        }

        @Override
        public void onUserSelected(Object target, String privacy) {
            promptText.setText("");

            // Here the target is the privacy string itself; it is saved both as the privacy and,
            // in JSON form, as the live target.
            FbLivePrefs.getInstance(FacebookCreateLiveActivity.this).setPrivacy((String) target);
            FbLivePrefs.getInstance(FacebookCreateLiveActivity.this).setLiveTarget(targetToJson(target));

            Logger.debug("fbcla", "saved privacy is = " + FbLivePrefs.getInstance(FacebookCreateLiveActivity.this).getPrivacy());

            targetText.setText(privacy);
            targetAvatarContainer.setVisibility(View.INVISIBLE);

            // A privacy target means neither a page nor a profile on the session.
            liveSession.setGroup((FacebookPage) null);
            liveSession.setProfile((FacebookProfile) null);
            targetText.requestLayout();
        }

        @Override
        public void onPageSelected(Object target, String name) {
            promptText.setText("");
            targetText.setText(name);
            targetAvatarContainer.setVisibility(View.VISIBLE);
            loadTargetIcon(((FacebookPage) target).avatarUrl);
            // A page is stored through setGroup, and the profile is cleared so that only one
            // target is set on the session.
            liveSession.setGroup((FacebookPage) target);
            FbLivePrefs.getInstance(FacebookCreateLiveActivity.this).setLiveTarget(targetToJson(target));
            liveSession.setProfile((FacebookProfile) null);
            targetText.requestLayout();
        }

        @Override
        public void onGroupSelected(Object target, String privacy) {
            promptText.setText("");
            // Shows and saves the group but does not add it to targetItems, unlike onGroupChosen.
            showGroup((FacebookProfile) target);
        }

        @Override
        public void onNoMatchingPage() {
            // Falls back to the EVERYONE target when the saved page no longer matches.
            resetTarget();
        }

        @Override
        public void onPagesLoaded(List<SubTarget> list) {
            // Keeps the dialog's list as it is, so the next dialog opened reuses it through
            // getPageItems.
            pageItems = list;
        }

        @Override
        public void onRefresh() {

        }
    };

    /**
     * Falls back to the default target JSON when toTargetJson returns null for an unhandled target
     * type.
     */
    private String targetToJson(Object target) {
        JSONObject jsonObject = FbJsonUtil.toTargetJson(target);
        if (jsonObject != null) {
            return jsonObject.toString();
        }
        return FbJsonUtil.defaultTargetJson();
    }

    /**
     * Matches only items whose value is a FacebookProfile with the same profileId. A null list or
     * empty id returns true, so onGroupChosen adds nothing in that case.
     */
    private boolean containsGroup(List<SubTarget> items, String groupId) {
        if (items != null && !TextUtils.isEmpty(groupId)) {
            for (SubTarget item : items) {
                boolean contain = item.value instanceof FacebookProfile && groupId.equals(((FacebookProfile) item.value).profileId);
                if (contain) {
                    Logger.debug("fbcla", "has add this group 2 list");
                    return true;
                }
            }
            Logger.debug("fbcla", "list do not contain this group");
            return false;
        } else {
            return true;
        }
    }

    /**
     * Sets the group as the session profile, clears the page and saves the group as the live
     * target, so restoreTarget sees a FacebookProfile next time.
     */
    private void showGroup(FacebookProfile group) {
        if (group == null) {
            return;
        }
        targetText.setText(group.name);
        targetText.requestLayout();
        targetAvatarContainer.setVisibility(View.VISIBLE);
        loadTargetIcon(group.avatarUrl);
        liveSession.setGroup((FacebookPage) null);
        liveSession.setProfile(group);

        FbLivePrefs.getInstance(this).setLiveTarget(targetToJson(group));
    }

    /**
     * Creates the list on first use with the type 5 "add group" item, whose value is a drawable id
     * instead of a group.
     */
    private List<SubTarget> getTargetItems() {
        if (targetItems == null) {
            targetItems = new ArrayList<>();
            SubTarget addGroupItem = new SubTarget();
            // 5 marks the "add group" item
            addGroupItem.type = 5;
            addGroupItem.displayName = getString(appstacks.message.R.string.Base_Widget_AppCompat_Button_Borderless);
            addGroupItem.value = R.drawable.durec_fb_live_add_group_icon;
            targetItems.add(addGroupItem);
        }
        return targetItems;
    }

    private List<SubTarget> getPageItems() {
        if (pageItems == null) {
            pageItems = new ArrayList<>();
        }
        return pageItems;
    }

    /**
     * The report flag is true when not live. A visible start button means no start is in progress,
     * so the whole live flow is stopped; otherwise only the pending stream is stopped and the
     * status prompt cleared.
     */
    private void onCloseRequested() {
        LiveReport.reportLiveTitleClose("Facebook", !streamer.isLive());

        if (startButton.getVisibility() == View.VISIBLE) {
            LiveController.stop(this);
        } else {
            statusResId = -1;
            streamer.stopLive();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Another platform was chosen while this screen was in the background, so it closes.
        if (!isFacebookLive()) {
            Logger.debug("fbcla", "Current platform is not facebook, quit!");
            finish();
        }
    }

    /**
     * The listeners and the observer are added here and removed in onDestroy, not onStop.
     */
    @Override
    protected void onStart() {
        super.onStart();
        streamer.addListener(streamListener);
        streamer.addCallback(liveCallback);
        streamer.setListener(prepareListener);
        LiveStateHolder.addObserver(liveStateObserver);
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        streamer.removeListener(streamListener);
        streamer.removeCallback(liveCallback);
        streamer.setListener(null);

        // Group list is saved after the streamer listeners are removed and before the live-state
        // observer goes.
        saveGroups();

        LiveStateHolder.removeObserver(liveStateObserver);
    }

    @Override
    public void onBackPressed() {
        onCloseRequested();
    }

    /**
     * Back to the EVERYONE target in prefs and on screen. The session loses its page, profile and
     * live id, so the next start creates a fresh live.
     */
    private void resetTarget() {
        FbLivePrefs.getInstance(this).setPrivacy("EVERYONE");
        FbLivePrefs.getInstance(this).setLiveTarget(FbJsonUtil.defaultTargetJson());
        targetText.setText(PrivacyLabels.getPrivacyLabel(this, "EVERYONE"));
        targetText.requestLayout();
        targetAvatarContainer.setVisibility(View.INVISIBLE);

        liveSession.setGroup((FacebookPage) null);
        liveSession.setProfile((FacebookProfile) null);
        liveSession.setLiveId(null);
    }

    /**
     * After a stream set to a group is stopped, that group's type 4 item is removed from
     * targetItems, matched by the session profile's profileId; it does nothing without a profile.
     */
    private void removeGroupItem() {
        if (liveSession.hasProfile()) {
            // has liveSession in a group but stream fail
            if (targetItems == null) {
                return;
            }
            FacebookProfile group = liveSession.getProfile();
            SubTarget target = null;
            for (SubTarget item : targetItems) {
                if (item.type != 4) {
                    continue;
                }
                FacebookProfile g = (FacebookProfile) item.value;
                if (group.profileId.equals(g.profileId)) {
                    target = item;
                    break;
                }
            }
            if (target != null) {
                targetItems.remove(target);
            }
        }
    }

    /**
     * A null or STOPPED state ends starting; every state change redraws the controls, which also
     * shows any status set by the callbacks.
     */
    Observer<LiveStreamer.State> liveStateObserver = state -> {
        if (state == null || state == LiveStreamer.State.STOPPED) {
            starting = false;
        }
        updateControls();
    };

    LiveStreamer.PrepareListener prepareListener = new LiveStreamer.PrepareListener() {
        @Override
        public void onPrepared() {
        }

        @Override
        public void onCanceled() {
            // Cancelled preparation counts as a failure and shows the no-permission tip.
            hasError = true;
            statusResId = R.string.durec_no_permission_tip;
        }
    };

    LiveStreamer.LiveCallback liveCallback = new LiveStreamer.LiveCallback() {
        @Override
        public void onStart() {
            // Streaming has begun, so the set-up screen is done.
            finish();
        }

        @Override
        public void onEncodeError(Exception e) {
            Logger.debug("fbcla", "onLiveEncodeError");
            hasError = true;
            statusResId = R.string.durec_live_stream_encode_error;
        }

        @Override
        public void onFinish(String error) {
            Logger.debug("fbcla", "onConnectServerFailed");
            hasError = true;
            // Both this and onEncodeError only set fields; the live-state observer shows them on
            // its next redraw.
            statusResId = appstacks.message.R.string.Widget_AppCompat_Spinner_DropDown_ActionBar;
        }
    };

    FacebookLiveStreamer.StreamListener streamListener = new FacebookLiveStreamer.StreamListener() {
        @Override
        public void onPaused() {
            finish();
        }

        @Override
        public void onStarted() {
            // onStarted here is handled as a failed start: a toast, the error flag and the same
            // status string as onError.
            ToastUtils.showLong(appstacks.message.R.string.Widget_AppCompat_Spinner_DropDown_ActionBar);
            Logger.debug("fbcla", "failed to live start");
            hasError = true;
            statusResId = appstacks.message.R.string.Widget_AppCompat_Spinner_DropDown_ActionBar;
        }

        @Override
        public void onStopped() {
            Logger.debug("fbcla", " lack live permission");
            // Must run before resetTarget, which clears the session profile that removeGroupItem
            // matches against and that the message choice below checks.
            removeGroupItem();
            // Not counted as an error, so the start button keeps its normal label while the prompt
            // explains the group or other failure.
            hasError = false;
            if (liveSession.hasProfile()) {
                statusResId = R.string.durec_no_permission_to_live_in_group;
            } else {
                statusResId = appstacks.message.R.string.Widget_AppCompat_Light_ActionBar_Solid;
            }
            resetTarget();
        }

        @Override
        public void onError(Exception e) {
            ToastUtils.showLong(appstacks.message.R.string.Widget_AppCompat_Spinner_DropDown_ActionBar);
            Logger.debug("fbcla", "failed to live start");
            hasError = true;
            statusResId = appstacks.message.R.string.Widget_AppCompat_Spinner_DropDown_ActionBar;
        }

        @Override
        public void onPrepared() {
            // Hands this listener to StreamListenerUtils once the stream is prepared.
            StreamListenerUtils.registerListener(this);
        }
    };

    @Override
    public String getActivityAlias() {
        return "FacebookCreateLiveActivity";
    }

    /**
     * Fixed key passed to the base activity for its stored locale handling.
     */
    @Override
    protected String applyStoredLocale() {
        return "facebook";
    }
}
