/*
 * Shows a full-screen overlay with a circular progress indicator, a text label and a cancel
 * button, all inflated from one layout. The progress, text, show and hide calls may come from any
 * thread, because each one goes through runOnMainThread before it touches a view. Making the view
 * visible resets the progress to zero and re-enables the cancel button. A cancel tap notifies the
 * listener once and then disables the button until the view is shown again.
 */
package com.dorvito.screen.recorder.main.videos.ui;

import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.dorvito.capturefree.recorder.R;
import com.dorvito.screen.recorder.main.videos.edit.ui.CircleProgressView;
import com.dorvito.screen.recorder.utils.DeviceRomUtils;

public class VideoEditProgressView extends FrameLayout {

    private View cancelView;
    private CircleProgressView progressView;
    private TextView progressText;
    private Context context;
    /**
     * Optional listener that the internal cancel click handler forwards to; it may stay null.
     */
    private OnClickListener cancelClickListener;

    public VideoEditProgressView(Context context) {
        this(context, null);
    }

    public VideoEditProgressView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public VideoEditProgressView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
        initView(context);
    }

    private void initView(Context context) {
        inflate(context, R.layout.durec_share_cutting_layout, this);

        cancelView = findViewById(R.id.share_cutting_cancel);
        progressView = (CircleProgressView) findViewById(R.id.share_cutting_progress);
        progressText = (TextView) findViewById(R.id.cutting_progress_text);

        // The view is disabled after the listener runs, so repeated taps during one showing
        // produce a single notification.
        cancelView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (cancelClickListener != null) {
                    cancelClickListener.onClick(v);
                }
                cancelView.setEnabled(false);
            }
        });

    }

    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
        // Every transition to VISIBLE, whether through show() or a direct call, starts from 0
        // progress with cancel enabled again; other visibilities keep the current state.
        if (visibility == VISIBLE) {
            progressView.setProgress(0);
            cancelView.setEnabled(true);
        }
    }

    /**
     * Text updates made off the main thread are posted, so the text appears only once the main
     * looper runs the runnable.
     */
    public void setProgressText(final String text) {
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                progressText.setText(text);
            }
        });
    }

    public void setProgressText(final int resId) {
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                progressText.setText(resId);
            }
        });
    }

    public void setProgress(final int progress) {
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                progressView.setProgress(progress);
            }
        });
    }

    /**
     * Margins are adjusted before the view becomes visible, so the one-shot layout listener sees
     * the layout that results from this show.
     */
    public void show() {
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                updateLayoutMargins();
                setVisibility(VISIBLE);
            }
        });
    }

    /**
     * Screen size is read now, before layout, and compared inside the listener with the size the
     * view actually gets. If the context is not an Activity or the activity is not full screen,
     * the layout params stay unchanged.
     */
    private void updateLayoutMargins() {
        final int height = DeviceRomUtils.getScreenHeight(context);
        final int width = DeviceRomUtils.getScreenWidth(context);
        final Activity activity = context instanceof Activity ? (Activity) context : null;
        if (activity == null) {
            return;
        }

        if (DeviceRomUtils.isFullScreen(activity)) {
            getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    // The listener removes itself at once, so the margin logic runs on the first
                    // layout pass only and not on every later pass.
                    getViewTreeObserver().removeOnGlobalLayoutListener(this);

                    // Leave room for the navigation bar when the view does not cover the whole screen
                    if (height != getHeight() || width != getWidth()) {
                        LayoutParams layoutParams = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
                        Point point = DeviceRomUtils.getNavigationBarSize(getContext());
                        // The navigation bar's y size goes to the bottom margin when
                        // hasNavigationBar reports true and to the right margin otherwise.
                        if (DeviceRomUtils.hasNavigationBar(getContext())) {
                            layoutParams.bottomMargin = point.y;
                        } else {
                            layoutParams.rightMargin = point.y;
                        }
                        setLayoutParams(layoutParams);
                    }

                }
            });
        }
    }

    public void hide() {
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                setVisibility(GONE);
            }
        });
    }

    /**
     * Only VISIBLE counts as showing, so an INVISIBLE overlay reports false.
     */
    public boolean isShowing() {
        return getVisibility() == VISIBLE;
    }

    public void cancel() {
        // Runs the same click handler as a tap, so the listener is notified and the button is
        // disabled.
        cancelView.performClick();
    }

    /**
     * When called on the main thread the runnable runs at once, in the caller's order; from any
     * other thread it is queued on this view's handler.
     */
    private void runOnMainThread(Runnable runnable) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            post(runnable);
        } else {
            runnable.run();
        }
    }

    public void setOnCancelClickListener(OnClickListener listener) {
        cancelClickListener = listener;
    }

    /**
     * Every touch is consumed, so views underneath the overlay receive none while it is shown.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return true;
    }
}
