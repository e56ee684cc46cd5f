/*
 * Shows each incoming goal event as a message card for a configured number of seconds, one card at
 * a time. Events from GoalInfoSource go into a queue, and the first event starts a worker thread
 * that takes them in order. For each event the worker positions and shows the view, notifies the
 * listener, sleeps for the display duration, then hides the view and notifies again. draw paints
 * the view only while it is visible, shifted by the horizontal offset the worker computed.
 */
package com.dorvito.screen.recorder.main.donation.overlay;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.view.View;
import android.widget.LinearLayout;

import com.dorvito.screen.recorder.DuRecorderApplication;
import com.dorvito.screen.recorder.main.donation.goal.GoalInfo;
import com.dorvito.screen.recorder.main.donation.goal.GoalInfoListener;
import com.dorvito.screen.recorder.main.donation.goal.GoalInfoSource;
import com.dorvito.screen.recorder.main.donation.ui.view.MessageRemindView;
import com.dorvito.screen.recorder.main.live.tools.LiveToolsPrefs;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public class MessageRemindOverlay extends BaseOverlay {

    private final MessageRemindView view;

    private final int width;
    private final int height;
    /**
     * Position from settings, with edges given as fractions of the overlay width; all four at -1
     * means centred.
     */
    private RectF infoRect;
    private int offsetX;

    private final int widthSpec, heightSpec;

    private final AtomicBoolean playing = new AtomicBoolean(false);
    private QueueWorker<GoalInfo> worker;
    /**
     * Static, so every instance shares one queue of pending messages.
     */
    private static final BlockingQueue<GoalInfo> queue = new LinkedBlockingDeque<>();

    private final GoalInfoListener infoListener = new GoalInfoListener() {
        @Override
        public void onGoalInfoChanged(GoalInfo info) {
            queue.add(info);

            // Only the first event starts a worker. The flag is never reset here, so later events
            // just wait in the queue for that worker.
            if (!playing.compareAndSet(false, true)) {
                return;
            }

            worker = new QueueWorker<>(new QueueWorker.Consumer<GoalInfo>() {
                @Override
                public void accept(GoalInfo info) {
                    try {
                        synchronized (view) {
                            view.setVisibility(View.VISIBLE);
                            view.updateMessage(info);

                            view.measure(widthSpec, heightSpec);
                            int viewWidth = view.getMeasuredWidth();
                            int viewHeight = view.getMeasuredHeight();
                            int viewLeft = 0;
                            int viewRight;
                            // A view at least as wide as the overlay is pinned to the left edge.
                            if (viewWidth >= width) {
                                offsetX = viewLeft;
                                viewRight = viewLeft + viewWidth;
                            } else {
                                // Example: width 1000, view 300 and left 0.8 give offset 800 and
                                // right edge 1100, which the clamp below pulls back to offset 700.
                                offsetX = (int) (infoRect.left * width + viewLeft);
                                if (infoRect.left == -1 && infoRect.top == -1 && infoRect.right == -1 && infoRect.bottom == -1) {
                                    offsetX = (width - viewWidth) / 2;
                                } else if (infoRect.right != -1 && infoRect.top != -1) {
                                    offsetX = width - viewWidth;
                                }
                                viewRight = offsetX + viewWidth;
                                if (viewRight > width) {
                                    int outOfBounds = viewRight - width;
                                    offsetX = offsetX - outOfBounds;
                                    viewRight = offsetX + viewWidth;
                                }
                            }
                            int viewTop = 0;
                            int viewBottom = viewTop + viewHeight;

                            view.layout(offsetX, viewTop, viewRight, viewBottom);
                        }
                        if (listener != null) {
                            listener.onOverlayChanged(MessageRemindOverlay.this, true);
                        }
                        // Sleeping here keeps the card up for the display duration and delays the
                        // next queued message until this one hides.
                        Thread.sleep(TimeUnit.SECONDS.toMillis(LiveToolsPrefs.getInstance(DuRecorderApplication.getAppContext()).getDisplayDuration()));
                        synchronized (view) {
                            view.setVisibility(View.GONE);
                        }
                        if (listener != null) {
                            listener.onOverlayChanged(MessageRemindOverlay.this, false);
                        }
                    } catch (Throwable e) {
                        // An interrupt from stop() during the sleep is rethrown unchanged, so the
                        // worker's InterruptedException handler still sees it and ends its loop.
                        throw rethrow(e);
                    }
                }

            });
            worker.start(queue);
        }
    };

    public MessageRemindOverlay(Context context, int width, int height, boolean isLandscape) {
        this.width = width;
        this.height = height;

        this.view = new MessageRemindView(context);
        if (isLandscape) {
            view.setScreenOrientation(Configuration.ORIENTATION_LANDSCAPE);
        } else {
            view.setScreenOrientation(Configuration.ORIENTATION_PORTRAIT);
        }
        view.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        // The card may wrap up to the overlay width but always takes the full overlay height.
        widthSpec = View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.AT_MOST);
        heightSpec = View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY);

        view.measure(widthSpec, heightSpec);

        int viewWidth = view.getMeasuredWidth();
        int viewHeight = view.getMeasuredHeight();
        int viewLeft;
        if (isLandscape) {
            infoRect = LiveToolsPrefs.getInstance(context).getRewardInfoRect(true);
        } else {
            infoRect = LiveToolsPrefs.getInstance(context).getRewardInfoRectAlt(true);
        }
        viewLeft = (int) (infoRect.left * width);
        int viewRight = viewLeft + viewWidth;
        int viewTop = 0;
        int viewBottom = viewTop + viewHeight;
        view.layout(viewLeft, viewTop, viewRight, viewBottom);

        // Hidden until the first message, so draw paints nothing before then.
        view.setVisibility(View.GONE);

        GoalInfoSource.getInstance().addListener(infoListener);
    }

    @Override
    public void draw(Canvas canvas) {
        synchronized (view) {
            if (view.getVisibility() != View.VISIBLE) {
                return;
            }
            canvas.save();
            // View.draw paints at the view's own origin, so the offset is applied by translating
            // the canvas.
            canvas.translate(offsetX, 0);
            view.invalidate();
            view.draw(canvas);
            canvas.restore();
        }
    }

    @Override
    public void release() {
        GoalInfoSource.getInstance().removeListener(infoListener);
        if (worker != null) {
            worker.stop();
        }
        // Clearing the shared static queue also drops messages pending for any other instance.
        queue.clear();
    }

    // rethrows any throwable without declaring it
    private static <T extends Throwable> RuntimeException rethrow(Throwable x) throws T {
        // Erasure turns the cast to T into a no-op, so checked exceptions pass through without a
        // throws clause.
        throw (T) x;
    }
}
