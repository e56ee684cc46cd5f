/*
 * Home-page record button: a card that starts or stops screen recording through a RecordController
 * and restyles itself from the state codes the controller reports. initView inflates the layout
 * and caches the card, the two button faces and the time label. It then installs the click toggle
 * and attaches the controller, which at once reports the current state and time, so the view
 * matches a recording already running. State arrives on controller callbacks and is stored in
 * recordState on the UI thread, where the click handler reads it. release detaches the controller
 * so the recorder stops calling back into this view.
 */
package com.dorvito.screen.recorder.main.recorder.homepage;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.CardView;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.dorvito.capturefree.recorder.R;
import com.dorvito.screen.recorder.main.misc.AppConfig;
import com.dorvito.screen.recorder.main.report.ReportEvents;
import com.dorvito.screen.recorder.main.guide.GuideBubbleWindow;
import com.dorvito.screen.recorder.report.Analytics;
import com.dorvito.screen.recorder.ui.ToastUtils;
import com.dorvito.screen.recorder.utils.TimeUtil;
import com.dorvito.screen.recorder.utils.ThreadUtils;

public class HomePageRecView extends FrameLayout {

    private CardView cardView;
    private TextView timeText;
    private View normalButton;
    private View recordingButton;

    private RecordController recordController;
    /**
     * Last code from RecordController: 0 idle, 1 starting, 3 counting down, 2 recording. A pause
     * is also reported as 2. It starts at 0 until attach reports.
     */
    private int recordState; // state in record manager

    public HomePageRecView(Context context) {
        super(context);
        initView(context);
    }

    public HomePageRecView(Context context, AttributeSet router) {
        super(context, router);
        initView(context);
    }

    public HomePageRecView(Context context, AttributeSet router, int defStyleAttr) {
        super(context, router, defStyleAttr);
        initView(context);
    }

    private void initView(Context context) {
        inflate(context, R.layout.durec_homepage_recbtn, this);

        cardView = (CardView) findViewById(R.id.durec_home_recorder_cardview);
        normalButton = findViewById(R.id.durec_home_recorder_button_normal);
        recordingButton = findViewById(R.id.durec_home_recorder_button_recording);
        timeText = (TextView) findViewById(R.id.durec_home_recorder_time);

        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // While AppConfig.liveActive is set, a click only shows a toast and neither starts
                // nor stops recording.
                if(AppConfig.liveActive) {
                    ToastUtils.showLong(appstacks.message.R.string.Base_Widget_AppCompat_SearchView_ActionBar);
                    return;
                }
                // toggle: 0 is idle, 2 is recording
                if(recordState == 0) {
                    recordController.start();
                    Analytics.logKeyValue("record_details",
                            "record_start", "homepage");

                    ReportEvents.clickRecordStart("home_page");
                } else if (recordState == 2) {
                    recordController.stop();
                    Analytics.logKeyValue("record_details",
                            "record_stop", "homepage");

                    ReportEvents.clickRecordStop("home_page");
                }
            }
        });

        recordController = new RecordController();
        recordController.attach(new RecordController.StateListener() {
            @Override
            public void onStateChanged(final int state) {
                ThreadUtils.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Stored inside the UI-thread runnable, together with the styling, so the
                        // click handler sees the state the button currently shows.
                        recordState = state;
                        if (state == 0) {
                            HomePageRecView.this.setClickable(true);
                            // Going back to idle writes the formatted zero duration, so the last
                            // recorded time is not left on screen.
                            timeText.setText(TimeUtil.formatDuration(0L));
                            cardView.setCardBackgroundColor(Color.parseColor("#6254E7"));
                            normalButton.setVisibility(View.VISIBLE);
                            recordingButton.setVisibility(View.GONE);
                        } else if (1 == state || 3 == state ) {
                            // Codes 1 and 3 only block taps and keep the previous styling. A click
                            // in those states would match neither branch of the toggle anyway.
                            HomePageRecView.this.setClickable(false);
                        } else if (2 == state) {
                            HomePageRecView.this.setClickable(true);
                            cardView.setCardBackgroundColor(Color.parseColor("#8379f2"));
                            normalButton.setVisibility(View.GONE);
                            recordingButton.setVisibility(View.VISIBLE);
                        }
                    }
                });
            }

            @Override
            public void onTimeChanged(String time) {
                // The text comes already formatted. It is set on the calling thread rather than
                // posted like the state change.
                timeText.setText(time);
            }
        });
    }

    /**
     * Shows a single guide bubble anchored to this view, with its text and maximum width taken
     * from resources.
     */
    public void showGuide() {
        Context ctx = getContext();

        GuideBubbleWindow bubbleWindow = new GuideBubbleWindow(ctx);
        bubbleWindow.addItem(new GuideBubbleWindow.GuideItem.GuideItemBuilder()
                .text(getResources().getString(R.string.durec_guide_record_floating_window))
                .gravity(48)
                .maxWidth(getResources().getDimensionPixelOffset(R.dimen.durec_guide_view_max_width))
                .anchor(this)
                .build());
        bubbleWindow.show();
    }

    /**
     * Only unhooks the controller from the recorder. A running recording is not stopped.
     */
    public void release() {
        if(recordController != null) {
            recordController.detach();
        }
    }

}
