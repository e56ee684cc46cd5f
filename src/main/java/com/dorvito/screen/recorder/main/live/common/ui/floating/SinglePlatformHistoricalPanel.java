/*
 * Floating panel for a single-platform live stream that shows one comment count and slides between
 * an open and a collapsed position at a screen edge. It fills the same hooks as the multi-platform
 * panel but passes no config and has no platform icons. setPanelX stores the count and formats it
 * into the text, and getLayoutId returns that stored value. The arrows and count view are reset
 * from the shared selected and landscape flags on bind, on visibility changes and on slide
 * changes.
 */
package com.dorvito.screen.recorder.main.live.common.ui.floating;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dorvito.capturefree.recorder.R;
import com.dorvito.screen.recorder.utils.DeviceRomUtils;

public class SinglePlatformHistoricalPanel extends LivePanelFloatingWindow {

    private ImageView leftArrow, rightArrow;
    private TextView commentCountView;

    private int arrowWidth;
    private int arrowMargin;

    /**
     * Last value given to setPanelX; createRootView sets it to 0.
     */
    private int commentCount;

    public SinglePlatformHistoricalPanel(Context context) {
        super(context, null);
    }

    @Override
    protected void createContent() {
        arrowWidth = context.getResources().getDimensionPixelOffset(R.dimen.durec_live_historical_panel_arrow_width);
        arrowMargin = context.getResources().getDimensionPixelOffset(R.dimen.durec_live_historical_panel_arrow_margin);
        landscapeOpenX = context.getResources().getDimensionPixelOffset(R.dimen.durec_live_comment_window_x) - arrowMargin;
        outerPadding = context.getResources().getDimensionPixelOffset(R.dimen.durec_live_comment_window_y);
        innerPadding = DeviceRomUtils.getStatusBarHeight(context);
        // Set once here; updatePanelPosition reuses it in both orientations.
        edgeOffset = arrowWidth + arrowMargin;
    }

    @Override
    protected ViewGroup createRootView() {
        LinearLayout rootView = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.durec_live_historical_comment_panel, null);
        commentCountView = (TextView) rootView.findViewById(R.id.live_comment_counts_horizontal);
        leftArrow = (ImageView) rootView.findViewById(R.id.live_historical_comment_icon_horizontal_left);
        rightArrow = (ImageView) rootView.findViewById(R.id.live_historical_comment_icon_horizontal_right);
        rootView.setOnClickListener(this);
        setPanelX(0);
        return rootView;
    }

    @Override
    protected void bindViews() {
        addLayoutListener();
    }

    @Override
    public void setPanelX(int x) {
        commentCount = x;
        commentCountView.setText(context.getString(appstacks.message.R.string.RtlOverlay_Widget_AppCompat_PopupMenuItem, String.valueOf(x)));
    }

    @Override
    public int getLayoutId() {
        return commentCount;
    }

    @Override
    protected void updatePanelPosition() {
        if(landscape) {
            // The collapsed landscape x uses the current view width: width 300, arrow 20 and
            // margin 10 give -270, leaving 30 px on screen.
            setX(selected ? landscapeOpenX : -getWidth() + edgeOffset);
            setY(DeviceRomUtils.getScreenHeight(context) - getHeight() - outerPadding);
        } else {
            // Screen width minus the comment box, margin, outer padding and arrow: 1080 - 600 - 10
            // - 30 - 20 = 420.
            portraitOpenX = DeviceRomUtils.getScreenWidth(context) - context.getResources().getDimensionPixelOffset(R.dimen.durec_live_comment_box_width) - arrowMargin - outerPadding - arrowWidth;
            setX(selected ? portraitOpenX : DeviceRomUtils.getScreenWidth(context) - edgeOffset);
            setY(innerPadding);
        }
    }

    @Override
    protected void onVisibilityChanged(boolean visible) {
        addLayoutListener();
    }

    @Override
    protected void onSlideChanged(boolean selected) {
        addLayoutListener();
    }

    @Override
    protected void onSelected(boolean selected) {
    }

    private void addLayoutListener() {
        if(landscape) {
            // Expanded, landscape shows the left arrow and portrait the right one, and the count
            // text is visible only while selected. INVISIBLE keeps each view's space, so the panel
            // size stays the same.
            leftArrow.setVisibility(selected ? View.VISIBLE : View.INVISIBLE);
            rightArrow.setVisibility(selected ? View.INVISIBLE : View.VISIBLE);
        } else {
            leftArrow.setVisibility(selected ? View.INVISIBLE : View.VISIBLE);
            rightArrow.setVisibility(selected ? View.VISIBLE : View.INVISIBLE);
        }
        commentCountView.setVisibility(selected ? View.VISIBLE : View.INVISIBLE);
    }

    @Override
    protected String getTag() {
        return "SinglePlatformHistoricalPanel";
    }
}
