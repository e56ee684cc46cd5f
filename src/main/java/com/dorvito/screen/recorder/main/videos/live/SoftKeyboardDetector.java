/*
 * Infers whether the soft keyboard is shown or hidden from changes in the height of the root
 * view's visible display frame, watched through a global layout listener. start registers the
 * listener and records the current orientation, stop removes it, and events go to the
 * KeyboardListener given to setListener. A change of orientation resets the baseline height and
 * fires nothing, so rotating the screen is not mistaken for the keyboard.
 */
package com.dorvito.screen.recorder.main.videos.live;

import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;

public class SoftKeyboardDetector {

    /**
     * 0 means no orientation is locked; otherwise layouts in any other orientation are ignored.
     */
    private int lockedOrientation = 0;

    private View rootView;

    public SoftKeyboardDetector(View rootView) {
        this.rootView = rootView;
    }

    public void start() {
        start(0);
    }

    public void start(int lockedOrientation) {
        this.lockedOrientation = lockedOrientation;
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
        lastOrientation = rootView.getResources().getConfiguration().orientation;
    }

    public void stop() {
        rootView.getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
    }

    public void setListener(KeyboardListener listener) {
        this.listener = listener;
    }

    private KeyboardListener listener;

    /**
     * 0 means no baseline yet, and the first layout pass stores one without firing.
     */
    private int lastHeight;
    private int lastOrientation;

    private ViewTreeObserver.OnGlobalLayoutListener layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
            Rect r = new Rect();
            rootView.getWindowVisibleDisplayFrame(r);
            int currentOrientation = rootView.getResources().getConfiguration().orientation;
            if (lockedOrientation != 0 && currentOrientation != lockedOrientation) {
                return;
            }

            // After a rotation the frame height changes for reasons unrelated to the keyboard, so
            // only the new baseline is stored.
            if (lastOrientation != currentOrientation) {
                lastOrientation = currentOrientation;
                lastHeight = r.height();
                return;
            }

            final int currentHeight = r.height();
            if (lastHeight == 0) {
                lastHeight = currentHeight;
                return;
            }

            // Differences of 200 px or less fire nothing and leave the baseline unchanged.
            if (lastHeight == currentHeight) {
                return;
            }

            // A visible-frame change of more than 200 px is treated as the keyboard toggling
            if (lastHeight - currentHeight > 200) {
                // Example: baseline 1800, frame shrinks to 1000, so 1800 − 1000 = 800 > 200 fires
                // onKeyboardShown and the baseline becomes 1000.
                if (listener != null) {
                    listener.onKeyboardShown();
                }
                lastHeight = currentHeight;
                return;
            }

            // Continuing the example, growing back from 1000 to 1800 gives 800 > 200, which fires
            // onKeyboardHidden and restores the baseline to 1800.
            if (currentHeight - lastHeight > 200) {
                if (listener != null) {
                    listener.onKeyboardHidden();
                }
                lastHeight = currentHeight;
            }
        }
    };

    public interface KeyboardListener {
        void onKeyboardShown();

        void onKeyboardHidden();
    }

}
