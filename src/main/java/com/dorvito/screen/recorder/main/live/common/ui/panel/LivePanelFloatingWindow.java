/*
 * Shows a passive live-info panel with a state icon, audience count, comment count and an expand
 * arrow. Its position comes from a stored rectangle of screen fractions, chosen by orientation and
 * recomputed on construction, in setPortrait and on every show. The window starts not focusable
 * and not touchable, so touches pass through it. disableFocus clears the touch flags so taps on
 * the root reach toggleExpanded, which flips the expanded flag, swaps the arrow icon and notifies
 * the ExpandListener.
 */
package com.dorvito.screen.recorder.main.live.common.ui.panel;

import android.content.Context;
import android.graphics.Point;
import android.graphics.RectF;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dorvito.capturefree.recorder.R;
import com.dorvito.screen.recorder.DuRecorderApplication;
import com.dorvito.screen.recorder.main.live.common.pausebitmap.NetworkQuality;
import com.dorvito.screen.recorder.main.live.tools.LiveToolsPrefs;
import com.dorvito.screen.recorder.ui.FloatingWindow;
import com.dorvito.screen.recorder.utils.DeviceRomUtils;

public class LivePanelFloatingWindow extends FloatingWindow {

    private ImageView stateImage;
    private TextView audienceText;
    private View commentLayout;
    private TextView commentText;
    private ImageView extendArrow;
    private View rootView;
    /**
     * Expanded flag returned by isExpanded and passed to the listener; starts false.
     */
    private boolean isNarrowState = false;
    /**
     * Chooses which stored rectangle and which axis mapping updatePosition uses.
     */
    private boolean portrait;
    private ExpandListener listener;

    public interface ExpandListener {
        void onExpandChanged(boolean expanded);
    }
    private NetworkQuality networkQuality = NetworkQuality.GOOD;

    public LivePanelFloatingWindow(Context context) {
        super(context);
        setWidth(WindowManager.LayoutParams.WRAP_CONTENT);
        setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
        // The starting orientation comes from whether the screen is narrower than it is tall.
        portrait = DeviceRomUtils.getScreenWidth(this.context) < DeviceRomUtils.getScreenHeight(this.context);
        rootView = inflateView();
        setContent(rootView);
        updatePosition();
        // With these flags the panel receives no touches, so the root click listener has no effect
        // until disableFocus clears them.
        params.flags |= WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
            WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE |
            WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
    }

    private View inflateView() {
        LinearLayout rootView = (LinearLayout) LayoutInflater.from(context).inflate(
            R.layout.durec_live_panel_floating_window, null);
        stateImage = rootView.findViewById(R.id.live_state_image_view);
        audienceText = rootView.findViewById(R.id.live_audience_text);
        commentLayout = rootView.findViewById(R.id.live_comment_layout);
        commentText = rootView.findViewById(R.id.live_comment_text);
        extendArrow = rootView.findViewById(R.id.live_extend_arrow);
        // Any tap on the root toggles the expanded state.
        rootView.setOnClickListener((v) -> toggleExpanded());
        return rootView;
    }

    public void setCommentVisibility(int visibility) {
        commentLayout.setVisibility(visibility);
    }

    public boolean isCommentVisible() {
        return commentLayout.getVisibility() == View.VISIBLE;
    }

    public void setExtendArrowVisibility(int visibility) {
        extendArrow.setVisibility(visibility);
    }

    public void setStateImageVisibility(int visibility) {
        stateImage.setVisibility(visibility);
    }

    public void disableFocus() {
        // Clears the touch-blocking and touch-modal flags plus FLAG_FORCE_NOT_FULLSCREEN;
        // FLAG_NOT_FOCUSABLE stays set.
        params.flags &= ~WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;
        params.flags &= ~WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN;
        params.flags &= ~WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
        refresh();
    }

    public boolean isOnLeftSide() {
        int width = DeviceRomUtils.getScreenWidth(DuRecorderApplication.getAppContext());
        int centerX = width / 2;
        // Compares the panel's horizontal centre with the screen's, e.g. screen 1080, x 400 and
        // width 200 gives 500 <= 540, so left; before measurement the width is 0 and only x
        // counts.
        return getX() + rootView.getMeasuredWidth() / 2 <= centerX;
    }

    public int getViewHeight() {
        return rootView.getMeasuredHeight();
    }

    public int getViewWidth() {
        return rootView.getMeasuredWidth();
    }

    private void updatePosition() {
        int x, y;
        Point screenSize = DeviceRomUtils.getRealDisplaySize(DuRecorderApplication.getAppContext());
        if (portrait) {
            RectF rectF = LiveToolsPrefs.getInstance(context).getPortLiveInfoRect();
            // Portrait scales the left fraction by the shorter screen side and the top by the
            // longer, whichever axis the display reports as width; e.g. left 0.1 and top 0.2 on
            // 1080x2340 give (108, 468), with the casts truncating.
            x = (int) (rectF.left * Math.min(screenSize.x, screenSize.y));
            y = (int) (rectF.top * Math.max(screenSize.x, screenSize.y));
        } else {
            // Landscape swaps the axes: x scales by the longer side and y by the shorter.
            RectF rectF = LiveToolsPrefs.getInstance(context).getLanLiveInfoRect();
            x = (int) (rectF.left * Math.max(screenSize.x, screenSize.y));
            y = (int) (rectF.top * Math.min(screenSize.x, screenSize.y));
        }
        setPosition(x, y);
    }

    public void setAudienceCount(int count) {
        // Negative counts are ignored and leave the previous text in place.
        if (count < 0) {
            return;
        }
        audienceText.setText(String.valueOf(count));
    }

    public void setCommentCount(int count) {
        if (count < 0) {
            return;
        }
        commentText.setText(String.valueOf(count));
    }

    /**
     * Set the state screen orientation
     *
     * @param isPortrait Whether portrait state
     */
    public void setPortrait(boolean isPortrait) {
        portrait = isPortrait;
        updatePosition();
        refresh();
    }

    @Override
    public void show() {
        super.show();
        // Position is read again from preferences on each show, so stored changes take effect the
        // next time the panel appears.
        updatePosition();
        refresh();
    }

    @Override
    public void dismiss() {
        super.dismiss();
    }

    private void toggleExpanded() {
        // The new state decides both the arrow icon and the value given to the listener.
        isNarrowState = !isNarrowState;
        updateArrowIcon(isNarrowState);
        if (listener != null) {
            listener.onExpandChanged(isNarrowState);
        }
    }

    /**
     * true shows the stoplive drawable and false the select-dir drawable.
     */
    private void updateArrowIcon(boolean expanded) {
        extendArrow.setImageResource(expanded ? R.drawable.durec_livefloat_stoplive_normal
            : R.drawable.durec_live_list_select_dir_icon_normal);
    }

    public void setListener(ExpandListener listener) {
        this.listener = listener;
    }

    public boolean isExpanded() {
        return isNarrowState;
    }

    @Override
    protected String getTag() {
        return "LivePanelFloatingWindow";
    }
}
