/*
 * Provides a clickable frame that inflates the feed's start-live button layout into itself and
 * keeps a reference to its icon. A tap anywhere on the frame logs a feed-window click and then
 * asks the shared helper to start a live session with its checks, tagged "feed".
 */
package com.dorvito.screen.recorder.main.videos.live.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.dorvito.capturefree.recorder.R;
import com.dorvito.screen.recorder.main.live.common.ui.select.LiveStartHelper;
import com.dorvito.screen.recorder.main.videos.live.report.LiveReport;

public class LiveFeedStartView extends FrameLayout {

    private ImageView icon;

    public LiveFeedStartView(Context context) {
        super(context);
        setupView(context);
    }

    public LiveFeedStartView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setupView(context);
    }

    public LiveFeedStartView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setupView(context);
    }

    /**
     * All three constructors end here, so every way of creating the view gets the same layout and
     * click handler.
     */
    private void setupView(Context context) {
        inflate(context, R.layout.durec_live_feed_start_btn , this);
        icon = (ImageView)findViewById(R.id.durec_live_feed_start_icon);

        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                LiveReport.reportFeedWindowClick();
                LiveStartHelper.startLiveWithChecks(context, "feed");
            }
        });
    }
}
