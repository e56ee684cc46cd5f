/*
 * A goal card that draws its progress through a GoalCircleView and can fold that circle up and
 * down. Goal, current value, percentage and type go straight to the circle view. setExpanded flips
 * the arrow's selected state and runs a 100 ms vertical scale. An arrow click hands the arrow's
 * selected flag to the StateListener, so a selected (collapsed) arrow asks to expand and an
 * unselected one asks to collapse.
 */
package com.dorvito.screen.recorder.main.donation.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.dorvito.capturefree.recorder.R;

public class CircleStyleGoalView extends FrameLayout implements GoalCard {

    private ImageView arrowView;
    private GoalCircleView circleView;
    private StateListener stateListener;

    public CircleStyleGoalView(Context context) {
        this(context, null);
    }

    public CircleStyleGoalView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CircleStyleGoalView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    private void initView() {
        inflate(getContext(), R.layout.durec_live_goal_degree_style_layout, this);
        // The listener has to be set before the first click, because this callback calls it
        // without checking it.
        findViewById(R.id.goal_circle_style_arrow_container).setOnClickListener(v -> {
            boolean selected = arrowView.isSelected();
            stateListener.onStateChanged(selected);
        });
        arrowView = findViewById(R.id.goal_circle_style_arrow);
        circleView = findViewById(R.id.goal_circle_view);
        // Anchoring the pivot at the top edge makes the scaleY animation shrink the circle toward
        // its top rather than toward its centre.
        circleView.setPivotY(0);
    }

    @Override
    public void setStateListener(StateListener listener) {
        stateListener = listener;
    }

    @Override
    public void setExpanded(boolean expanded) {
        // Selected marks the collapsed state, and the click handler relies on this inversion to
        // toggle the card.
        arrowView.setSelected(!expanded);
        animateCircle(expanded);
    }

    private void animateCircle(boolean expanded) {
        circleView.animate().scaleY(expanded ? 1 : 0).setDuration(100).start();
    }

    @Override
    public void setGoalValue(String value) {
        circleView.setGoalValue(value);
    }

    @Override
    public void setCurrentValue(String value) {
        circleView.setCurrentValue(value);
    }

    @Override
    public void setAchievementPercentage(int percentage) {
        circleView.setAchievementPercentage(percentage);
    }

    @Override
    public void setType(int type) {
        // Type 1 gets the orange arrow and type 0 the green one. Any other value keeps the current
        // arrow image but is still passed to the circle view.
        if(type == 1) {
            arrowView.setImageResource(R.drawable.durec_live_goal_orange_vertical_arrow_selector);
        } else if(type == 0) {
            arrowView.setImageResource(R.drawable.durec_live_goal_green_vertical_arrow_selector);
        }
        circleView.setType(type);
    }

    @Override
    public View getView() {
        return this;
    }
}
