/*
 * Animates floating menu items outward from a center point and back, moving, spinning, scaling and
 * fading each item's view at once. animateShow and animateHide cancel whichever set is running,
 * build a fresh AnimatorSet with one ObjectAnimator per item, and start it. The last list passed
 * is kept so that resetViews, run by the inherited listeners when a set ends, can restore each
 * view's translation, rotation, scale and alpha to their defaults.
 */
package com.dorvito.screen.recorder.main.recorder.floatingwindow.animation;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.graphics.Point;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;

import com.dorvito.screen.recorder.main.recorder.floatingwindow.common.FloatingActionMenu.MenuItem;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;

public class SpreadAnimator extends AnimationBase {
    /**
     * The list given to the latest show or hide call; resetViews reads it, so a show or hide call
     * must come first.
     */
    private List<MenuItem> list;
    private AnimatorSet showSet;
    private AnimatorSet hideSet;

    /**
     * 构造显示的动画集合
     */
    private AnimatorSet createShowSet(Point center, List<MenuItem> list) {
        AnimatorSet set = new AnimatorSet();
        // A HashSet is enough because playTogether starts all animators at the same moment, so
        // their order does not matter.
        Collection<Animator> animatorSet = new HashSet<>();
        for (int i = 0; i < list.size(); i++) {
            // Starting from zero scale and alpha makes each item grow and fade in from nothing
            // once it becomes visible.
            list.get(i).view.setScaleX(0f);
            list.get(i).view.setScaleY(0f);
            list.get(i).view.setAlpha(0f);
            list.get(i).view.setVisibility(View.VISIBLE);
            //使用scale、translation、alpha、rotation等属性以控制展开动画的效果
            PropertyValuesHolder translationX = PropertyValuesHolder.ofFloat(View.TRANSLATION_X, list.get(i).x - center.x + list.get(i).width / 2);
            PropertyValuesHolder translationY = PropertyValuesHolder.ofFloat(View.TRANSLATION_Y, list.get(i).y - center.y + list.get(i).height / 2);
            PropertyValuesHolder rotation = PropertyValuesHolder.ofFloat(View.ROTATION, 720);
            PropertyValuesHolder scaleX = PropertyValuesHolder.ofFloat(View.SCALE_X, 1f);
            PropertyValuesHolder scaleY = PropertyValuesHolder.ofFloat(View.SCALE_Y, 1f);
            PropertyValuesHolder alpha = PropertyValuesHolder.ofFloat(View.ALPHA, 1f);
            ObjectAnimator animator = ObjectAnimator.ofPropertyValuesHolder(list.get(i).view,
                    translationX, translationY, rotation, scaleX, scaleY, alpha);
            animator.setDuration(100);
            animator.setInterpolator(new AccelerateDecelerateInterpolator());
            animatorSet.add(animator);
        }
        set.playTogether(animatorSet);
        set.addListener(new ShowAnimatorListener());
        return set;
    }

    private AnimatorSet createHideSet(Point center, List<MenuItem> list, boolean hide) {
        AnimatorSet set = new AnimatorSet();
        Collection<Animator> animatorSet = new HashSet<>();
        for (int i = 0; i < list.size(); i++) {
            if (hide) {
                list.get(i).view.setVisibility(View.GONE);
            }
            // Uses the negated show offset, so with the numbers above the view travels to -120,
            // and it spins -720 degrees while shrinking and fading out.
            PropertyValuesHolder translationX = PropertyValuesHolder.ofFloat(View.TRANSLATION_X, -(list.get(i).x - center.x + list.get(i).width / 2));
            PropertyValuesHolder translationY = PropertyValuesHolder.ofFloat(View.TRANSLATION_Y, -(list.get(i).y - center.y + list.get(i).height / 2));
            PropertyValuesHolder rotation = PropertyValuesHolder.ofFloat(View.ROTATION, -720);
            PropertyValuesHolder scaleX = PropertyValuesHolder.ofFloat(View.SCALE_X, 0f);
            PropertyValuesHolder scaleY = PropertyValuesHolder.ofFloat(View.SCALE_Y, 0f);
            PropertyValuesHolder alpha = PropertyValuesHolder.ofFloat(View.ALPHA, 0f);
            ObjectAnimator animator = ObjectAnimator.ofPropertyValuesHolder(list.get(i).view,
                    translationX, translationY, rotation, scaleX, scaleY, alpha);
            animator.setDuration(100);
            animator.setInterpolator(new AccelerateDecelerateInterpolator());
            animatorSet.add(animator);
        }
        set.playTogether(animatorSet);
        set.addListener(new HideAnimatorListener());
        return set;
    }

    @Override
    public void animateShow(Point center, List<MenuItem> list) {
        this.list = list;
        // Cancelling a running AnimatorSet on Android also fires its onAnimationEnd, so resetViews
        // and the open or close callback run before the new set starts.
        if (hideSet != null) {
            hideSet.cancel();
        }
        if (showSet != null) {
            showSet.cancel();
        }
        showSet = createShowSet(center, list);
        showSet.start();
    }

    @Override
    public void animateHide(Point center, List<MenuItem> list, boolean hide) {
        this.list = list;
        if (hideSet != null) {
            hideSet.cancel();
        }
        if (showSet != null) {
            showSet.cancel();
        }
        hideSet = createHideSet(center, list, hide);
        hideSet.start();
    }

    @Override
    protected void resetViews() {
        for (int i = 0; i < list.size(); i++) {
            View v = list.get(i).view;
            v.setTranslationX(0);
            v.setTranslationY(0);
            v.setRotation(0);
            v.setScaleX(1f);
            v.setScaleY(1f);
            v.setAlpha(1f);
        }
    }
}
