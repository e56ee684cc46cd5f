/*
 * Reads a video id from the launching intent and loads the broadcast and channel details on a
 * worker thread. It then hands a complete LiveVideoInfo to LiveDetailActivity and finishes itself.
 * The worker reports back through a Handler on the activity's looper. Message 0 swaps the loading
 * view for the retry layout, and message 1 launches the detail screen. A refresh tap restarts the
 * load on a new thread. onDestroy clears the handler so results that arrive late are dropped.
 */
package com.dorvito.screen.recorder.main.videos.live.detail;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;

import com.dorvito.capturefree.recorder.R;
import com.dorvito.capturefree.recorder.base.activity.BaseActivity;
import com.dorvito.screen.recorder.main.live.platforms.youtube.YouTubeStreamStore;
import com.dorvito.screen.recorder.main.live.platforms.youtube.analytics.YoutubeReport;
import com.dorvito.screen.recorder.main.videos.live.channel.DonateInfoLoader;
import com.dorvito.screen.recorder.main.videos.live.model.ChannelInfo;
import com.dorvito.screen.recorder.main.videos.live.model.LiveBroadcastInfo;
import com.dorvito.screen.recorder.main.videos.live.model.LiveVideoInfo;
import com.dorvito.screen.recorder.utils.Logger;

public class LiveDetailActivity2 extends BaseActivity {

    private Handler handler;

    private View loadingView;
    private View retryLayout;
    private View refreshButton;

    private String videoId;
    private boolean isLiving = true;
    private String liveChatId;
    private int userIdentity;

    private LiveVideoInfo liveVideoInfo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.log("ldv2","onCreate");
        // The intent is parsed before any layout is inflated, so a missing video id finishes the
        // activity without showing UI.
        try {
            showSettings();
        } catch (IntentParseException e) {
            Logger.log("ldv2","parse error" + e.getMessage());
            finish();
            return;
        }
        setContentView(R.layout.durec_live_goal_default_style_layout);
        // Binds the views that resetView touches, so it must run before resetView is first called
        // below.
        applyStoredLocale();

        // what 0: loading failed, what 1: live info is ready
        handler = new Handler(Looper.myLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // The field is set to null in onDestroy, so messages handled after teardown are
                // ignored.
                if (handler == null) {
                    return;
                }
                if (msg.what == 0) {
                    Logger.log("ldv2","error");
                    loadingView.setVisibility(View.GONE);
                    retryLayout.setVisibility(View.VISIBLE);
                } else if (msg.what == 1) {
                    Logger.log("ldv2","success");
                    Bundle bundle = new Bundle();
                    // The liveVideoInfo field is written by the worker before it sends message 1,
                    // so it is filled in by the time this branch runs.
                    bundle.putParcelable("liveInfo", liveVideoInfo);
                    LiveDetailActivity.start(LiveDetailActivity2.this, bundle);
                    finish();
                }
            }
        };

        // Starts the first load. Later loads come only from the refresh button.
        resetView();
    }

    private void applyStoredLocale() {

        loadingView = findViewById(R.id.live_loading);
        retryLayout = findViewById(R.id.live_retry_layout);
        refreshButton = findViewById(R.id.refresh);
        refreshButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each retry starts a fresh LiveInfoTask thread and shows the loading view again.
                resetView();
            }
        });
    }

    private void resetView() {
        loadingView.setVisibility(View.VISIBLE);
        retryLayout.setVisibility(View.GONE);
        new Thread(new LiveInfoTask()).start();
    }

    /**
     * Called from the worker thread. The null check stops posting once onDestroy has cleared the
     * handler.
     */
    private void sendMessage(int result) {
        if (handler != null) {
            handler.sendEmptyMessage(result);
        }
    }

    private void showSettings() throws IntentParseException {
        Intent intent = getIntent();
        videoId = intent.getStringExtra("videoId");
        if (TextUtils.isEmpty(videoId)) {
            throw new IntentParseException("video Id is empty");
        }
        // If the extras are absent, isLiving falls back to true and userIdentity to 200.
        // liveChatId stays null.
        isLiving = intent.getBooleanExtra("isLiving", true);
        liveChatId = intent.getStringExtra("liveChatId");
        userIdentity = intent.getIntExtra("userIdentity", 200);
    }

    private static class IntentParseException extends Exception {
        IntentParseException(String msg) {
            super(msg);
        }
    }

    /**
     * Runs on a plain background thread because both store lookups and the donate-info load are
     * synchronous. Any null result sends message 0 and ends the task. The object is built in a
     * local variable and published to the activity only once every step has succeeded.
     */
    private class LiveInfoTask implements Runnable {

        @Override
        public void run() {
            Logger.log("ldv2","LiveVideoInfoGenerateTask start");
            LiveVideoInfo liveVideoInfo = new LiveVideoInfo();
            liveVideoInfo.type = 1;
            liveVideoInfo.platform = 0;
            liveVideoInfo.videoId = videoId;
            liveVideoInfo.isLiving = isLiving;
            liveVideoInfo.extra = liveChatId;
            
            YoutubeReport.reportListQuery("videos", "requestVideoOnShortcut");
            // A null result is treated as a load failure and shows the retry layout.
            LiveBroadcastInfo youtubeVideoInfo = YouTubeStreamStore.getBroadcastInfo(videoId);

            if (youtubeVideoInfo == null) {
                LiveDetailActivity2.this.sendMessage(0);
                return;
            }
            Logger.log("ldv2","get youtubeVideoInfo success");

            liveVideoInfo.videoTitle = youtubeVideoInfo.videoTitle;
            liveVideoInfo.videoThumbnails = youtubeVideoInfo.videoThumbnails;
            String channelId = youtubeVideoInfo.channelId;
            // The channel id is needed for the second lookup, so a broadcast without one fails the
            // whole load.
            if (channelId == null) {
                LiveDetailActivity2.this.sendMessage(0);
                return;
            }

            YoutubeReport.reportListQuery("channels", "requestChannelInfoOnShortcut");
            YouTubeStreamStore.StreamConfig channelInfo = YouTubeStreamStore.getStreamConfig(channelId);
            if (channelInfo == null) {
                LiveDetailActivity2.this.sendMessage(0);
                return;
            }
            Logger.log("ldv2","get channelInfo success");

            // The ChannelInfo fields take their values from StreamConfig fields with different
            // names, exactly as assigned below. Check both types before changing this mapping.
            ChannelInfo channel = new ChannelInfo();
            channel.id = channelInfo.address;
            channel.name = channelInfo.streamName;
            channel.avatarUrl = channelInfo.key;
            channel.desc = channelInfo.title;
            channel.subscribeHide = channelInfo.isPublic;
            channel.subscribeCount = channelInfo.startedAt;
            channel.userIdentity = LiveDetailActivity2.this.userIdentity;
            // This is a synchronous load on this worker thread, and it finishes before the result
            // is published.
            channel.donateInfo = DonateInfoLoader.loadDonateInfoSync(channelId);

            liveVideoInfo.channel = channel;
            // Assigned before message 1 is sent, so the handler's success branch reads this
            // finished object.
            LiveDetailActivity2.this.liveVideoInfo = liveVideoInfo;

            LiveDetailActivity2.this.sendMessage(1);
        }
    }

    @Override
    protected void onDestroy() {
        // The field is cleared before pending messages are removed, so sendMessage and
        // handleMessage both stop acting once this runs.
        Handler h = handler;
        handler = null;
        if (h != null) {
            h.removeCallbacksAndMessages(null);
        }
        super.onDestroy();
    }

    @Override
    public String getActivityAlias() {
        return "live-route";
    }

}
