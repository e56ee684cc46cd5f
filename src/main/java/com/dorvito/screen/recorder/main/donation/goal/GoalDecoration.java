/*
 * Renders a BaseOverlay into pooled bitmaps as a timeline item. Drawing works in one of two modes.
 * With a positive cycle, a Timer redraws periodically. With a cycle of zero or less, it redraws
 * whenever the overlay's visibility or the condition changes. A frame is drawn only when the
 * condition is active and the overlay last reported itself visible; otherwise the pool is marked
 * closed. release() stops the timer and detaches the listeners and the renderer.
 */
package com.dorvito.screen.recorder.main.donation.goal;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;

import com.dorvito.screen.recorder.main.donation.overlay.BaseOverlay;
import com.dorvito.screen.recorder.main.donation.overlay.Condition;
import com.dorvito.screen.recorder.media.overlay.item.TimelineItem;
import com.dorvito.screen.recorder.media.capture.encoder.overlay.bitmap.BitmapPool;
import com.dorvito.screen.recorder.utils.Logger;

import java.util.Timer;
import java.util.TimerTask;

/**
 * For live goal and reward info component.
 */
public class GoalDecoration extends TimelineItem<BitmapPool>
        implements BaseOverlay.OverlayListener, Condition.ConditionListener {
    private final BaseOverlay renderer;
    private final Condition conditions;
    private final Timer timer;

    /**
     * One Canvas is reused and pointed at each pooled bitmap in turn.
     */
    private Canvas canvas;
    /**
     * Starts false, so nothing is drawn until the renderer calls onOverlayChanged with visible
     * true.
     */
    private boolean displayed;

    /**
     * @param centerX      center x
     * @param centerY      center y
     * @param targetWidth  bitmap width
     * @param targetHeight bitmap height
     * @param width        display width
     * @param height       display height
     * @param conditions   condition will displayed
     * @param renderer     draws the content
     * @param cycle        display time interval
     */
    public GoalDecoration(float centerX, float centerY,
                          int targetWidth, int targetHeight,
                          float width, float height,
                          Condition conditions,
                          BaseOverlay renderer, long cycle) {
        this.renderer = renderer;
        this.conditions = conditions;
        // selected, centerX, centerY, width, height and source are fields inherited from
        // TimelineItem.
        this.selected = true;
        this.centerX = centerX;
        this.centerY = centerY;
        this.width = width;
        this.height = height;


        canvas = new Canvas();
        source = new BitmapPool(targetWidth, targetHeight);
        // The pool starts closed, so no frame is offered before the first draw that passes the
        // visibility checks.
        source.setClosed(true);
        renderer.setListener(this);
        // In timer mode, draw runs immediately and then every cycle milliseconds, and no condition
        // listener is registered. Condition changes are therefore picked up only on the next tick.
        if (cycle > 0) {
            TimerTask timerTask = new TimerTask() {
                @Override
                public void run() {
                    draw();
                }
            };
            timer = new Timer();
            timer.schedule(timerTask, 0, cycle);
        } else {
            timer = null;
            conditions.addListener(this);
        }
    }

    private void draw() {
        boolean shown = conditions.isActive() && displayed;
        // The closed flag mirrors the shown state on every draw, including draws that return
        // early.
        source.setClosed(!shown);
        if (!shown) {
            return;
        }
        Bitmap bitmap = source.takeFromPool();
        // A null bitmap means none is free in the pool, so this frame is skipped.
        if (bitmap == null) {
            return;
        }
        canvas.setBitmap(bitmap);
        // CLEAR mode wipes the pixels left from the bitmap's previous use before the overlay
        // draws.
        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        renderer.draw(canvas);
        canvas.save();

        // The filled bitmap goes back to the pool as the latest frame.
        source.addToReturned(bitmap);
    }

    @Override
    public void onOverlayChanged(BaseOverlay renderer, boolean visible) {
        displayed = visible;
        // In timer mode the next tick applies the new visibility, so no immediate draw is made.
        if (timer == null) {
            draw();
        }
    }

    @Override
    public void onConditionChanged(Condition display) {
        Logger.log("dydec", "onDisplayConditionChanged " + display.getClass().getSimpleName() + " " + display.isActive());
        if (timer == null) {
            draw();
        }
    }


    /**
     * removeListener is called in both modes, even in timer mode, where no condition listener was
     * added.
     */
    public void release() {
        if (timer != null) {
            timer.cancel();
        }
        conditions.removeListener(this);
        renderer.release();
    }


}
