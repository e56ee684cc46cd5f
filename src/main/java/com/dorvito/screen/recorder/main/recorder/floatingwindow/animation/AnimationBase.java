/*
 * Defines the contract for menu animators that show and hide a list of menu items around a center
 * point, and supplies two listener classes that pass animator start and end events on to an
 * optional MenuListener. Subclasses attach ShowAnimatorListener or HideAnimatorListener to their
 * animators. At each animation end, resetViews runs before the callback is told the menu is opened
 * or closed.
 */
package com.dorvito.screen.recorder.main.recorder.floatingwindow.animation;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.graphics.Point;

import com.dorvito.screen.recorder.main.recorder.floatingwindow.common.FloatingActionMenu.MenuItem;
import com.dorvito.screen.recorder.main.recorder.floatingwindow.common.MenuListener;

import java.util.List;

public abstract class AnimationBase {

    /**
     * May stay null; every listener method checks for null before calling it.
     */
    private MenuListener callback;

    public abstract void animateShow(Point point, List<MenuItem> list);

    public abstract void animateHide(Point point, List<MenuItem> list, boolean hide);

    protected abstract void resetViews();

    public void setCallback(MenuListener listener) {
        callback = listener;
    }

    protected class HideAnimatorListener extends AnimatorListenerAdapter {
        @Override
        public void onAnimationStart(Animator animation) {
            if (callback != null) {
                callback.onClosing();
            }
        }

        @Override
        public void onAnimationEnd(Animator animation) {
            resetViews();
            if (callback != null) {
                callback.onClosed();
            }
        }
    }

    protected class ShowAnimatorListener extends AnimatorListenerAdapter {
        @Override
        public void onAnimationStart(Animator animation) {
            if (callback != null) {
                callback.onOpening();
            }
        }

        @Override
        public void onAnimationEnd(Animator animation) {
            resetViews();
            if (callback != null) {
                callback.onOpened();
            }
        }
    }
}
