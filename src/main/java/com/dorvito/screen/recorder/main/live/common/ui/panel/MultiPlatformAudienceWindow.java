/*
 * Shows a passive floating panel of audience counts and status indicators for each platform in a
 * multicast live session. The constructor stores the MulticastState before inflating, because
 * inflation uses it to hide the rows for platforms it does not report as enabled. Each show
 * re-reads the current live stream to mark indicators good or bad, while counts arrive through the
 * setters. adjustPosition waits until the second panel has been laid out and then shifts the
 * window by that panel's measured width.
 */
package com.dorvito.screen.recorder.main.live.common.ui.panel;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dorvito.capturefree.recorder.R;
import com.dorvito.screen.recorder.main.live.common.LiveController;
import com.dorvito.screen.recorder.main.live.platforms.multicast.model.MulticastState;
import com.dorvito.screen.recorder.main.live.platforms.multicast.stream.MultiStreamLive;
import com.dorvito.screen.recorder.ui.FloatingWindow;

public class MultiPlatformAudienceWindow extends FloatingWindow {

    private ViewGroup secondPanel;
    private TextView youtubeCountText;
    private TextView facebookCountText;
    private TextView twitchCountText;
    private ImageView youtubeIndicator;
    private ImageView facebookIndicator;
    private ImageView twitchIndicator;
    private ViewGroup youtubeContainer;
    private ViewGroup facebookContainer;
    private ViewGroup twitchContainer;
    private MulticastState platformInfo;
    /**
     * Marks a pending adjustPosition; the first layout callback that sees it true clears it, so
     * any other listeners registered meanwhile do nothing.
     */
    private boolean adjustOnLayout = false;

    public MultiPlatformAudienceWindow(Context context, MulticastState platformInfo) {
        super(context);
        // Must be set before inflateView, which reads it, runs below.
        this.platformInfo = platformInfo;
        setWidth(WindowManager.LayoutParams.WRAP_CONTENT);
        setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
        setContent(inflateView());
        // Not focusable and not touchable, so touches pass through to whatever lies below.
        params.flags |= WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
            | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
            | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;

    }

    private View inflateView() {
        RelativeLayout rootView = (RelativeLayout) LayoutInflater.from(context).inflate(R.layout
            .durec_live_multi_platform_audience_floating_window, null);
        secondPanel = rootView.findViewById(R.id.live_state_second_panel);
        youtubeCountText = rootView.findViewById(R.id.live_ytb_audience_counts_tv);
        facebookCountText = rootView.findViewById(R.id.live_fb_audience_counts_tv);
        twitchCountText = rootView.findViewById(R.id.live_twitch_audience_counts_tv);
        youtubeIndicator = rootView.findViewById(R.id.live_ytb_status_indicator_icon);
        facebookIndicator = rootView.findViewById(R.id.live_fb_status_indicator_icon);
        twitchIndicator = rootView.findViewById(R.id.live_twitch_status_indicator_icon);
        youtubeContainer = rootView.findViewById(R.id.live_ytb_status_container);
        facebookContainer = rootView.findViewById(R.id.live_fb_status_container);
        twitchContainer = rootView.findViewById(R.id.live_twitch_status_container);
        MulticastState platformInfo = this.platformInfo;
        // A null platformInfo hides all three rows; GONE also removes a row from layout so the
        // remaining rows close up.
        youtubeContainer.setVisibility(platformInfo != null && platformInfo.isEnabled(1) ? View.VISIBLE : View.GONE);
        facebookContainer.setVisibility(platformInfo != null && platformInfo.isEnabled(2) ? View.VISIBLE : View.GONE);
        twitchContainer.setVisibility(platformInfo != null && platformInfo.isEnabled(4) ? View.VISIBLE : View.GONE);
        return rootView;
    }

    private void refreshStatus() {
        // The current stream is cast to MultiStreamLive; a null stream marks all three indicators
        // bad.
        MultiStreamLive multiStream = (MultiStreamLive) LiveController.getLiveStream();
        setYoutubeStatus(multiStream != null && !multiStream.isYoutubeEnded());
        setFacebookStatus(multiStream != null && !multiStream.isFacebookEnded());
        setTwitchStatus(multiStream != null && !multiStream.isTwitchEnded());
    }

    public void setYoutubeCount(int count) {
        // Negative counts are ignored and leave the previous text, as in the other two count
        // setters.
        if (count < 0) {
            return;
        }
        youtubeCountText.setText(String.valueOf(count));
    }

    public void setFacebookCount(int count) {
        if (count < 0) {
            return;
        }
        facebookCountText.setText(String.valueOf(count));
    }

    public void setTwitchCount(int count) {
        if (count < 0) {
            return;
        }
        twitchCountText.setText(String.valueOf(count));
    }

    public void setYoutubeStatus(boolean isGood) {
        if (isGood) {
            // The indicator state is shown through the background drawable, not the image source.
            youtubeIndicator.setBackgroundResource(R.drawable.durec_multi_live_status_indicator_good);
        } else {
            youtubeIndicator.setBackgroundResource(R.drawable.durec_multi_live_status_indicator_bad);
        }
    }

    public void setFacebookStatus(boolean isGood) {
        if (isGood) {
            facebookIndicator.setBackgroundResource(R.drawable.durec_multi_live_status_indicator_good);
        } else {
            facebookIndicator.setBackgroundResource(R.drawable.durec_multi_live_status_indicator_bad);
        }
    }

    public void setTwitchStatus(boolean isGood) {
        if (isGood) {
            twitchIndicator.setBackgroundResource(R.drawable.durec_multi_live_status_indicator_good);
        } else {
            twitchIndicator.setBackgroundResource(R.drawable.durec_multi_live_status_indicator_bad);
        }
    }

    @Override
    public void show() {
        super.show();
        // Indicators are refreshed after showing, so each appearance reflects whether each
        // platform's stream has ended.
        refreshStatus();
    }

    @Override
    public void dismiss() {
        super.dismiss();
    }

    public void adjustPosition(final int cornerX, final int cornerY, final int marginLeft, final int marginTop) {
        // Without the second panel there is no width to position by, so nothing is scheduled.
        if (secondPanel == null) {
            return;
        }
        adjustOnLayout = true;
        // Element UI layout may not be finished at the moment. So we need to put location adjustment
        // after the layout is done, which ensures the panel's width and height are available.
        final ViewTreeObserver observer = secondPanel.getViewTreeObserver();
        observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Fetches the observer again because the one captured earlier may no longer be
                // alive; the listener removes itself after its first callback.
                ViewTreeObserver current = secondPanel.getViewTreeObserver();
                if (current.isAlive()) {
                    current.removeOnGlobalLayoutListener(this);
                }
                if (secondPanel != null && adjustOnLayout) {
                    adjustOnLayout = false;
                    int panelWidth = secondPanel.getMeasuredWidth();
                    setMargin(-panelWidth);
                    // E.g. panelWidth 300, cornerX 50, marginLeft 400, cornerY 20 and marginTop
                    // 100 give a position of (150, 120) and a margin of -300.
                    setPosition(marginLeft - (panelWidth - cornerX), marginTop + cornerY);
                    refresh();
                }
            }
        });
    }

    @Override
    protected String getTag() {
        return "LivePanelFloatingWindow";
    }
}
