/*
 * Full-screen splash ad, shown before the home screen, that displays either an image or a muted
 * video from a local file. start() stores the ad info and file path in static fields and then
 * launches the activity; onCreate goes straight home if no ad info is set. The skip button, a tap
 * on the ad, video completion and the auto-skip timer each open the home tab and finish; the back
 * key is ignored. Image ads auto-skip after the configured seconds, with the timer posted in
 * onResume and removed in onPause.
 */
package com.dorvito.capturefree.recorder.module.splash;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import com.dorvito.capturefree.recorder.ImageLoader;
import com.dorvito.capturefree.recorder.R;
import com.dorvito.capturefree.recorder.base.activity.BaseActivity;
import com.dorvito.capturefree.recorder.base.router.RouteManager;
import com.dorvito.screen.recorder.main.HomeActivity;
import com.dorvito.screen.recorder.main.install.InstallReporter;
import com.dorvito.screen.recorder.main.player.DuVideoView;
import com.dorvito.screen.recorder.utils.ThreadUtils;

public class SplashAdActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Static so the values set in start() are still there when onCreate runs; each start() call
     * overwrites them.
     */
    private static SplashAdInfo adInfo;
    private static String imagePath;

    private View adRegion;
    private View skipButton;
    private ImageView adImage;
    private DuVideoView videoView;

    /**
     * Set only by pauseVideo, so resumeVideo restarts playback only after this activity paused it.
     */
    private boolean paused;

    /**
     * One shared instance, so cancelAutoSkip can remove whichever timer is pending, whether the
     * image timer or the fallback timer.
     */
    private Runnable autoSkipRunnable = new Runnable() {
        @Override
        public void run() {
            openHome();
            SplashAdReport.reportShowComplete(adInfo.getName(), adInfo.getType());
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (adInfo == null) {
            openHome();
            return;
        }
        setContentView(R.layout.durec_splash_ad_activity);
        initViews();
    }

    private void initViews() {
        adRegion = findViewById(R.id.splash_ad_region);
        skipButton = findViewById(R.id.splash_ad_skip);
        skipButton.setOnClickListener(this);

        // For a type other than image or video, no media view is made visible and no skip or
        // auto-skip timer is posted.
        if (TextUtils.equals(adInfo.getType(), "image")) {
            adImage = findViewById(R.id.splash_ad_image);
            adImage.setVisibility(View.VISIBLE);
            showImageAd();
        } else if (TextUtils.equals(adInfo.getType(), "video")) {
            videoView = findViewById(R.id.splash_ad_video_view);
            showVideoAd();
            // Making the view visible and starting playback are posted to the view's queue, so
            // they run after this setup has returned.
            videoView.post(() -> {
                if (videoView != null) {
                    videoView.setVisibility(View.VISIBLE);
                    videoView.start();
                }
            });
        }
        adRegion.setOnClickListener(this);
    }

    private void showImageAd() {
        ImageLoader.with(this).load(imagePath).into(adImage);
        showSkipButtonDelayed();
    }

    private void showVideoAd() {
        videoView.setVolume(0f);
        videoView.setVideoPath(imagePath);
        // The first info event shows the skip button after a delay; returning false leaves the
        // event to default handling.
        videoView.setOnInfoListener((mp, what, extra) -> {
            showSkipButtonDelayed();
            return false;
        });
        // On a playback error, the skip button is scheduled and the screen switches to the bundled
        // fallback image.
        videoView.setOnErrorListener((mp, what, extra) -> {
            showSkipButtonDelayed();
            fallbackToImage();
            return true;
        });
        videoView.setOnCompletionListener(mp -> {
            openHome();
            SplashAdReport.reportShowComplete(adInfo.getName(), adInfo.getType());
        });
    }

    private void fallbackToImage() {
        if (adImage == null) {
            adImage = findViewById(R.id.splash_ad_image);
        }
        // Removing the ad-region listener stops taps on the fallback image from routing to the ad
        // action.
        adRegion.setOnClickListener(null);
        adImage.setVisibility(View.VISIBLE);
        videoView.setVisibility(View.GONE);
        adImage.setBackgroundResource(R.drawable.durec_splash_ad_bg);
        ImageLoader.with(this).load(R.drawable.durec_splash_ad_local).into(adImage);

        // The fallback image always auto-skips after 3 seconds, whatever image display time is
        // configured.
        ThreadUtils.postDelayed(autoSkipRunnable, 3000);
    }

    private void showSkipButtonDelayed() {
        // Each call posts its own 1-second delayed task that makes the skip button visible.
        ThreadUtils.postDelayed(() -> skipButton.setVisibility(View.VISIBLE), 1000);
    }

    @Override
    public void onClick(View v) {
        // Both branches open home before reporting, so the activity is already finishing when the
        // event is sent.
        if (v == skipButton) {
            openHome();
            SplashAdReport.reportSkipClick(adInfo.getName(), adInfo.getType());
        } else if (v == adRegion) {
            openHome();
            RouteManager.getInstance().route(this, adInfo.getAction());
            SplashAdReport.reportClick(adInfo.getName(), adInfo.getType());
            // An install is recorded only when the ad has a non-empty install app id.
            if (!TextUtils.isEmpty(adInfo.getInstallAppId())) {
                InstallReporter.recordInstall(this, "splash_ad",
                        adInfo.getInstallAppId());
            }
        }
    }

    private void openHome() {
        HomeActivity.startWithTab(this, "localVideos");
        finish();
    }

    @Override
    public void onBackPressed() {
        // Disable back operation.
    }

    @Override
    protected void onResume() {
        super.onResume();
        resumeVideo();
        scheduleAutoSkip();
    }

    /**
     * Only image ads use this timer. Example: an imageDisplayTime of 3 posts the runnable 3000 ms
     * ahead; because onPause removes it and onResume posts it again, the countdown restarts after
     * each pause.
     */
    private void scheduleAutoSkip() {
        if (!TextUtils.equals(adInfo.getType(), "image")) {
            return;
        }
        int imageDisplayTime = SplashPreferences.getInstance(this).getImageDisplayTime();
        ThreadUtils.postDelayed(autoSkipRunnable,
                imageDisplayTime * 1000);
    }

    private void cancelAutoSkip() {
        ThreadUtils.removeCallbacks(autoSkipRunnable);
    }

    private void resumeVideo() {
        if (paused && videoView != null) {
            paused = false;
            videoView.start();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        pauseVideo();
        cancelAutoSkip();
    }

    private void pauseVideo() {
        if (!paused && videoView != null) {
            paused = true;
            videoView.pause();
        }
    }

    /**
     * Pauses and releases the video player on every exit path before the activity finishes.
     */
    @Override
    public void finish() {
        if (videoView != null) {
            videoView.pause();
            videoView.release();
        }
        super.finish();
    }

    /**
     * The statics are assigned before the launch so that onCreate can read them.
     * FLAG_ACTIVITY_NEW_TASK is set because the caller passes a plain Context. If sending the
     * pending intent throws CanceledException, the activity is not launched and nothing else
     * happens.
     */
    public static void start(Context context, SplashAdInfo adInfo, String imagePath) {
        SplashAdActivity.adInfo = adInfo;
        SplashAdActivity.imagePath = imagePath;

        Intent intent = new Intent(context, SplashAdActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        try {
            PendingIntent pendingIntent = PendingIntent.getActivity(context, 2, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT);
            pendingIntent.send();
        } catch (PendingIntent.CanceledException e) {
            // Do nothing if pending intent cancelled.
        }
    }

    @Override
    public String getActivityAlias() {
        return "SplashAdActivity";
    }
}
