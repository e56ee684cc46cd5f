/*
 * Screen where the user sets up a Tamago live stream before it starts. It restores the saved
 * title, category and languages from TamagoPrefs and shows them through TamagoViewModel LiveData.
 * On the start button it checks recording, the language choice and the network before handing off
 * to TamagoLiveController. A single TamagoViewState object is read from the view model, changed in
 * place and posted again with setValue: isLoggedIn drives the locked, spinning layout, isLoading
 * picks the start button text, and message fills the status line. Controller and LiveStateHolder
 * callbacks, registered in onStart and removed in onDestroy, either finish the screen once
 * streaming begins or unlock the form with a message.
 */
package com.dorvito.screen.recorder.main.live.platforms.tamago.activity;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.arch.lifecycle.Observer;
import android.arch.lifecycle.ViewModelProviders;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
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
import com.dorvito.screen.recorder.main.account.viewmodel.LoginInfoViewModel;
import com.dorvito.screen.recorder.main.live.common.LiveController;
import com.dorvito.screen.recorder.main.live.common.LiveStateHolder;
import com.dorvito.screen.recorder.main.live.common.pausebitmap.LiveStreamer;
import com.dorvito.screen.recorder.main.live.platforms.tamago.model.ErrorInfo;
import com.dorvito.screen.recorder.main.live.platforms.tamago.request.TamagoParams;
import com.dorvito.screen.recorder.main.live.platforms.tamago.view.CheckListDialog;
import com.dorvito.screen.recorder.main.live.platforms.tamago.util.TamagoJsonParser;
import com.dorvito.screen.recorder.main.live.platforms.tamago.util.TamagoPrefs;
import com.dorvito.screen.recorder.main.live.platforms.tamago.stream.TamagoLiveController;
import com.dorvito.screen.recorder.main.live.platforms.tamago.ui.TamagoCategoryDialog;
import com.dorvito.screen.recorder.main.live.common.ui.dialog.LiveSearchDialog;
import com.dorvito.screen.recorder.main.misc.AppConfig;
import com.dorvito.screen.recorder.ui.CustomDialog;
import com.dorvito.screen.recorder.ui.ToastUtils;
import com.dorvito.screen.recorder.utils.ActivityUtils;
import com.dorvito.screen.recorder.utils.Logger;
import com.dorvito.screen.recorder.utils.NetworkUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Acts as the click listener for every clickable view on the form; onClick dispatches by view id.
 */
public class TamagoCreateLiveActivity extends QuitReceiverActivity implements View.OnClickListener {

    private EditText streamNameInput;
    private ImageView accountPhoto;
    private ImageView categorySelector;
    private View categoryContainer;

    private TamagoViewModel viewModel;
    private TamagoLiveController liveController;
    private TamagoParams platform;
    /**
     * Title length after the previous edit, so the watcher can log a title event only when the
     * field goes from empty to non-empty.
     */
    private int lastTextLength = 0;

    /**
     * Launches through a PendingIntent with request code 2 and FLAG_UPDATE_CURRENT;
     * FLAG_ACTIVITY_NEW_TASK lets a non-activity context start it. A canceled intent is dropped
     * silently.
     */
    public static void start(Context context) {
        Intent intent = new Intent(context, TamagoCreateLiveActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            PendingIntent pendingIntent = PendingIntent.getActivity(context, 2, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            pendingIntent.send();
        } catch (PendingIntent.CanceledException e) {
            // ignored
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActivityUtils.initWindow(this);
        ActivityUtils.initStatusBar(this);
        setContentView(R.layout.durec_tamago_create_live_layout);

        // Selects Tamago as the current platform and seeds its params with the token kept in
        // TamagoPrefs; the casts rely on LiveController handing back Tamago types once this
        // platform is selected.
        platform = (TamagoParams) LiveController.selectPlatform(LiveController.PlatformType.TAMAGO);
        platform.setCcsToken(TamagoPrefs.getInstance(TamagoCreateLiveActivity.this).getCcsToken());
        liveController = (TamagoLiveController) LiveController.getLiveStream();

        streamNameInput = findViewById(R.id.live_stream_name);
        accountPhoto = findViewById(R.id.live_account_photo);
        categorySelector = findViewById(R.id.durec_live_category_selector);
        final TextView startButton = findViewById(R.id.live_start_button);
        final View settingButton = findViewById(R.id.live_settings);
        final View closeButton = findViewById(R.id.live_close);
        final TextView statusView = findViewById(R.id.live_stream_status);
        final View loadingView = findViewById(R.id.loading_view);
        categoryContainer = findViewById(R.id.live_stream_category_container);
        final View languageContainer = findViewById(R.id.live_stream_language_container);

        final TextView tvCategoryName = findViewById(R.id.live_stream_category_tv);
        final TextView tvLanguages = findViewById(R.id.live_stream_language_tv);

        startButton.setOnClickListener(this);
        settingButton.setOnClickListener(this);
        closeButton.setOnClickListener(this);
        categoryContainer.setOnClickListener(this);
        categorySelector.setOnClickListener(this);
        languageContainer.setOnClickListener(this);

        // Fills the title field with the last saved live title and puts the cursor at its end. It
        // runs before the TextWatcher is added, so restoring the text does not log a title event.
        unregisterQuitReceiver();
        // The hint doubles as the default title, because startLive uses it when the field is
        // empty.
        streamNameInput.setHint(getString(R.string.durec_live_with_app, getString(appstacks.message.R.string.Base_TextAppearance_AppCompat_Widget_TextView_SpinnerItem)));
        streamNameInput.setOnClickListener(this);
        streamNameInput.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            @SuppressLint("StringFormatInvalid")
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Example: typing into an empty field moves the length from 0 to 1 and logs once.
                // Later edits keep lastTextLength above 0, and only clearing the field arms the
                // event again.
                if (lastTextLength == 0 && streamNameInput.length() != 0) {
                    TamagoLiveEvents.logTitleClick();
                }
                lastTextLength = streamNameInput.length();
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        viewModel = ViewModelProviders.of(this).get(TamagoViewModel.class);
        viewModel.getViewState().observe(this, new Observer<TamagoViewState>() {
            @Override
            public void onChanged(@Nullable TamagoViewState viewState) {
                if (viewState == null) return;
                // isLoggedIn serves here as the busy flag: true locks the whole form and spins the
                // loading view, false unlocks it.
                boolean streaming = viewState.isLoggedIn;
                Boolean loading = viewState.isLoading;

                if (streaming) {
                    settingButton.setVisibility(View.GONE);
                    startButton.setVisibility(View.INVISIBLE);
                    streamNameInput.setEnabled(false);
                    categorySelector.setEnabled(false);
                    categoryContainer.setClickable(false);
                    // One full counter-clockwise turn every 500 ms around the view centre,
                    // repeated forever; clearAnimation first makes it restart from zero each time
                    // the state is posted again.
                    RotateAnimation rotateAnimation = new RotateAnimation(0, -360, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                    rotateAnimation.setDuration(500);
                    rotateAnimation.setRepeatCount(Animation.INFINITE);
                    rotateAnimation.setInterpolator(new LinearInterpolator());
                    loadingView.clearAnimation();
                    loadingView.startAnimation(rotateAnimation);
                    loadingView.setVisibility(View.VISIBLE);
                } else {
                    settingButton.setVisibility(View.VISIBLE);
                    startButton.setVisibility(View.VISIBLE);
                    streamNameInput.setEnabled(true);
                    categorySelector.setEnabled(true);
                    categoryContainer.setClickable(true);
                    loadingView.clearAnimation();
                    loadingView.setVisibility(View.GONE);
                    // isLoading is a nullable Boolean, so null and false both pick the second
                    // label.
                    if (Boolean.TRUE.equals(loading)) {
                        startButton.setText(appstacks.message.R.string.TextAppearance_AppCompat_Widget_Switch);
                    } else {
                        startButton.setText(appstacks.message.R.string.TextAppearance_Design_Error);
                    }
                }
                // Every state post, locked or not, replaces the status line text.
                statusView.setText(viewState.message);
            }
        });
        // This value holds the chosen category's display name. Empty shows the prompt with a pick
        // icon; non-empty shows the name with a delete icon, which the selector's click handler
        // then clears.
        viewModel.observeUserName(this, new Observer<String>() {
            @Override
            public void onChanged(@Nullable String userName) {
                String text = TextUtils.isEmpty(userName) ? getString(R.string.durec_live_choose_category) : userName;
                tvCategoryName.setText(text);
                tvCategoryName.requestLayout();
                categorySelector.setImageResource(TextUtils.isEmpty(userName) ? R.drawable.durec_live_list_select_dir_icon : R.drawable.durec_live_category_delete_icon);
            }
        });
        // Each change to the tag list is also saved: a null or empty list stores null, any other
        // list stores the joined tags, which onCreate later splits again on commas.
        viewModel.observeTags(this, new Observer<ArrayList<String>>() {

            @Override
            public void onChanged(@Nullable ArrayList<String> strings) {
                String text;
                if (strings == null || strings.size() == 0) {
                    text = getString(R.string.durec_languages_dialog_title);
                } else {
                    text = viewModel.getTagsText(TamagoCreateLiveActivity.this);
                }
                tvLanguages.setText(text);
                tvLanguages.requestLayout();
                TamagoPrefs.getInstance(TamagoCreateLiveActivity.this).setLanguage(strings == null || strings.size() == 0 ? null : viewModel.getTagsJoined());
            }
        });
        // The saved category JSON is parsed back into an ErrorInfo whose code becomes the room id
        // and whose message becomes the shown name. A null result falls back to room id "9" with
        // no name shown.
        String category = TamagoPrefs.getInstance(TamagoCreateLiveActivity.this).getCategory();
        ErrorInfo errorInfo = TamagoJsonParser.parseGroup(category);
        if (errorInfo == null) {
            viewModel.setUserName(null);
            platform.setRoomId("9");
            Logger.log("tmgcla","category is null.");
        } else {
            viewModel.setUserName(errorInfo.message);
            platform.setRoomId(String.valueOf(errorInfo.code));
            Logger.log("tmgcla","category is " + errorInfo.message);
        }
        // Saved languages are one comma-separated string; for example "en,id" becomes the list
        // [en, id]. A string holding only commas splits to an empty array, and the size check
        // turns that into null tags.
        String languages = TamagoPrefs.getInstance(this).getLanguage();
        if (!TextUtils.isEmpty(languages)) {
            ArrayList titles = new ArrayList();
            String[] title = languages.split(",");
            for (int i = 0; i < title.length; i++) {
                titles.add(title[i]);
            }
            if (titles.size() > 0) {
                viewModel.setTags(titles);
            } else {
                viewModel.setTags(null);
            }
        } else {
            viewModel.setTags(null);
        }

        // Starts observing the account avatar for the photo view.
        showSettings();
        TamagoLiveEvents.logCreatePageShow();
    }

    /**
     * True while Tamago is the selected platform; both startLive and onResume stop early when
     * another platform has been selected.
     */
    private static boolean resetView() {
        return LiveController.isPlatformSelected(LiveController.PlatformType.TAMAGO);
    }

    private void showSettings() {

        // The factory passes the AccountLoginManager singleton into the view model; the observer
        // below is tied to this activity's lifecycle.
        LoginInfoViewModel.LoginInfoViewModelFactory factory = new LoginInfoViewModel.LoginInfoViewModelFactory(AccountLoginManager.getInstance(TamagoCreateLiveActivity.this));
        LoginInfoViewModel loginInfoViewModel = ViewModelProviders.of(TamagoCreateLiveActivity.this, factory).get(LoginInfoViewModel.class);
        // A null user info shows the default avatar; otherwise the avatar URL loads, with the same
        // default image as placeholder and as error fallback.
        loginInfoViewModel.observeFourth(TamagoCreateLiveActivity.this, userInfo -> {
            if (userInfo != null) {
                ImageLoader.with(TamagoCreateLiveActivity.this).load(userInfo.getAvatarUrl())
                        .placeholder(R.drawable.durec_live_default_icon_big)
                        .error(R.drawable.durec_live_default_icon_big)
                        .into(accountPhoto);
            } else {
                accountPhoto.setImageResource(R.drawable.durec_live_default_icon_big);
            }
        });

    }

    /**
     * Restores the title that streamCallback.onStart saved, with the cursor placed at its end.
     */
    private void unregisterQuitReceiver() {
        String lastName = TamagoPrefs.getInstance(TamagoCreateLiveActivity.this).getLiveTitle();
        streamNameInput.setText(lastName);
        streamNameInput.setSelection(lastName.length());
    }

    /**
     * Confirmation dialog with a hidden title and a delete icon; only the positive button goes on
     * to startLive, while the negative button or a cancel leaves the form as it is.
     */
    private void showMobileDataDialog(final Context context) {
        final View content = LayoutInflater.from(context).inflate(R.layout.durec_emoji_dialog_layout, null);
        View title = content.findViewById(R.id.emoji_title);
        title.setVisibility(View.GONE);
        ImageView icon = content.findViewById(R.id.emoji_icon);
        icon.setImageResource(R.drawable.durec_delete_dialog_icon);
        TextView msgView = content.findViewById(R.id.emoji_message);
        msgView.setText(R.string.durec_use_mobile_network_with_live_stream);

        new CustomDialog.DialogBuilder(context).setView(content).
                setPositiveButton(appstacks.message.R.string.RtlUnderlay_Widget_AppCompat_ActionButton_Overflow, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface vdialog, int which) {
                        startLive();
                        vdialog.dismiss();
                        TamagoLiveEvents.logMobileDialogOk();
                    }
                }).setNegativeButton(appstacks.message.R.string.RtlOverlay_Widget_AppCompat_Search_DropDown, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface vdialog, int which) {
                        vdialog.dismiss();
                        TamagoLiveEvents.logMobileDialogCancel();
                    }
                }).setCancelable(true).show();
        TamagoLiveEvents.logMobileDialogShow();
    }

    /**
     * Copies the form into the platform params and marks the state busy before the controller
     * starts; the outcome comes back through the callbacks registered in onStart.
     */
    private void startLive() {
        if (!resetView()) {
            return;
        }
        String streamName = streamNameInput.getText().toString();
        // An empty title falls back to the hint text, so the name passed on is never blank.
        streamName = TextUtils.isEmpty(streamName) ? streamNameInput.getHint().toString() : streamName;

        Logger.log("tmgcla","Start live:" + streamName);

        // setToken gets the stream name and setTitle gets the joined language string that the tags
        // observer stored in prefs.
        platform.setToken(streamName);
        platform.setTitle(TamagoPrefs.getInstance(TamagoCreateLiveActivity.this).getLanguage());
        TamagoViewState state = viewModel.getViewState().getValue();
        if (state != null) {
            // Setting isLoggedIn to true makes the view state observer lock the form and show the
            // spinner.
            state.isLoggedIn = true;
            state.isLoading = false;
            state.message = getString(appstacks.message.R.string.Theme_AppCompat_DayNight_DarkActionBar);
        }
        // LiveData dispatches on every setValue, so posting the same object again still reruns the
        // observers. A null state is posted as null, and the observer then returns early.
        viewModel.getViewState().setValue(state);

        liveController.startLive(TamagoCreateLiveActivity.this);
    }

    @Override
    public void onClick(final View v) {
        switch (v.getId()) {
            case R.id.live_start_button:
                TamagoLiveEvents.logStartLiveClick();
                // A recording in progress blocks the live start and shows a toast instead.
                if (AppConfig.recording) {
                    ToastUtils.showLong(appstacks.message.R.string.Base_Widget_AppCompat_SeekBar);
                    return;
                }
                // At least one language is required. Without one, the form stays editable and the
                // status line shows the missing-language error.
                if (viewModel == null || viewModel.getTags() == null || viewModel.getTags().size() == 0) {
                    TamagoViewState state = viewModel.getViewState().getValue();
                    if (state != null) {
                        state.isLoggedIn = false;
                        state.isLoading = false;
                        state.message = getString(R.string.durec_tamago_err_no_language);
                    }
                    viewModel.getViewState().setValue(state);
                    return;
                }
                // Without a network connection only a toast is shown.
                if (!NetworkUtils.checkNetwork(this, false)) {
                    ToastUtils.showLong(appstacks.message.R.string.Widget_Design_CollapsingToolbar);
                    return;
                }
                // Network type 4 goes through the confirmation dialog, and any other type starts
                // at once.
                if (NetworkUtils.getNetworkType(this) == 4) {
                    showMobileDataDialog(this);
                } else {
                    startLive();
                }
                break;
            case R.id.live_settings:
                // Opens the settings screen with the shared platform params.
                TamagoLiveSettingActivity.start(this, platform);
                TamagoLiveEvents.logSettingClick();
                break;
            case R.id.live_close:
                // Close and back both go through exitWithReason, each with its own reason string.
                exitWithReason("close");
                break;
            case R.id.live_stream_category_container:
                // Each tap builds a new dialog. Its callback updates the view model name, the room
                // id and the saved category together, so the three stay in step.
                TamagoCategoryDialog dialog = new TamagoCategoryDialog(TamagoCreateLiveActivity.this);
                dialog.setOnCategorySelectListener(new LiveSearchDialog.ResultCallback() {
                    @Override
                    public void onResult(Object object) {
                        // Only ErrorInfo results are accepted. Its code becomes the room id and
                        // its message is shown. Its JSON is saved so onCreate can restore it
                        // through TamagoJsonParser.parseGroup.
                        if (object instanceof ErrorInfo) {
                            ErrorInfo match = (ErrorInfo) object;
                            Logger.log("tmgcla","category is " + match.message);
                            viewModel.setUserName(match.message);
                            platform.setRoomId(String.valueOf(match.code));
                            String matchString = TamagoJsonParser.toJson(match);
                            TamagoPrefs.getInstance(TamagoCreateLiveActivity.this).setCategory(matchString);
                            TamagoLiveEvents.logGameCategorySuccess();
                        } else {
                            Logger.log("tmgcla","selected item is not GameType!!!");
                        }
                    }
                });

                dialog.showDialog();
                TamagoLiveEvents.logGameCategoryClick();
                break;
            // The selector toggles. With a category chosen, it clears the shown name and the saved
            // JSON; with none, it opens the category dialog by clicking the container.
            case R.id.durec_live_category_selector:
                if (!TextUtils.isEmpty(viewModel.getUserName())) {
                    viewModel.setUserName(null);
                    TamagoPrefs.getInstance(TamagoCreateLiveActivity.this).setCategory(null);
                } else {
                    categoryContainer.performClick();
                }
                break;
            case R.id.live_stream_language_container:
                showLanguageDialog();
                break;
        }
    }

    /**
     * Builds parallel name and value lists from TamagoPrefs.languages, where each row holds a
     * display name and then a value. The checked values become the tags, an empty pick clears
     * them, and the current tags start out checked.
     */
    private void showLanguageDialog() {
        ArrayList values = new ArrayList();
        ArrayList names = new ArrayList();
        for (int i = 0; i < TamagoPrefs.languages.length; i++) {
            names.add(TamagoPrefs.languages[i][0]);
            values.add(TamagoPrefs.languages[i][1]);
        }
        new CheckListDialog.Builder().setTitle(getString(R.string.durec_languages_dialog_title))
                .setMessage(getString(appstacks.message.R.string.Platform_MaterialComponents_Dialog))
                .setItemValues(values)
                .setItemNames(names)
                .setListener(new CheckListDialog.SelectionListener() {
                    @Override
                    public void onSelected(ArrayList<String> selectList) {
                        if (selectList != null && selectList.size() > 0) {
                            viewModel.setTags(selectList);
                        } else {
                            viewModel.setTags(null);
                        }
                    }
                })
                .setPositiveButton(getString(appstacks.message.R.string.TextAppearance_AppCompat_Widget_ActionBar_Menu), null)
                .setSelectedValues(viewModel.getTags())
                .setLayoutRes(R.layout.durec_settings_checkbox_dialog_item_layout)
                .build(TamagoCreateLiveActivity.this).show();
    }

    /**
     * While the busy flag is set, exit stops the live stream and logs a user cancel without
     * finishing this screen. Otherwise it logs the close reason and stops the whole live flow
     * through LiveController.stop.
     */
    private void exitWithReason(String reason) {
        TamagoViewState state = viewModel.getViewState().getValue();
        if (state != null && state.isLoggedIn) {
            liveController.stopLive();
            TamagoLiveEvents.logStartLiveFail("userCancel");
        } else {
            TamagoLiveEvents.logCloseClick(reason);
            LiveController.stop(this);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Checked on every resume, so this screen closes if another platform was selected in the
        // meantime.
        if (!resetView()) {
            Logger.log("tmgcla","Current platform is not Tamago, quit!");
            finish();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // These four listeners are removed in onDestroy rather than in onStop.
        liveController.addListener(startCallback);
        liveController.addCallback(streamCallback);
        liveController.setListener(permissionCallback);
        LiveStateHolder.addObserver(statusObserver);
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        liveController.removeListener(startCallback);
        liveController.removeCallback(streamCallback);
        // setListener(null) clears the single prepare listener slot, unlike the add and remove
        // pairs above it.
        liveController.setListener(null);
        LiveStateHolder.removeObserver(statusObserver);
    }

    @Override
    public void onBackPressed() {
        exitWithReason("back");
    }

    @Override
    public String getActivityAlias() {
        return "TamagoCreateLiveActivity";
    }

    @Override
    protected String applyStoredLocale() {
        return "tamago";
    }

    /**
     * A STOPPED report from the streamer clears the busy flag so the form unlocks; other states
     * are ignored.
     */
    private Observer<LiveStreamer.State> statusObserver = new Observer<LiveStreamer.State>() {
        @Override
        public void onChanged(@Nullable LiveStreamer.State status) {
            if (status != null) {
                if (status == LiveStreamer.State.STOPPED) {
                    TamagoViewState state = viewModel.getViewState().getValue();
                    if (state != null) {
                        state.isLoggedIn = false;
                    }
                    viewModel.getViewState().setValue(state);
                }
            }
        }
    };

    /**
     * A cancelled prepare step unlocks the form with the permission message, and isLoading true
     * switches the start button to its other label.
     */
    private LiveStreamer.PrepareListener permissionCallback = new LiveStreamer.PrepareListener() {
        @Override
        public void onPrepared() {

        }

        @Override
        public void onCanceled() {
            TamagoViewState state = viewModel.getViewState().getValue();
            if (state != null) {
                state.isLoggedIn = false;
                state.isLoading = true;
                state.message = getString(R.string.durec_no_permission_tip);
            }
            viewModel.getViewState().setValue(state);
        }
    };

    /**
     * onStart saves the typed title, not the hint fallback, so an empty field stays empty next
     * time, and then closes the screen.
     */
    private LiveStreamer.LiveCallback streamCallback = new LiveStreamer.LiveCallback() {
        @Override
        public void onStart() {
            String title = streamNameInput.getText().toString();
            TamagoPrefs.getInstance(TamagoCreateLiveActivity.this).setLiveTitle(title);
            finish();
        }

        // Encode errors and finish reports both unlock the form, show a message and switch the
        // button to its other label.
        @Override
        public void onEncodeError(Exception e) {
            TamagoViewState state = viewModel.getViewState().getValue();
            if (state != null) {
                state.isLoggedIn = false;
                state.isLoading = true;
                state.message = getString(R.string.durec_live_stream_encode_error);
            }
            viewModel.getViewState().setValue(state);
        }

        @Override
        public void onFinish(String reason) {
            TamagoViewState state = viewModel.getViewState().getValue();
            if (state != null) {
                state.isLoggedIn = false;
                state.isLoading = true;
                state.message = getString(appstacks.message.R.string.Widget_AppCompat_Spinner_Underlined);
            }
            viewModel.getViewState().setValue(state);
        }
    };

    /**
     * A ready stream closes the screen, while stopped and failed share one path that logs, shows a
     * toast and unlocks the form with the same message.
     */
    private TamagoLiveController.StreamListener startCallback = new TamagoLiveController.StreamListener() {
        @Override
        public void onStreamReady() {
            finish();
        }

        @Override
        public void onStreamStopped() {
            handleStartFailure();
        }

        @Override
        public void onStreamFailed(Exception e) {
            handleStartFailure();
        }
        private void handleStartFailure() {
            Logger.log("tmgcla","failed to live start");
            ToastUtils.showLong(appstacks.message.R.string.Widget_AppCompat_Spinner_Underlined);
            TamagoViewState state = viewModel.getViewState().getValue();
            if (state != null) {
                state.isLoggedIn = false;
                state.isLoading = true;
                state.message = getString(appstacks.message.R.string.Widget_AppCompat_Spinner_Underlined);
            }
            viewModel.getViewState().setValue(state);

        }
    };
}
