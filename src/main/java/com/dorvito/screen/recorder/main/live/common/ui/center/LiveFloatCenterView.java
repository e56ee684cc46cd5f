/*
 * Drives a small, square floating control for a live session. It switches between a full layout (a
 * status icon or avatar, plus elapsed-time text) and a half layout pinned to a screen edge that
 * shows a status arrow. The constructor inflates the content, looks up views through windowView
 * and sizes the window from one dimension resource. expand, minimize, showContent and showFullSize
 * pivot the full layout on the docked edge or the centre and scale it to 0.8 or 1, while
 * shrinkToEdge swaps in the half layout. Once showAvatar runs, avatarShown stays true and changes
 * how time display, minimize and showFullSize behave.
 */
package com.dorvito.screen.recorder.main.live.common.ui.center;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.CardView;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewPropertyAnimator;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.request.RequestOptions;
import com.dorvito.capturefree.recorder.ImageLoader;
import com.dorvito.capturefree.recorder.R;
import com.dorvito.screen.recorder.main.recorder.floatingwindow.FloatingWindow;
import com.dorvito.screen.recorder.main.recorder.floatingwindow.FloatingWindowUtils;
import com.dorvito.screen.recorder.main.misc.RoundedBitmapTransform;
import com.dorvito.screen.recorder.utils.Logger;
import com.dorvito.screen.recorder.utils.TimeUtil;

public class LiveFloatCenterView extends FloatingWindow {
    private static final String TAG = "LiveFloatCenterView";

    /**
     * Number of updateLiveTime calls the text stays in each blink phase; one full on-off cycle
     * lasts twice this many calls.
     */
    private static final int INFO_BLINK_DURATION = 3;
    private View contentView;
    private View fullLayout;
    private View halfLayout;
    private ImageView iconView;
    private CardView cardView;
    private ImageView avatarView;
    /**
     * Set by showAvatar and never cleared in this class; it selects the avatar or icon path in
     * showTimeOnly, hideTime, minimize and showFullSize.
     */
    private boolean avatarShown = false;
    private ImageView halfImageView;
    private TextView liveTimeText;
    /**
     * Last status passed to setStatus; because it starts at 1, an initial setStatus(1) leaves the
     * half image as it was.
     */
    private int status = 1;
    private boolean blinking;
    /**
     * Counts updateLiveTime calls while blinking; setBlinking resets it to 0.
     */
    private long blinkCounter;

    public LiveFloatCenterView(Context context) {
        super(context);
        contentView = createContentView();
        setContent(contentView);
        bindCenterViews();
        bindTimeView();
        bindHalfView();

        // Width and height both come from the same dimension, so the window is square.
        int size = this.context.getResources().getDimensionPixelSize(com.calrevel.R.dimen.tv_header_title);
        setWidth(size);
        setHeight(size);
    }

    private void bindCenterViews() {
        fullLayout = windowView.findViewById(R.id.durec_livefloat_center_layout_full);
        iconView = windowView.findViewById(R.id.durec_livefloat_center_iconview);
        avatarView = windowView.findViewById(R.id.durec_livefloat_center_avatar_icon);
        cardView = windowView.findViewById(R.id.durec_livefloat_center_cardView);
    }

    /**
     * Swaps the icon for the avatar and drops the card padding so the image fills the card; an
     * empty or null url shows defImageRes directly without any load.
     */
    public void showAvatar(String url, int defImageRes) {
        avatarShown = true;
        avatarView.setVisibility(View.VISIBLE);
        Drawable curDrawable = avatarView.getDrawable();
        iconView.setVisibility(View.INVISIBLE);
        cardView.setContentPadding(0, 0, 0, 0);

        if (TextUtils.isEmpty(url)) {
            avatarView.setImageResource(defImageRes);
        } else if (curDrawable != null) {
            ImageLoader.with(context).load(url)
                .apply(RequestOptions.placeholderOf(curDrawable))
                .transform(new RoundedBitmapTransform(context, true))
                .error(defImageRes)
                .into(avatarView);
        } else {
            // When nothing is shown yet, the default resource is both placeholder and error image.
            // This branch applies no circle crop.
            ImageLoader.with(context).load(url)
                .placeholder(defImageRes)
                .error(defImageRes)
                .into(avatarView);
        }
    }

    private void bindTimeView() {
        liveTimeText = windowView.findViewById(R.id.durec_livefloat_live_time);
        resetTime();
    }

    private void bindHalfView() {
        halfLayout = windowView.findViewById(R.id.durec_livefloat_center_layout_half);
        halfLayout.setVisibility(View.INVISIBLE);
        halfImageView = windowView.findViewById(R.id.durec_livefloat_half_imageview);
    }

    public void resetTime() {
        liveTimeText.setText(TimeUtil.formatDuration(0));
    }

    /**
     * Hides icon and avatar so only the time shows; with an avatar the card gets back a 2dp
     * padding that showAvatar removed.
     */
    public void showTimeOnly() {
        if (avatarShown) {
            int padding = dipToPx(2);
            cardView.setContentPadding(padding, padding, padding, padding);
        }
        iconView.setVisibility(View.INVISIBLE);
        avatarView.setVisibility(View.INVISIBLE);
        liveTimeText.setVisibility(View.VISIBLE);
    }

    public void hideTime() {
        if (avatarShown) {
            cardView.setContentPadding(0, 0, 0, 0);
            avatarView.setVisibility(View.VISIBLE);
        } else {
            iconView.setVisibility(View.VISIBLE);
        }
        // Once the text is cleared and hidden, updateLiveTime writes nothing until showTimeOnly
        // makes it visible again.
        liveTimeText.setText("");
        liveTimeText.setVisibility(View.INVISIBLE);
    }

    public void updateLiveTime(long milliseconds) {
        // Updates are dropped while the window is hidden or the time text is not visible, so the
        // blink counter only advances on visible ticks.
        if (!isShowing()) {
            return;
        }
        if (liveTimeText == null || liveTimeText.getVisibility() != View.VISIBLE) {
            return;
        }
        if (blinking) {
            // With a duration of 3 the cycle is 6 calls: counter values 0, 1 and 2 show the time,
            // 3, 4 and 5 blank it, and 6 starts the cycle over.
            if (blinkCounter % (INFO_BLINK_DURATION * 2) >= INFO_BLINK_DURATION) {
                liveTimeText.setText("");
            } else {
                liveTimeText.setText(TimeUtil.formatDuration(milliseconds));
            }
            blinkCounter++;
        } else {
            liveTimeText.setText(TimeUtil.formatDuration(milliseconds));
        }
    }

    public void setContentClickListener(View.OnClickListener clickListener) {
        contentView.setOnClickListener(clickListener);
    }

    private View createContentView() {
        View contentView = LayoutInflater.from(context).inflate(
            R.layout.durec_promotion_submit_success, null);
        contentView.setBackgroundColor(0x00001000);
        contentView.setClickable(true);
        return contentView;
    }

    @Override
    protected ChildView createChildView(Context context) {
        // The child view reports each completed draw to FloatingWindowUtils.
        return new CenterContentView(context);
    }

    /**
     * Collapses to the edge form: the full layout hides and the half layout appears, rotated to
     * match the current screen rotation.
     */
    public void shrinkToEdge() {
        windowView.setVisibility(View.VISIBLE);
        fullLayout.setVisibility(View.INVISIBLE);
        halfLayout.setVisibility(View.VISIBLE);
        halfLayout.setRotation(getScreenRotation());
        setMargin(0);
        show();
    }

    /**
     * Without an avatar this just expands. With one it first resets the scale to 1 and then
     * animates down to 0.8 over 200 ms around the docked-edge anchor, so the shrink always starts
     * from full size.
     */
    public void minimize() {
        if (!avatarShown) {
            expand();
        } else {
            restoreScale();
            Point location = getAnchorPoint();
            fullLayout.setPivotX(location.x);
            fullLayout.setPivotY(location.y);
            fullLayout.animate().scaleX(0.8f).scaleY(0.8f)
                .setDuration(200).start();
            setMargin(0);
            applyMargin();
        }
    }

    public void expand() {
        showContent(true, true);
    }

    /**
     * Shows the full layout at 0.8 scale and hides the half layout; the pivot is the docked-edge
     * midpoint or the window centre.
     */
    public void showContent(boolean animate, boolean pivotAtAnchor) {
        windowView.setVisibility(View.VISIBLE);
        fullLayout.setVisibility(View.VISIBLE);
        if (pivotAtAnchor) {
            Point location = getAnchorPoint();
            fullLayout.setPivotX(location.x);
            fullLayout.setPivotY(location.y);
        } else {
            fullLayout.setPivotX(getWidth() / 2);
            fullLayout.setPivotY(getHeight() / 2);
        }
        fullLayout.setScaleX(0.8f);
        fullLayout.setScaleY(0.8f);

        halfLayout.setVisibility(View.INVISIBLE);
        setMargin(0);
        show();
        // Only the animated path applies the margin after show.
        if (animate) {
            setMargin(0);
            applyMargin();
        }
    }

    /**
     * Resetting the counter makes each new blink run begin with the time visible.
     */
    public void setBlinking(boolean isBlink) {
        blinking = isBlink;
        blinkCounter = 0;
    }

    /**
     * Returns the midpoint of the docked edge in window coordinates, e.g. docked right on a
     * 120x120 window gives (120, 60); a side outside 0..3 leaves the point at (0, 0).
     */
    private Point getAnchorPoint() {
        Point point = new Point();
        switch (getDockedSide()) {
            case 0: //TOP
                point.x = getWidth() / 2;
                point.y = 0;
                break;
            case 1: //LEFT
                point.x = 0;
                point.y = getHeight() / 2;
                break;
            case 2: //RIGHT
                point.x = getWidth();
                point.y = getHeight() / 2;
                break;
            case 3: //BOTTOM
                point.x = getWidth() / 2;
                point.y = getHeight();
                break;
        }
        return point;
    }

    public void restoreScale() {
        showFullSize(false);
    }

    /**
     * Without an avatar it falls back to showContent at 0.8 scale, pivoting on the anchor when not
     * animating and on the centre when animating; with an avatar it shows the full layout at scale
     * 1.
     */
    public void showFullSize(boolean animate) {
        if (!avatarShown) {
            showContent(false, !animate);
        } else {
            windowView.setVisibility(View.VISIBLE);
            fullLayout.setVisibility(View.VISIBLE);
            fullLayout.setScaleX(1f);
            fullLayout.setScaleY(1f);

            halfLayout.setVisibility(View.INVISIBLE);
            setMargin(0);
            show();
        }
    }

    /**
     * The icon is reloaded only when the status changes, but the field is stored either way.
     */
    public void setStatus(int status) {
        if (status != this.status) {
            updateStatusIcon(status);
        }
        this.status = status;
    }

    /**
     * Statuses 1 and 2 each have their own arrow and log as good and bad; 3 and any other value
     * share one arrow.
     */
    private void updateStatusIcon(int status) {
        switch (status) {
            case 1:
                halfImageView.setImageResource(R.drawable.durec_receivead_arrow1);
                Logger.d(TAG, "float status good");
                break;
            case 2:
                halfImageView.setImageResource(R.drawable.durec_receivead_arrow3);
                Logger.d(TAG, "float status bad");
                break;
            case 3:
                halfImageView.setImageResource(R.drawable.durec_receivead_arrow2);
                Logger.d(TAG, "float status nodata");
                break;
            default:
                halfImageView.setImageResource(R.drawable.durec_receivead_arrow2);
                Logger.d(TAG, "float status default");
                break;
        }
    }

    /**
     * Rounds the dp-to-pixel conversion, e.g. 2dp at density 2.75 is 5.5 pixels, which rounds to
     * 6.
     */
    private int dipToPx(float dpVal) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
            dpVal, context.getResources().getDisplayMetrics()));
    }

    class CenterContentView extends ChildView {
        public CenterContentView(Context context) {
            super(context);
            // Clears the will-not-draw flag so the framework calls draw on this view and the
            // override below runs.
            setWillNotDraw(false);
        }

        @Override
        public void draw(Canvas canvas) {
            super.draw(canvas);
            FloatingWindowUtils.onDrawn();
        }
    }

    public boolean isHalfShown() {
        return halfLayout.getVisibility() == View.VISIBLE;
    }

    public boolean isContentClickable() {
        return windowView.isClickable();
    }

    public void setContentClickable(boolean isClickable) {
        windowView.setClickable(isClickable);
    }

    public boolean isContentShown() {
        // isShown is true only when the window view and every ancestor are visible and the view is
        // attached to a window.
        return windowView.isShown();
    }

    public void setContentVisibility(int visibility) {
        windowView.setVisibility(visibility);
    }

    public void postContentDelayed(Runnable runnable, int delayMs) {
        windowView.postDelayed(runnable, delayMs);
    }

    public ViewPropertyAnimator getContentAnimator() {
        return windowView.animate();
    }

    public void setContentAlpha(float alpha) {
        windowView.setAlpha(alpha);
    }

    public float getContentAlpha() {
        return windowView.getAlpha();
    }

    @Override
    protected void onRemoved() {
        super.onRemoved();
    }

    public void onScreenOrientationChanged(final Configuration newConfig) {
        Logger.d(TAG, "setScreenOrientation:");
        // The half layout's rotation is set once the window reports it has settled, not right
        // away.
        runWhenSettled(new SettleCallback() {
            @Override
            public void onSettled() {
                halfLayout.setRotation(getScreenRotation());
            }
        });
    }

    @Override
    protected String getWindowName() {
        return "";
    }
}
