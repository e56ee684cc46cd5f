/*
 * Renders a collapsible goal card with a degree gauge and a "current/goal" line whose current part
 * is colored. Taps on the arrow container go to the StateListener. setExpanded drives both the
 * arrow's selected state and a 100 ms horizontal scale of the extensible region. setType picks the
 * label, arrow art, gauge mode and highlight color. Call setType and setGoalValue before
 * setCurrentValue, because only setCurrentValue builds the text, using whatever is stored at that
 * moment.
 */
package com.dorvito.screen.recorder.main.donation.ui.view;

import android.content.Context;
import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dorvito.capturefree.recorder.R;

public class GoalDegreeCard extends FrameLayout implements GoalCard {
    private ImageView arrowView;
    private View regionView;
    private GoalCard.StateListener stateListener;
    private TextView valueView;
    private GoalDegreeView degreeView;
    private TextView nameView;
    private String currentValue;
    private String goalValue;
    /**
     * Stays 0, a fully transparent color, until setType is called with 0 or 1.
     */
    private int highlightColor;

    public GoalDegreeCard(Context context) {
        this(context, null);
    }

    public GoalDegreeCard(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public GoalDegreeCard(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initViews();
    }

    private void initViews() {
        inflate(getContext(), R.layout.durec_promotion_channel_menu, this);
        // Reads the arrow's selected flag, which setExpanded keeps equal to "collapsed", and only
        // reports it; the state changes only through setExpanded. setStateListener must run before
        // the first tap, since the listener is called without a null check.
        findViewById(R.id.goal_degree_style_arrow_container).setOnClickListener(view -> {
            boolean collapsed = arrowView.isSelected();
            stateListener.onStateChanged(collapsed);
        });
        arrowView = (ImageView) findViewById(R.id.goal_degree_style_arrow);

        regionView = findViewById(R.id.goal_degree_extensible_region);
        // Pivot at the left edge, so collapsing shrinks the region toward its left side.
        regionView.setPivotX(0);

        degreeView = (GoalDegreeView) findViewById(R.id.goal_degree_view);
        nameView = (TextView) findViewById(R.id.goal_degree_name);
        valueView = (TextView) findViewById(R.id.goal_degree_value);
    }

    public void setDegreeSize(int width, int height) {
        // The new params replace the old ones outright, so any margins or weight the gauge had are
        // dropped.
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(width, height);
        degreeView.setLayoutParams(layoutParams);
    }

    @Override
    public void setStateListener(StateListener listener) {
        stateListener = listener;
    }

    @Override
    public void setExpanded(boolean expand) {
        // Selected marks the collapsed state, and the tap handler reads it back.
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
        // Goal "50" and current "12" give "12/50", and the span below colors characters 0 to 2,
        // the "12". A goal that was never set prints as "null".
        String text = String.format("%s/%s", currentValue, goalValue);
        SpannableString spannableString = new SpannableString(text);
        ForegroundColorSpan foregroundColorSpan = new ForegroundColorSpan(highlightColor);
        // value must be non-null, since its length bounds the span.
        spannableString.setSpan(foregroundColorSpan, 0, currentValue.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        valueView.setText(spannableString, TextView.BufferType.SPANNABLE);
    }

    @Override
    public void setAchievementPercentage(int percentage) {
        degreeView.setPercentage(percentage);
    }

    @Override
    public void setType(int type) {
        // Only types 1 and 0 change anything. Type 1 sets gauge mode 1 with orange, type 0 sets
        // mode 2 with green, and any other value leaves everything as it was.
        if (type == 1) {
            nameView.setText(String.format("%s: ",
                    getResources().getString(appstacks.message.R.string.Base_V21_Theme_AppCompat_Light_Dialog)));
            arrowView.setImageResource(R.drawable.durec_live_goal_orange_horizontal_arrow_selector);
            degreeView.setMode(1);
            highlightColor = Color.parseColor("#ff940d");
        } else if (type == 0) {
            nameView.setText(String.format("%s: ",
                    getResources().getString(appstacks.message.R.string.TextAppearance_Design_Tab)));
            arrowView.setImageResource(R.drawable.durec_live_goal_green_horizontal_arrow_selector);
            degreeView.setMode(2);
            highlightColor = Color.parseColor("#aeff00");
        }
    }

    @Override
    public View getView() {
        return this;
    }

}
