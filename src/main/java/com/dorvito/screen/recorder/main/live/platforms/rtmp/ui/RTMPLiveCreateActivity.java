/*
 * Shows the selected RTMP server (name, URL and, when set, its password) and starts a live stream
 * on it. The selected server comes from the server list in ServerManagerViewModel and is copied
 * into the RTMP platform model that LiveController returns. A start click checks the network, may
 * ask for confirmation, creates a loading bar and calls startLive on the RtmpStreamManager.
 * LiveStateHolder state changes are turned into the start-enabled and connecting LiveData of
 * RtmpLiveCreateViewModel, which in turn enable the buttons and show the bar. Stream callbacks
 * close the page when streaming starts or open RTMPServerStartErrorActivity on failure, and
 * onDestroy undoes every registration made in onCreate.
 */
package com.dorvito.screen.recorder.main.live.platforms.rtmp.ui;

import android.arch.lifecycle.LiveData;
import android.arch.lifecycle.Observer;
import android.arch.lifecycle.ViewModelProviders;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.constraint.ConstraintLayout;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dorvito.capturefree.recorder.R;
import com.dorvito.screen.recorder.QuitReceiverActivity;
import com.dorvito.screen.recorder.main.live.common.LiveController;
import com.dorvito.screen.recorder.main.live.common.LiveStateHolder;
import com.dorvito.screen.recorder.main.live.common.pausebitmap.LiveStreamer;
import com.dorvito.screen.recorder.main.live.platforms.rtmp.model.RtmpServerInfo;
import com.dorvito.screen.recorder.main.live.platforms.rtmp.model.RtmpServerInfoCopier;
import com.dorvito.screen.recorder.main.live.platforms.rtmp.settings.RtmpReporter;
import com.dorvito.screen.recorder.main.live.platforms.rtmp.stream.RtmpStreamManager;
import com.dorvito.screen.recorder.main.live.platforms.rtmp.stream.StreamListeners;
import com.dorvito.screen.recorder.main.live.platforms.rtmp.viewmodel.RtmpLiveCreateViewModel;
import com.dorvito.screen.recorder.main.live.platforms.rtmp.viewmodel.ServerManagerViewModel;
import com.dorvito.screen.recorder.ui.CustomDialog;
import com.dorvito.screen.recorder.ui.ToastUtils;
import com.dorvito.screen.recorder.utils.ActivityUtils;
import com.dorvito.screen.recorder.utils.Logger;
import com.dorvito.screen.recorder.utils.NetworkUtils;

public class RTMPLiveCreateActivity extends QuitReceiverActivity implements View.OnClickListener{

    /**
     * Platform model returned by LiveController for RTMP. The server observer copies the selection
     * into it, and its token is passed to every start report.
     */
    private RtmpServerInfoCopier liveModel;
    private TextView nameView;
    private TextView serverAddrView;
    private TextView cipherView;
    private View startButton;
    private View settingsButton;
    /**
     * Stays null until the first start attempt, when unregisterQuitReceiver creates it, so each
     * use checks for null.
     */
    private ProgressBar loadingBar;
    private RtmpLiveCreateViewModel createViewModel;

    /**
     * Stream manager taken from LiveController and cast; the three listeners added to it in
     * onCreate are removed again in onDestroy.
     */
    private RtmpStreamManager liveController;

    private RtmpServerInfo currentServer;
    private View closeButton;
    private ServerManagerViewModel serverManagerViewModel;

    public static void start(Context context) {
        Intent intent = new Intent(context, RTMPLiveCreateActivity.class);
        // The new-task flag lets callers start this page from a non-Activity context.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ActivityUtils.setupWindow(this);
        ActivityUtils.setupTheme(this);
        setContentView(com.calrevel.R.layout.ad);

        nameView = findViewById(R.id.rtmp_name);
        serverAddrView = findViewById(R.id.rtmp_server_addr_content);
        cipherView = findViewById(R.id.rtmp_stream_cipher_content);

        startButton = findViewById(R.id.rtmp_start);
        startButton.setOnClickListener(this);
        settingsButton = findViewById(R.id.rtmp_settings);
        settingsButton.setOnClickListener(this);

        closeButton = findViewById(R.id.rtmp_close);
        closeButton.setOnClickListener(this);

        // The cast depends on selectPlatform returning an RtmpServerInfoCopier for the RTMP type.
        liveModel = (RtmpServerInfoCopier) LiveController.selectPlatform(LiveController.PlatformType.RTMP);

        serverManagerViewModel = ViewModelProviders.of(this).get(ServerManagerViewModel.class);
        // Runs on every change to the server list, including after a return from the editor or the
        // server manager, so the shown fields always follow the current selection.
        serverManagerViewModel.getServers().observe(this, servers -> {
            currentServer = serverManagerViewModel.findSelected(servers);
            if (currentServer == null) {
                // With no selected server the editor opens with the source tag "entrance", and
                // this page stays underneath it.
                EditServerActivity.start(this, "entrance");
            } else {
                nameView.setText(currentServer.getName());
                serverAddrView.setText(currentServer.getServerUrl());
                // An empty or null password hides the title, value and divider. INVISIBLE keeps
                // their space, so the rows below do not move.
                if (TextUtils.isEmpty(currentServer.getPassword())) {
                    findViewById(R.id.rtmp_stream_cipher_title).setVisibility(View.INVISIBLE);
                    findViewById(R.id.rtmp_stream_cipher_content).setVisibility(View.INVISIBLE);
                    findViewById(R.id.rtmp_item_line2).setVisibility(View.INVISIBLE);
                } else {
                    findViewById(R.id.rtmp_stream_cipher_title).setVisibility(View.VISIBLE);
                    findViewById(R.id.rtmp_stream_cipher_content).setVisibility(View.VISIBLE);
                    findViewById(R.id.rtmp_item_line2).setVisibility(View.VISIBLE);
                    cipherView.setText(currentServer.getPassword());
                }
                // Keeps the platform model in step with the server that is displayed.
                liveModel.copyFrom(currentServer);
            }

        });
        createViewModel = ViewModelProviders.of(this).get(RtmpLiveCreateViewModel.class);
        // A null value, as before any set, is ignored. Both buttons switch together, so settings
        // cannot be opened while a start is under way.
        createViewModel.getStartEnabled().observe(this, enabled -> {
            if  (enabled == null) {
                return;
            }
            startButton.setEnabled(enabled);
            settingsButton.setEnabled(enabled);
        });
        createViewModel.getConnecting().observe(this, connecting -> {
            if (connecting == null) {
                return;
            }
            // The bar is created just before startLive, so state changes that arrive earlier only
            // update the LiveData.
            if (loadingBar != null) {
                if (connecting) {
                    loadingBar.setVisibility(View.VISIBLE);
                } else {
                    loadingBar.setVisibility(View.GONE);
                }
            }
        });

        RtmpReporter.reportLaunchPageShow();
        // The manager takes two kinds of added listener and one single-slot listener; setListener
        // replaces whatever was set before.
        liveController = (RtmpStreamManager) LiveController.getLiveStream();
        liveController.addCallback(publishListener);
        liveController.addListener(errorListener);
        liveController.setListener(stateCallback);

        // Paired with removeObserver in onDestroy.
        LiveStateHolder.addObserver(liveStateObserver);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.rtmp_close:
                onBackPressed();
                break;
            case R.id.rtmp_start:
                RtmpReporter.reportStartClick();
                // resetView checks the network and may start the live stream.
                resetView();
                break;
            case R.id.rtmp_settings:
                RTMPLiveSettingActivity.start(this);
                break;
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    /**
     * When fetching the server info succeeds, this listener registers itself with StreamListeners.
     * When it fails, it reports "info_error" and opens the error page.
     */
    private RtmpStreamManager.StreamStateListener errorListener = new RtmpStreamManager.StreamStateListener() {

        @Override
        public void onFetchSucceeded() {
            StreamListeners.registerListener(this);
        }

        @Override
        public void onFetchFailed() {
            RtmpReporter.reportStartFail(liveModel.getToken(), "info_error");
            // The application context works here because start adds FLAG_ACTIVITY_NEW_TASK.
            RTMPServerStartErrorActivity.start(getApplicationContext());
        }
    };

    /**
     * Has no behaviour; it only fills the manager's single listener slot until onDestroy clears
     * it.
     */
    private LiveStreamer.PrepareListener stateCallback = new LiveStreamer.PrepareListener() {
        @Override
        public void onPrepared() {
        }

        @Override
        public void onCanceled() {
        }
    };

    /**
     * Maps stream states to the view-model flags. Null or STOPPED re-enables the buttons and hides
     * the bar, PREPARED disables the buttons, and FETCHING shows the bar. Any other state leaves
     * both flags as they are. For example, FETCHING and then PREPARED leave the bar shown and the
     * buttons disabled until STOPPED arrives.
     */
    private Observer<LiveStreamer.State> liveStateObserver = state -> {
        if (state == null || state == LiveStreamer.State.STOPPED) {
            Logger.log("RTMPLiveCreateActivity", "LiveStateListener.onLiveStop()");
            createViewModel.getStartEnabled().setValue(true);
            createViewModel.getConnecting().setValue(false);
        } else if (state == LiveStreamer.State.PREPARED) {
            Logger.log("RTMPLiveCreateActivity", "LiveStateListener.onPreparing()");
            createViewModel.getStartEnabled().setValue(false);
        } else if (state == LiveStreamer.State.FETCHING) {
            Logger.log("RTMPLiveCreateActivity", "LiveStateListener.onFetching()");
            createViewModel.getConnecting().setValue(true);
        }
    };

    /**
     * Closes the page once streaming starts. Of the finish reasons, only "connect_failed" leads to
     * the error page; the others are only logged.
     */
    private LiveStreamer.LiveCallback publishListener = new LiveStreamer.LiveCallback() {
        @Override
        public void onStart() {
            Logger.log("RTMPLiveCreateActivity", "PublishListener.onStreamingStart()");
            RtmpReporter.reportStartSuccess(liveModel.getToken());
            finish();
        }

        @Override
        public void onEncodeError(Exception ex) {
            Logger.log("RTMPLiveCreateActivity", "PublishListener.onLiveEncodeError():" + ex.getMessage());
        }

        @Override
        public void onFinish(String reason) {
            Logger.log("RTMPLiveCreateActivity", "PublishListener.onConnectServerFailed()");
            if(reason.equals("connect_failed")) {
                RtmpReporter.reportStartFail(liveModel.getToken(), "info_error");
                RTMPServerStartErrorActivity.start(getApplicationContext());
            }
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (liveController != null) {
            liveController.removeListener(errorListener);
            liveController.removeCallback(publishListener);
            // Clears the single listener slot that was filled with stateCallback.
            liveController.setListener(null);
        }
        LiveStateHolder.removeObserver(liveStateObserver);
    }

    /**
     * Starts the live on the selected server, with the loading bar ready for the connecting state.
     */
    private void showSettings() {
        // The loading bar has to exist before startLive so that the FETCHING state can show it.
        unregisterQuitReceiver();
        liveController.startLive(this);
    }

    private void resetView() {
       // Without a network a long toast is shown and nothing starts.
       if(!NetworkUtils.checkNetwork(this, false)) {
            ToastUtils.showLong(appstacks.message.R.string.Widget_Design_CollapsingToolbar);
        } else {
            // confirm before streaming over mobile data
            if (NetworkUtils.getNetworkType(this) == 4) {
                // Confirming starts the live stream and then dismisses the dialog; declining only
                // dismisses it and reports a cancel.
                showConfirmDialog(this, getString(R.string.durec_use_mobile_network_with_live_stream), (dialog, which) -> {
                    showSettings();
                    dialog.dismiss();
                }, (dialog, which) -> {
                    dialog.dismiss();
                    RtmpReporter.reportStartCancelClick();
                });
            } else {
                showSettings();
            }
        }
    }

    /**
     * Reuses the emoji dialog layout with its title hidden, the delete icon and the given message,
     * and makes it cancelable.
     */
    private void showConfirmDialog(Context context, String message, DialogInterface.OnClickListener positiveListener, DialogInterface.OnClickListener negativeListener) {
        View contentView = LayoutInflater.from(context).inflate(R.layout.durec_emoji_dialog_layout, null);
        contentView.findViewById(R.id.emoji_title).setVisibility(View.GONE);
        ((ImageView) contentView.findViewById(R.id.emoji_icon)).setImageResource(R.drawable.durec_delete_dialog_icon);
        ((TextView) contentView.findViewById(R.id.emoji_message)).setText(message);
        new CustomDialog.DialogBuilder(context)
                .setView(contentView)
                .setPositiveButton(appstacks.message.R.string.RtlUnderlay_Widget_AppCompat_ActionButton_Overflow, positiveListener)
                .setNegativeButton(appstacks.message.R.string.RtlOverlay_Widget_AppCompat_Search_DropDown, negativeListener)
                .setCancelable(true).show();
    }

    /**
     * Creates the loading bar only once: indeterminate, hidden, and centred in R.id.container by
     * constraining all four sides to the parent. Later calls do nothing.
     */
    private void unregisterQuitReceiver() {
        if (loadingBar == null) {
            ProgressBar progressBar = new ProgressBar(this);
            progressBar.setIndeterminate(true);
            progressBar.setProgressDrawable(getDrawable(R.drawable.durec_create_live_avatar_loading));
            progressBar.setVisibility(View.GONE);
            ConstraintLayout.LayoutParams lp = new ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.WRAP_CONTENT,
                    ConstraintLayout.LayoutParams.WRAP_CONTENT);
            lp.leftToLeft = ConstraintLayout.LayoutParams.PARENT_ID;
            lp.rightToRight = ConstraintLayout.LayoutParams.PARENT_ID;
            lp.topToTop = ConstraintLayout.LayoutParams.PARENT_ID;
            lp.bottomToBottom = ConstraintLayout.LayoutParams.PARENT_ID;
            ViewGroup rootView = findViewById(R.id.container);
            // The layout params are ConstraintLayout ones, so the constraints only apply if
            // R.id.container is a ConstraintLayout.
            rootView.addView(progressBar, lp);
            loadingBar = progressBar;
        }
    }

    @Override
    public void onBackPressed() {
        // Can't exit on the loading page
        LiveData data = createViewModel.getStartEnabled();
        // A start-enabled value of false means a start is in progress. Back then stops the live
        // stream and reports a cancel but keeps the page open. A null or true value leaves the
        // page normally. For example, after PREPARED one back press stops the stream; once STOPPED
        // sets the flag to true, the next press exits.
        if (data.getValue() != null ? !((Boolean) data.getValue()) : false) {
            if (liveController != null) {
                liveController.stopLive();
            }
            RtmpReporter.reportStartCancelClick();
        } else {
            super.onBackPressed();
            // Leaving the page also stops the live controller for this context.
            LiveController.stop(this);
        }
    }

    @Override
    public String getActivityAlias() {
        return "RTMPLiveCreateActivity";
    }

    @Override
    protected String applyStoredLocale() {
        // The same "rtmp" value is returned by the other RTMP screens and passed to
        // sendQuitInclude in ServerManagerActivity.
        return "rtmp";
    }
}
