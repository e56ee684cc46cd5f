/*
 * Text-only variant of the collapsible goal card. Taps on the arrow container are reported to the
 * StateListener. setExpanded flips the arrow's selected state and scales the extensible region
 * over 100 ms. The value line shows plain "current/goal" text. setGoalValue must come before
 * setCurrentValue, because the text is composed only when the current value is set.
 */
package com.dorvito.screen.recorder.main.donation.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorvito.capturefree.recorder.R;

public class GoalTextCard extends FrameLayout implements GoalCard {
    private ImageView arrowView;
    private View regionView;
    private GoalCard.StateListener stateListener;
    private TextView valueView;
    private TextView nameView;
    private String currentValue;
    private String goalValue;

    public GoalTextCard(Context context) {
        this(context, null);
    }

    public GoalTextCard(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public GoalTextCard(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initViews();
    }

    private void initViews() {
        inflate(getContext(), R.layout.durec_promotion_main_card, this);
        // Reports the arrow's selected flag, which setExpanded keeps equal to "collapsed".
        // setStateListener must be called before the first tap, because the listener is invoked
        // without a null check.
        findViewById(R.id.goal_text_style_arrow_container).setOnClickListener(view -> {
            boolean collapsed = arrowView.isSelected();
            stateListener.onStateChanged(collapsed);
        });
        arrowView = (ImageView) findViewById(R.id.goal_text_style_arrow);

        regionView = findViewById(R.id.goal_text_extensible_region);
        // Left pivot, so the region shrinks toward its left edge when collapsed.
        regionView.setPivotX(0);

        nameView = (TextView) findViewById(R.id.goal_text_name);
        valueView = (TextView) findViewById(R.id.goal_text_value);
    }

    @Override
    public void setStateListener(StateListener listener) {
        stateListener = listener;
    }

    @Override
    public void setExpanded(boolean expand) {
        // Selected marks the collapsed state; the region scales to 1 when open and to 0 when
        // closed.
        arrowView.setSelected(!expand);
        animateRegion(expand);
    }

    private void animateRegion(boolean open) {
        regionView.animate()
                .scaleX(open ? 1.0f : 0.f)
                .setDuration(100)
                .start();
    }

    @Override
    public void setGoalValue(String value) {
        goalValue = value;
    }

    @Override
    public void setCurrentValue(String value) {
        currentValue = value;
        // With goal "50" and current "12" this shows "12/50"; a goal that was never set shows as
        // "null".
        valueView.setText(String.format("%s/%s", currentValue, goalValue));
    }

    @Override
    public void setAchievementPercentage(int percentage) {
        // no use
    }

    @Override
    public void setType(int type) {
        // Both known types set the same arrow art and differ only in the label; any other value
        // changes nothing.
        if (type == 1) {
            nameView.setText(String.format("%s: ",
                    getResources().getString(appstacks.message.R.string.Base_V21_Theme_AppCompat_Light_Dialog)));
            arrowView.setImageResource(R.drawable.durec_live_goal_white_arrow_selector);
        } else if (type == 0) {
            nameView.setText(String.format("%s: ",
                    getResources().getString(appstacks.message.R.string.TextAppearance_Design_Tab)));
            arrowView.setImageResource(R.drawable.durec_live_goal_white_arrow_selector);
        }
    }

    @Override
    public View getView() {
        return this;
    }

}
