/*
 * Shows a full-screen image ad configured in WatermarkAdPrefs and holds the user on it for a
 * countdown before it can be closed. open stores the caller's listener in a static field and
 * starts the activity in a new task. onCreate reads the image, click action and duration, and
 * onResume and onPause start and stop a CountDownTimer so that only foreground time counts. When
 * the timer ends, the close control appears and back is allowed; onDestroy then reports whether
 * the countdown finished and whether the image was clicked, and clears the listener.
 */
package com.dorvito.screen.recorder.main.advertisement.view;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.calrevel.R;
import com.dorvito.capturefree.recorder.ImageLoader;
import com.dorvito.capturefree.recorder.base.appops.CountryUtil;
import com.dorvito.capturefree.recorder.base.router.RouteManager;
import com.dorvito.screen.recorder.QuitReceiverActivity;
import com.dorvito.screen.recorder.main.settings.watermark.WatermarkAdPrefs;
import com.dorvito.screen.recorder.main.settings.adreport.WatermarkAdReporter;

public class InnerWatermarkRemoveAdActivity extends QuitReceiverActivity {

    private String placement;
    private long durationSeconds;
    private String clickUrl;
    private String imageUrl;

    /**
     * Milliseconds left on the countdown, reduced only in onPause; resumedAt marks when the
     * current foreground stretch began.
     */
    private long remainingMillis;
    private long resumedAt;

    private View closeView;
    private TextView countdownView;
    private ImageView iconView;
    private CountDownTimer countDownTimer;

    private boolean clicked = false;
    private boolean canClose = false;

    /**
     * Static so that open can hand it over before the instance exists. A second open before the
     * first activity is destroyed replaces it, and the first onDestroy then reports to the new
     * listener and clears it.
     */
    private static AdCloseListener listener;

    public static void open(Context context, AdCloseListener l) {
        listener = l;
        Intent intent = new Intent(context, InnerWatermarkRemoveAdActivity.class);
        // NEW_TASK is needed because callers such as the ad provider pass the application context.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    final Handler handler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.abc_toolbar_collapse_description);

        closeView = findViewById(com.google.firebase.R.id.notification_media_cancel_action);
        countdownView = (TextView) findViewById(com.google.firebase.R.id.notification_template_big_media_narrow);
        iconView = (ImageView) findViewById(com.google.firebase.R.id.notification_template_big_media_narrow_custom);

        placement = WatermarkAdPrefs.getInstance(this).getImageName();
        durationSeconds = WatermarkAdPrefs.getInstance(this).getImageDuration();
        clickUrl = WatermarkAdPrefs.getInstance(this).getImageAction();
        imageUrl = WatermarkAdPrefs.getInstance(this).getImageThumb();

        // With no image URL the view keeps what the layout gives it; otherwise the default icon
        // shows while loading and on error.
        if (!TextUtils.isEmpty(imageUrl)) {
            ImageLoader.with(this)
                    .load(imageUrl)
                    .placeholder(com.dorvito.capturefree.recorder.R.drawable.durec_native_ad_default_icon)
                    .error(com.dorvito.capturefree.recorder.R.drawable.durec_native_ad_default_icon)
                    .into(iconView);
        }

        // Without a click action the image gets no listener, so clicked can never become true.
        if (!TextUtils.isEmpty(clickUrl)) {
            iconView.setOnClickListener(v -> {
                clicked = true;
                WatermarkAdReporter.reportSelfWatermarkAdClick(CountryUtil.getNetworkMcc(getApplicationContext()));
                RouteManager.getInstance().route(InnerWatermarkRemoveAdActivity.this, clickUrl);
            });
        }

        closeView.setOnClickListener(v -> finish());

        // Adds one second to the configured duration. A 5-second duration gives 6000 ms, so a
        // first tick just under 6000 shows 5s, where 5000 ms would show 4s.
        remainingMillis = (durationSeconds + 1) * 1000;
        resumedAt = System.currentTimeMillis();

        // Resets the no-fill counter in the prefs each time the ad activity is created.
        WatermarkAdPrefs.getInstance(this).resetNoFillCount();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Count only the time spent in the foreground
        resumedAt = System.currentTimeMillis();
        // A fresh timer is built from remainingMillis on every resume because a cancelled
        // CountDownTimer cannot be resumed; at 0 it finishes almost at once and enables closing.
        countDownTimer = new CountDownTimer(remainingMillis, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                countdownView.setText((millisUntilFinished / 1000) + "s");
            }

            @Override
            public void onFinish() {
                canClose = true;
                countdownView.setVisibility(View.GONE);
                closeView.setVisibility(View.VISIBLE);
            }
        };
        countDownTimer.start();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Cancelled before the recalculation so no tick or finish fires while the activity is in
        // the background.
        countDownTimer.cancel();

        long now = System.currentTimeMillis();
        // Subtracts this foreground stretch: 6000 ms left and 2500 ms since resume leaves 3500,
        // and the clamp keeps the value from going negative.
        remainingMillis = remainingMillis - (now - resumedAt);
        if (remainingMillis < 0) {
            remainingMillis = 0;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (listener != null)  {
            // Passes canClose first and clicked second, so an activity destroyed before its
            // countdown ends reports false for the first flag.
            listener.onClosed(canClose, clicked);
            listener = null;
        }
    }

    @Override
    public void onBackPressed() {
        // Back presses are ignored until the countdown has finished.
        if (!canClose) return;

        super.onBackPressed();
    }

    @Override
    protected String applyStoredLocale() {
        return "inner_ad";
    }

    @Override
    public String getActivityAlias() {
        return "InnerWatermarkRemoveAdActivity";
    }

    public interface AdCloseListener {
        void onClosed(boolean ad_loaded, boolean ad_appeared);
    }
}
