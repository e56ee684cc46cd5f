/*
 * Floating panel for a multi-platform live stream that shows a running comment total next to one
 * toggle icon per platform and slides between an open and a collapsed position at a screen edge.
 * The overridden hooks split the setup: setupConfig keeps the MulticastState, createContent reads
 * dimensions, createRootView inflates and wires the views, bindViews applies the platform flags,
 * and updatePanelPosition places the panel from the shared landscape and selected flags.
 * Per-platform counts arrive through the count setters, and the shown total covers enabled
 * platforms only. Icon clicks toggle platforms while keeping at least one enabled, and each
 * accepted change goes to the listener.
 */
package com.dorvito.screen.recorder.main.live.common.ui.floating;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dorvito.capturefree.recorder.R;
import com.dorvito.screen.recorder.main.live.common.pausebitmap.StreamInfo;
import com.dorvito.screen.recorder.main.live.platforms.multicast.model.MulticastState;
import com.dorvito.screen.recorder.main.live.platforms.multicast.report.MulticastReport;
import com.dorvito.screen.recorder.main.live.platforms.multicast.ui.EnableImageView;
import com.dorvito.screen.recorder.ui.ToastUtils;
import com.dorvito.screen.recorder.utils.DeviceRomUtils;

public class MultiPlatformHistoricalPanel extends LivePanelFloatingWindow {

    /**
     * Null when the config passed in is not a MulticastState; bindViews then treats every platform
     * as disabled.
     */
    private MulticastState platformState;

    public interface OnPlatformToggleListener {
        void onPlatformToggled(int platform, boolean enabled);
    }

    private TextView commentCountView;
    private ImageView leftArrow, rightArrow;
    private ViewGroup iconAndCountContainer, chatIconContainer;
    private EnableImageView youtubeIcon, facebookIcon, twitchIcon;

    /**
     * Current on/off state per platform, read by the toggle rules and by the total in
     * startAutoHide.
     */
    private boolean youtubeEnabled;
    private boolean facebookEnabled;
    private boolean twitchEnabled;

    private int arrowWidth;
    private int arrowMargin;

    public MultiPlatformHistoricalPanel(Context context, MulticastState platformState) {
        super(context, platformState);
    }

    @Override
    protected void setupConfig(StreamInfo streamInfo) {
        if (streamInfo instanceof MulticastState) {
            this.platformState = (MulticastState) streamInfo;
        }
    }

    @Override
    protected void initSize() {
        setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        setHeight(context.getResources().getDimensionPixelOffset(R.dimen.durec_live_historical_comment_panel_height));
    }

    @Override
    protected void createContent() {
        arrowWidth = context.getResources().getDimensionPixelOffset(R.dimen.durec_live_historical_panel_arrow_width);
        arrowMargin = context.getResources().getDimensionPixelOffset(R.dimen.durec_live_historical_panel_arrow_margin);
        landscapeOpenX = context.getResources().getDimensionPixelOffset(R.dimen.durec_live_comment_window_x) - arrowMargin;
        outerPadding = context.getResources().getDimensionPixelOffset(R.dimen.durec_live_comment_window_y);
        innerPadding = DeviceRomUtils.getStatusBarHeight(context);
    }

    @Override
    protected void updatePanelPosition() {
        if(landscape) {
            // Collapsed, the panel is moved left by its full width and back by edgeOffset, so only
            // the arrow and its margin stay on screen: width 400, arrow 20 and margin 10 give x =
            // -370. The y value keeps the panel outerPadding above the bottom of the screen.
            edgeOffset = arrowWidth + arrowMargin;
            setX(selected ? landscapeOpenX : -getPanelWidth() + edgeOffset);
            setY(DeviceRomUtils.getScreenHeight(context) - getHeight() - outerPadding);
        } else {
            edgeOffset = arrowWidth + arrowMargin;
            // The open x leaves room on the right for the comment box plus arrow, margin and outer
            // padding: screen 1080, box 600, arrow 20, margin 10 and padding 30 give 420. The
            // collapsed x is 1080 - 30 = 1050, so only 30 px start inside the screen.
            portraitOpenX = DeviceRomUtils.getScreenWidth(context) - context.getResources().getDimensionPixelOffset(R.dimen.durec_live_comment_box_width) - arrowWidth - arrowMargin - outerPadding;
            setX(selected ? portraitOpenX : DeviceRomUtils.getScreenWidth(context) - edgeOffset);
            setY(innerPadding);
        }
    }

    @Override
    protected ViewGroup createRootView() {
        LinearLayout rootView = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.durec_multi_live_historical_comment_panel, null);
        commentCountView = (TextView) rootView.findViewById(R.id.live_comment_counts);
        chatIconContainer = (ViewGroup) rootView.findViewById(R.id.chat_enable_icon_container);
        youtubeIcon = (EnableImageView) rootView.findViewById(R.id.ytb_chat_enable_icon);
        facebookIcon = (EnableImageView) rootView.findViewById(R.id.fb_chat_enable_icon);
        twitchIcon = (EnableImageView) rootView.findViewById(R.id.twitch_chat_enable_icon);
        rightArrow = (ImageView) rootView.findViewById(R.id.panel_right_arrow);
        leftArrow = (ImageView) rootView.findViewById(R.id.panel_left_arrow);
        iconAndCountContainer = (ViewGroup) rootView.findViewById(R.id.enable_icon_and_comment_count_container);
        rootView.setOnClickListener(this);
        youtubeIcon.setOnClickListener(this);
        facebookIcon.setOnClickListener(this);
        twitchIcon.setOnClickListener(this);
        // Sets the count text to 0; this has to follow the lookup of commentCountView, which
        // setPanelX writes to.
        setPanelX(0);
        return rootView;
    }

    @Override
    protected void bindViews() {
        addLayoutListener();
        updateArrowVisibility(!selected);
        // MulticastState keys the platforms as 1, 2 and 4. Enabled icons are colored; disabled
        // ones are removed with GONE. Because a GONE icon cannot be clicked, only platforms
        // enabled at bind time can be toggled later.
        youtubeEnabled = platformState != null && platformState.isEnabled(1);
        facebookEnabled = platformState != null && platformState.isEnabled(2);
        twitchEnabled = platformState != null && platformState.isEnabled(4);
        if(youtubeEnabled) {
            youtubeIcon.applyColor(true);
        } else {
            youtubeIcon.setVisibility(View.GONE);
        }
        if(facebookEnabled) {
            facebookIcon.applyColor(true);
        } else {
            facebookIcon.setVisibility(View.GONE);
        }
        if (twitchEnabled) {
            twitchIcon.applyColor(true);
        } else {
            twitchIcon.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onVisibilityChanged(boolean visible) {
        addLayoutListener();
        updateArrowVisibility(!selected);
    }

    @Override
    protected void onSlideChanged(boolean selected) {
        // Passes the slide flag itself as commentExpanded.
        updateArrowVisibility(selected);
    }

    @Override
    protected void onSelected(boolean selected) {
        MulticastReport.reportCommentExpandClick(selected);
    }

    @Override
    public void setPanelX(int x) {
        commentCountView.setText(context.getString(appstacks.message.R.string.RtlOverlay_Widget_AppCompat_PopupMenuItem, String.valueOf(x)));
    }

    @Override
    protected boolean shouldDelayLayout() {
        return true;
    }

    @Override
    public int getLayoutId() {
        // Sums all three stored counts, enabled or not: counts 5, 7 and 3 with Facebook disabled
        // give 15 here but 8 from startAutoHide.
        return facebookCount + youtubeCount + twitchCount;
    }

    private void addLayoutListener() {
        final int chatIconRightMargin = context.getResources().getDimensionPixelOffset(R.dimen.durec_multi_live_chat_icon_margin);
        // Landscape places the count first with the icon row to its right; portrait places the
        // count to the right of the icons. Each branch removes the opposite RIGHT_OF rule, so the
        // two views never refer to each other in a cycle.
        if(landscape) {
            commentCountView.setPadding(chatIconRightMargin, 0, chatIconRightMargin, 0);
            ((RelativeLayout.LayoutParams) commentCountView.getLayoutParams()).removeRule(RelativeLayout.RIGHT_OF);
            ((RelativeLayout.LayoutParams) chatIconContainer.getLayoutParams()).addRule(RelativeLayout.RIGHT_OF, commentCountView.getId());
        } else {
            commentCountView.setPadding(chatIconRightMargin, 0, chatIconRightMargin, 0);
            ((RelativeLayout.LayoutParams) commentCountView.getLayoutParams()).addRule(RelativeLayout.RIGHT_OF, chatIconContainer.getId());
            ((RelativeLayout.LayoutParams) chatIconContainer.getLayoutParams()).removeRule(RelativeLayout.RIGHT_OF);
        }
    }

    @Override
    protected void onPanelShown() {
        setMargin(-getPanelWidth());
        updatePanelPosition();
        relayoutOrDefer();
    }

    private void updateArrowVisibility(boolean commentExpanded) {
        // In landscape, the expanded state shows the right arrow and hides the icons, count and
        // left arrow; portrait swaps which arrow shows. INVISIBLE keeps each view's space, so the
        // panel width does not change between states.
        if (landscape) {
            rightArrow.setVisibility(commentExpanded ? View.VISIBLE : View.INVISIBLE);
            iconAndCountContainer.setVisibility(commentExpanded ? View.INVISIBLE : View.VISIBLE);
            leftArrow.setVisibility(commentExpanded ? View.INVISIBLE : View.VISIBLE);
        } else {
            rightArrow.setVisibility(commentExpanded ? View.INVISIBLE : View.VISIBLE);
            iconAndCountContainer.setVisibility(commentExpanded ? View.INVISIBLE : View.VISIBLE);
            leftArrow.setVisibility(commentExpanded ? View.VISIBLE : View.INVISIBLE);
        }
    }

    public void animateSwitch(boolean enable) {
        // Toggles YouTube. Enabling is always accepted, but disabling is accepted only while
        // Facebook or Twitch stays enabled; otherwise a toast appears and nothing changes. With
        // only YouTube on, animateSwitch(false) is refused.
        if (enable || (facebookEnabled || twitchEnabled)) {
            youtubeEnabled = enable;
            youtubeIcon.applyColor(enable);
            if(listener != null) {
                listener.onPlatformToggled(1, enable);
            }
        } else {
            ToastUtils.show(R.string.durec_select_one_platfrom_at_least);
        }
    }

    public void setFacebookEnabled(boolean enable) {
        if (enable || (youtubeEnabled || twitchEnabled)) {
            facebookEnabled = enable;
            facebookIcon.applyColor(enable);
            if(listener != null) {
                listener.onPlatformToggled(2, enable);
            }
        } else {
            ToastUtils.show(R.string.durec_select_one_platfrom_at_least);
        }
    }

    public void setTwitchEnabled(boolean enable) {
        if (enable || (youtubeEnabled || facebookEnabled)) {
            twitchEnabled = enable;
            twitchIcon.applyColor(enable);
            if(listener != null) {
                listener.onPlatformToggled(3, enable);
            }
        } else {
            ToastUtils.show(R.string.durec_select_one_platfrom_at_least);
        }
    }

    /**
     * The latest count per platform is kept even while that platform is disabled, so enabling it
     * again adds its count back into the total.
     */
    private int youtubeCount, facebookCount, twitchCount;

    public void setYoutubeCount(int count) {
        // Repeated values are ignored, and the text is refreshed only when this platform is
        // enabled, because a disabled platform's count does not affect the total.
        if (youtubeCount != count) {
            youtubeCount = count;
            if (youtubeEnabled) {
                setPanelX(startAutoHide());
            }
        }
    }

    public void setFacebookCount(int count) {
        if (facebookCount != count) {
            facebookCount = count;
            if (facebookEnabled) {
                int x = startAutoHide();
                setPanelX(x);
            }
        }
    }

    public void setTwitchCount(int count) {
        if (twitchCount != count) {
            twitchCount = count;
            if (twitchEnabled) {
                int x = startAutoHide();
                setPanelX(x);
            }
        }
    }

    private int startAutoHide() {
        // Adds up only the enabled platforms: YouTube 5 on, Facebook 7 off and Twitch 3 on give 8.
        // The method only returns this total and schedules nothing.
        int countSum = 0;
        if (youtubeEnabled) {
            countSum += youtubeCount;
        }
        if (facebookEnabled) {
            countSum += facebookCount;
        }
        if (twitchEnabled) {
            countSum += twitchCount;
        }
        return countSum;
    }

    @Override
    public void onClick(View v) {
        // The superclass handler runs first for every click, including icon clicks.
        super.onClick(v);
        if(v == youtubeIcon) {
            animateSwitch(!youtubeEnabled);
            // The total is rewritten after every icon click, even when the toggle was refused and
            // the total stays the same.
            int x = startAutoHide();
            setPanelX(x);
        } else if (v == facebookIcon) {
            setFacebookEnabled(!facebookEnabled);
            int x = startAutoHide();
            setPanelX(x);
        } else if (v == twitchIcon) {
            setTwitchEnabled(!twitchEnabled);
            int x = startAutoHide();
            setPanelX(x);
        }
    }

    /**
     * Optional; with no listener set, toggles still change the panel but are reported nowhere.
     */
    private OnPlatformToggleListener listener;

    public void setPlatformChangeListener(OnPlatformToggleListener onPlatformToggleListener) {
        listener = onPlatformToggleListener;
    }
}
