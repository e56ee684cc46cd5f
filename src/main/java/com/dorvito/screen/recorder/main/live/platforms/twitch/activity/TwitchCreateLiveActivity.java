/*
 * Screen where a signed-in Twitch user sets a stream title and category and starts a live stream.
 * onCreate needs a stored access token, selects Twitch as the live platform in LiveController, and
 * fills the form from TwitchPrefs. A TwitchShareState held in TwitchViewModel decides which
 * controls are shown and enabled. Starting sets that state to sharing and calls
 * TwitchStreamer.startLive; the streamer's listeners then either finish the screen on success or
 * write a message back into the state so the form is re-enabled for a retry. Closing or pressing
 * back either stops a stream being started or stops the live controller.
 */
package com.dorvito.screen.recorder.main.live.platforms.twitch.activity;

import android.app.PendingIntent;
import android.arch.lifecycle.Observer;
import android.arch.lifecycle.ViewModelProviders;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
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
import android.widget.TextView;

import com.dorvito.capturefree.recorder.ImageLoader;
import com.dorvito.capturefree.recorder.R;
import com.dorvito.screen.recorder.QuitReceiverActivity;
import com.dorvito.screen.recorder.main.account.AccountLoginManager;
import com.dorvito.screen.recorder.main.account.twitch.TwitchTokenHelper;
import com.dorvito.screen.recorder.main.account.viewmodel.LoginInfoViewModel;
import com.dorvito.screen.recorder.main.live.common.LiveController;
import com.dorvito.screen.recorder.main.live.common.LiveStateHolder;
import com.dorvito.screen.recorder.main.live.common.analytics.LiveReport;
import com.dorvito.screen.recorder.main.live.common.pausebitmap.LiveStreamer;
import com.dorvito.screen.recorder.main.live.platforms.twitch.stream.StreamEvents;
import com.dorvito.screen.recorder.main.live.platforms.twitch.stream.TwitchStreamer;
import com.dorvito.screen.recorder.main.live.platforms.twitch.twitchconfig.LiveParams;
import com.dorvito.screen.recorder.main.live.platforms.twitch.twitchgame.StreamInfo;
import com.dorvito.screen.recorder.main.live.platforms.twitch.ui.CategorySearchDialog;
import com.dorvito.screen.recorder.main.live.platforms.twitch.util.TwitchPrefs;
import com.dorvito.screen.recorder.main.live.platforms.twitch.util.TwitchUserJson;
import com.dorvito.screen.recorder.main.misc.AppConfig;
import com.dorvito.screen.recorder.main.report.ReportEvents;
import com.dorvito.screen.recorder.ui.CustomDialog;
import com.dorvito.screen.recorder.ui.ToastUtils;
import com.dorvito.screen.recorder.utils.ActivityUtils;
import com.dorvito.screen.recorder.utils.Logger;
import com.dorvito.screen.recorder.utils.NetworkUtils;

public class TwitchCreateLiveActivity extends QuitReceiverActivity implements View.OnClickListener {

    /**
     * Opens the screen from any context by wrapping the intent in a PendingIntent and sending it.
     * It uses request code 2 and FLAG_UPDATE_CURRENT, so an existing pending intent with that code
     * has its extras replaced. FLAG_ACTIVITY_NEW_TASK is needed because the caller may not be an
     * activity. If the pending intent was cancelled, the exception is dropped and nothing opens.
     */
    public static void start(Context context) {
        Intent intent = new Intent(context, TwitchCreateLiveActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            PendingIntent pi = PendingIntent.getActivity(context, 2, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            pi.send();
        } catch (PendingIntent.CanceledException e) {
        }
    }

    /**
     * True only while Twitch is the platform LiveController has selected. startLive and onResume
     * both bail out when this is false, so choosing another platform meanwhile keeps this screen
     * from streaming.
     */
    private static boolean resetView() {
        return LiveController.isCurrentPlatform(LiveController.PlatformType.TWITCH);
    }

    /**
     * Streamer obtained from LiveController after Twitch is selected; its listeners are attached
     * in onStart and detached in onDestroy.
     */
    private TwitchStreamer liveManager;
    private TwitchViewModel viewModel;
    private EditText streamNameEdit;
    private ImageView accountPhoto;
    /**
     * Session parameters for Twitch. Before startLive runs, they receive the access token, the
     * category title through setStreamKey and the stream title through setToken.
     */
    private LiveParams liveSession;
    private ImageView categorySelectorIcon;
    private View categoryContainer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String accessToken = TwitchTokenHelper.getAccessToken();
        // Without a token nothing can be streamed, so the activity closes before any layout is set
        // or any platform is selected.
        if (TextUtils.isEmpty(accessToken)) {
            //unauthorized
            finish();
            return;
        }
        ActivityUtils.setupWindow(this);
        ActivityUtils.setupDecor(this);
        setContentView(R.layout.durec_twitch_create_live_layout);

        // Selecting the platform must come first, because getLiveStream below reads the streamer
        // from LiveController after that selection; both results are cast to the Twitch types.
        liveSession = (LiveParams) LiveController.selectPlatform(LiveController.PlatformType.TWITCH);
        liveSession.setAccessToken(accessToken);

        liveManager = (TwitchStreamer) LiveController.getLiveStream();

        streamNameEdit = (EditText) findViewById(R.id.live_stream_name);
        accountPhoto = (ImageView) findViewById(R.id.live_account_photo);
        TextView startButton = (TextView) findViewById(R.id.live_start_button);
        View settingsButton = findViewById(R.id.live_settings);
        View closeButton = findViewById(R.id.live_close);
        TextView linkShareTv = (TextView) findViewById(R.id.live_stream_status);
        View loadingView = findViewById(R.id.loading_view);
        TextView categoryTv = (TextView) findViewById(R.id.live_stream_category_tv);
        categoryContainer = findViewById(R.id.live_stream_category_container);
        categorySelectorIcon = (ImageView) findViewById(R.id.live_stream_category_selector);

        startButton.setOnClickListener(this);
        settingsButton.setOnClickListener(this);
        closeButton.setOnClickListener(this);
        categoryContainer.setOnClickListener(this);
        categorySelectorIcon.setOnClickListener(this);

        // The saved title is restored before the TextWatcher is attached, so restoring it does not
        // itself trigger a title report.
        restoreStreamName();

        streamNameEdit.setHint(getString(R.string.durec_live_with_app,
                getString(appstacks.message.R.string.Base_TextAppearance_AppCompat_Widget_TextView_SpinnerItem)));
        streamNameEdit.setOnClickListener(this);
        // Reports a title only when the field goes from empty to non-empty, with lastNameLength as
        // the previous length. Typing "a" into an empty field reports once (0 to 1), typing "b"
        // next does not (1 to 2), and clearing then typing again reports again. Because
        // lastNameLength starts at 0, the first edit of a restored non-empty title also reports.
        streamNameEdit.addTextChangedListener(new TextWatcher() {

            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (lastNameLength == 0 && streamNameEdit.length() != 0) {
                    LiveReport.reportLiveTitle("Twitch");
                }
                lastNameLength = streamNameEdit.length();
            }

            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {

            }

            public void afterTextChanged(Editable s) {

            }
        });

        viewModel = ViewModelProviders.of(this).get(TwitchViewModel.class);
        // Renders the whole form from the TwitchShareState. While sharing, inputs are locked and a
        // spinner runs; otherwise inputs are re-enabled and the start button text depends on
        // linkReady. A null state is ignored, which leaves the views as they were.
        viewModel.getSettingsState().observe(this, twitchShareState -> {
            if (twitchShareState != null) {
                if (twitchShareState.sharing) {
                    settingsButton.setVisibility(View.GONE);
                    // INVISIBLE rather than GONE keeps the button's space in the layout while it
                    // is hidden.
                    startButton.setVisibility(View.INVISIBLE);
                    linkShareTv.setVisibility(View.VISIBLE);
                    streamNameEdit.setEnabled(false);
                    categorySelectorIcon.setEnabled(false);
                    categoryContainer.setClickable(false);
                    // One full counter-clockwise turn about the view's centre every 500 ms,
                    // repeated forever at constant speed. clearAnimation runs first, so any
                    // earlier spin is dropped before this one starts.
                    RotateAnimation rotate = new RotateAnimation(
                            0, -360,
                            Animation.RELATIVE_TO_SELF, 0.5f,
                            Animation.RELATIVE_TO_SELF, 0.5f);

                    rotate.setDuration(500);
                    rotate.setRepeatCount(Animation.INFINITE);
                    rotate.setInterpolator(new LinearInterpolator());
                    loadingView.clearAnimation();
                    loadingView.startAnimation(rotate);
                    loadingView.setVisibility(View.VISIBLE);
                } else {
                    settingsButton.setVisibility(View.VISIBLE);
                    startButton.setVisibility(View.VISIBLE);
                    streamNameEdit.setEnabled(true);
                    categorySelectorIcon.setEnabled(true);
                    categoryContainer.setClickable(true);
                    loadingView.clearAnimation();
                    loadingView.setVisibility(View.GONE);
                    if (twitchShareState.linkReady) {
                        startButton.setText(appstacks.message.R.string.TextAppearance_AppCompat_Widget_Switch);
                    } else {
                        startButton.setText(appstacks.message.R.string.TextAppearance_Design_Error);
                    }
                }
                // shareLink is shown in both branches, so status or error text set by the
                // callbacks below reaches the screen.
                linkShareTv.setText(twitchShareState.shareLink);
            }
        });
        // The value observed here is the category title set through setShareLink. Empty shows the
        // choose-category prompt with a select icon; otherwise the title appears with a delete
        // icon that clears it on tap.
        viewModel.getShareLinkState().observe(this, category -> {
            categoryTv.setText(TextUtils.isEmpty(category) ? getString(R.string.durec_live_choose_category) : category);
            categoryTv.requestLayout();
            categorySelectorIcon.setImageResource(TextUtils.isEmpty(category) ? R.drawable.durec_live_list_select_dir_icon : R.drawable.durec_live_category_delete_icon);
        });

        // Restores the last chosen category from its JSON in TwitchPrefs. A null result clears the
        // category in both the view model and the session.
        StreamInfo stream = TwitchUserJson.fromJson(TwitchPrefs.getInstance(this).getCategory());
        if (stream == null) {
            viewModel.setShareLink(null);
            liveSession.setStreamKey(null);
            Logger.debug("twcla", "category is null.");
        } else {
            viewModel.setShareLink(stream.title);
            liveSession.setStreamKey(stream.title);
            Logger.debug("twcla", "category is " + stream.title);
        }
        showSettings();
    }

    /**
     * Loads the logged-in account's avatar into accountPhoto whenever the login info changes. Null
     * info or a failed load falls back to the default icon.
     */
    private void showSettings() {
        final LoginInfoViewModel infoViewModel = ViewModelProviders.of(this, new LoginInfoViewModel.LoginInfoViewModelFactory(AccountLoginManager.getInstance(this))).get(LoginInfoViewModel.class);
        infoViewModel.observeThird(this, loginInfo -> {
            if (loginInfo != null) {
                ImageLoader.with(this).load(loginInfo.getAvatarUrl())
                        .placeholder(R.drawable.durec_live_default_icon_big)
                        .error(R.drawable.durec_live_default_icon_big)
                        .into(accountPhoto);
            } else {
                accountPhoto.setImageResource(R.drawable.durec_live_default_icon_big);
            }
        });
    }


    /**
     * Puts the saved title into the field and moves the cursor to its end.
     */
    private void restoreStreamName() {
        TwitchPrefs settings = TwitchPrefs.getInstance(this);
        String name = settings.getStreamTitle();
        streamNameEdit.setText(name);
        streamNameEdit.setSelection(name.length());
    }

    private int lastNameLength = 0;

    /**
     * Runs only while Twitch is still selected, and an empty title falls back to the hint text.
     * The state object is changed in place and then set again, so the observer re-renders the
     * sharing layout before streaming begins. Results arrive later through startListener,
     * liveStatusListener and permissionListener.
     */
    private void startLive() {
        if (!resetView()) {
            return;
        }
        String name = streamNameEdit.getText().toString();
        if (TextUtils.isEmpty(name)) {
            name = streamNameEdit.getHint().toString();
        }
        Logger.debug("twcla", "Start live:" + name);
        liveSession.setToken(name);
        TwitchShareState shareState = viewModel.getSettingsState().getValue();
        if (shareState != null) {
            shareState.linkReady = false;
            shareState.sharing = true;
            shareState.shareLink = getString(appstacks.message.R.string.Theme_AppCompat);
        }
        // setValue is called even when the state is null; the observer skips a null value.
        viewModel.getSettingsState().setValue(shareState);
        liveManager.startLive(this);
    }

    /**
     * Warning dialog shown before streaming over mobile data. The positive button calls startLive,
     * which still checks the platform, and the negative button only dismisses; both buttons report
     * the choice.
     */
    private void showMobileDataDialog(Context context) {
        View view = LayoutInflater.from(context).inflate(R.layout.durec_emoji_dialog_layout, null);
        View title = view.findViewById(R.id.emoji_title);
        title.setVisibility(View.GONE);
        ImageView icon = (ImageView) view.findViewById(R.id.emoji_icon);
        icon.setImageResource(R.drawable.durec_delete_dialog_icon);
        TextView message = (TextView) view.findViewById(R.id.emoji_message);
        message.setText(R.string.durec_use_mobile_network_with_live_stream);
        CustomDialog.DialogBuilder builder = new CustomDialog.DialogBuilder(context);
        builder.setView(view)
                .setPositiveButton(appstacks.message.R.string.RtlUnderlay_Widget_AppCompat_ActionButton_Overflow, (dia, which) -> {
                    startLive();
                    dia.dismiss();
                    LiveReport.reportLiveNoWifiOk("Twitch");
                })
                .setNegativeButton(appstacks.message.R.string.RtlOverlay_Widget_AppCompat_Search_DropDown, (dia, which) -> {
                    dia.dismiss();
                    LiveReport.reportLiveNoWifiCancel("Twitch");
                })
                .setCancelable(true)
                .show();
    }

    @Override
    public void onClick(View view) {
        // A start click while linkReady is true is reported as a retry, since the callbacks below
        // set linkReady after a failure or a finish; otherwise it is reported as a first start.
        // Streaming is refused while AppConfig.recording is set or when no network is available.
        int id = view.getId();
        if (id == R.id.live_start_button) {
            if (viewModel.isLinkReady()) {
                LiveReport.reportLiveRetry("Twitch");
            } else {
                LiveReport.reportLiveStartClick("Twitch");
                ReportEvents.reportSuccess("twitch_live_create");
            }
            if (AppConfig.recording) {
                ToastUtils.show(appstacks.message.R.string.Base_Widget_AppCompat_SeekBar);
            } else {
                if (!NetworkUtils.isNetworkAvailable(this, false)) {
                    ToastUtils.show(appstacks.message.R.string.Widget_Design_CollapsingToolbar);
                } else if (NetworkUtils.getNetworkType(this) == 4) {
                    // 4: mobile network
                    showMobileDataDialog(this);
                    LiveReport.reportLiveNoWifi("Twitch");
                } else {
                    startLive();
                }
            }
        } else if (id == R.id.live_settings) {
            TwitchLiveSettingActivity.start(this);
            LiveReport.reportLiveSettings("Twitch");
        } else if (id == R.id.live_close) {
            stopLive();
        } else if (id == R.id.live_stream_category_container) {
            // Opens category search and accepts only a StreamInfo result. That result is applied
            // to the view model, the session and TwitchPrefs together, so all three stay in step.
            CategorySearchDialog searchDialog = new CategorySearchDialog(this);
            searchDialog.setResultCallback(object -> {
                if (object instanceof StreamInfo) {
                    StreamInfo info = (StreamInfo) object;
                    Logger.debug("twcla", "category is " + info.title);
                    viewModel.setShareLink(info.title);
                    liveSession.setStreamKey(info.title);
                    TwitchPrefs.getInstance(TwitchCreateLiveActivity.this).setCategory(TwitchUserJson.toJson(info));
                } else {
                    Logger.debug("twcla", "selected item is not GameInfo!!!");
                }

            });
            searchDialog.show();
            LiveReport.reportLiveCategory("Twitch");
        } else if (id == R.id.live_stream_category_selector) {
            // clear category
            if (!TextUtils.isEmpty(viewModel.getShareLinkState().getValue())) {
                viewModel.setShareLink(null);
                liveSession.setStreamKey(null);
                TwitchPrefs.getInstance(this).setCategory(null);
            } else {
                // With no category set, the selector icon acts like the container and opens the
                // search dialog.
                categoryContainer.performClick();
            }
        }
    }

    @Override
    public String getActivityAlias() {
        return "TwitchCreateLiveActivity";
    }

    @Override
    protected String applyStoredLocale() {
        return "twitch";
    }

    /**
     * Called when stream preparation is cancelled. It shows the no-permission tip and sets
     * linkReady so the start button offers a retry; sharing is left unchanged here.
     */
    private LiveStreamer.PrepareListener permissionListener = new LiveStreamer.PrepareListener() {
        @Override
        public void onPrepared() {
        }

        @Override
        public void onCanceled() {
            TwitchShareState shareState = viewModel.getSettingsState().getValue();
            if (shareState != null) {
                shareState.linkReady = true;
                shareState.shareLink = getString(R.string.durec_no_permission_tip);
            }
            viewModel.getSettingsState().setValue(shareState);

        }
    };

    /**
     * Clears sharing when the live state becomes STOPPED or null, which returns the form to its
     * editable layout.
     */
    private Observer<LiveStreamer.State> liveStateObserver = state -> {
        if (state == null || state == LiveStreamer.State.STOPPED) {
            TwitchShareState shareState = viewModel.getSettingsState().getValue();
            if (shareState != null) {
                shareState.sharing = false;
            }
            viewModel.getSettingsState().setValue(shareState);
        }
    };

    /**
     * onStart saves the typed title, not the hint fallback, and closes the screen. Encode errors
     * and onFinish put a message in the state and set linkReady so the user can retry.
     */
    private LiveStreamer.LiveCallback liveStatusListener = new LiveStreamer.LiveCallback() {
        @Override
        public void onStart() {
            String name = streamNameEdit.getText().toString();
            TwitchPrefs.getInstance(TwitchCreateLiveActivity.this).setStreamTitle(name);
            finish();
        }

        @Override
        public void onEncodeError(Exception e) {
            TwitchShareState shareState = viewModel.getSettingsState().getValue();
            if (shareState != null) {
                shareState.linkReady = true;
                shareState.shareLink = getString(R.string.durec_live_stream_encode_error);
            }
            viewModel.getSettingsState().setValue(shareState);
        }

        @Override
        public void onFinish(String url) {
            TwitchShareState shareState = viewModel.getSettingsState().getValue();
            if (shareState != null) {
                shareState.linkReady = true;
                shareState.shareLink = getString(appstacks.message.R.string.Widget_AppCompat_Light_ListView_DropDown);
            }
            viewModel.getSettingsState().setValue(shareState);
        }
    };

    /**
     * onReady closes the screen, while failure and timeout both go through showStartError, which
     * shows a toast and writes an error message into the state with linkReady set. onCancelled
     * registers this listener with StreamEvents.
     */
    private TwitchStreamer.StreamListener startListener = new TwitchStreamer.StreamListener() {
        @Override
        public void onFailed(Exception e) {
            showStartError();
        }


        @Override
        public void onReady() {
            finish();
        }

        @Override
        public void onTimeout() {
            showStartError();
        }

        private void showStartError() {
            Logger.debug("twcla", "failed to live start");
            ToastUtils.show(appstacks.message.R.string.Widget_AppCompat_Light_ListView_DropDown);
            TwitchShareState shareState = viewModel.getSettingsState().getValue();
            if (shareState != null) {
                shareState.linkReady = true;
                shareState.shareLink = getString(appstacks.message.R.string.Widget_AppCompat_Light_ListView_DropDown);
            }
            viewModel.getSettingsState().setValue(shareState);
        }

        @Override
        public void onCancelled() {
            StreamEvents.register(this);
        }
    };

    /**
     * Closes the screen if another platform became current while it was in the background.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (!resetView()) {
            Logger.debug("twcla", "Current platform is not twitch, quit!");
            finish();
        }
    }

    /**
     * Listeners are attached here and detached only in onDestroy, so callbacks still update the
     * state while the screen is stopped.
     */
    @Override
    protected void onStart() {
        super.onStart();
        liveManager.addListener(startListener);
        liveManager.addCallback(liveStatusListener);
        liveManager.setListener(permissionListener);
        LiveStateHolder.addObserver(liveStateObserver);
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        liveManager.removeListener(startListener);
        liveManager.removeCallback(liveStatusListener);
        liveManager.setListener(null);
        LiveStateHolder.removeObserver(liveStateObserver);

    }

    /**
     * Reports whether the streamer is still running. If a start is in progress, it resets the
     * state and stops the streamer; otherwise it hands over to LiveController.stop.
     */
    private void stopLive() {
        LiveReport.reportLiveTitleClose("Twitch", !liveManager.isStopped());
        if (viewModel.isSharing()) {
            TwitchShareState shareState = viewModel.getSettingsState().getValue();
            if (shareState != null) {
                shareState.linkReady = false;
                shareState.shareLink = null;
                shareState.sharing = false;
            }
            viewModel.getSettingsState().setValue(shareState);
            liveManager.stopLive();
        } else {
            LiveController.stop(TwitchCreateLiveActivity.this);
        }
    }

    /**
     * Back goes through stopLive instead of the default finish.
     */
    @Override
    public void onBackPressed() {
        stopLive();
    }
}
