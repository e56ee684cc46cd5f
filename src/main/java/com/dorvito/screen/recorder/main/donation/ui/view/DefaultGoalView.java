/*
 * A goal card with a name label, a "current/goal" text and a progress bar, inside a region that
 * collapses horizontally toward its left edge. Goal and current values are cached, and the text is
 * rebuilt only in setCurrentValue, so the goal must be set first. The bar's full width is the card
 * width from DonationStyles.dimensionsA minus the arrow size, and setAchievementPercentage scales
 * that width linearly. A selected arrow means collapsed, and a click passes that flag to the
 * listener, which turns it into the opposite state.
 */
package com.dorvito.screen.recorder.main.donation.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dorvito.capturefree.recorder.R;
import com.dorvito.screen.recorder.main.recorder.floatingwindow.WindowGeometry;

public class DefaultGoalView extends FrameLayout implements GoalCard {

    private StateListener stateListener;

    private String goalValue; // Goal amount or fan numbers
    private String currentValue; // Current amount or fan numbers

    private ImageView arrowView;
    private TextView nameText;
    private TextView valueText;
    private View extensibleRegion;
    private View percentageView;

    private int maxWidth;
    public DefaultGoalView(Context context) {
        this(context, null);
    }

    public DefaultGoalView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DefaultGoalView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    private void initView() {
        inflate(getContext(), R.layout.durec_promotion_activity, this);
        findViewById(R.id.goal_default_style_arrow_container).setOnClickListener(v -> {
            boolean selected = arrowView.isSelected();
            stateListener.onStateChanged(selected);
        });
        arrowView = findViewById(R.id.goal_default_style_arrow);
        extensibleRegion = findViewById(R.id.goal_default_extensible_region);
        // The left-edge pivot keeps the region anchored while scaleX shrinks it to nothing.
        extensibleRegion.setPivotX(0);
        percentageView = findViewById(R.id.goal_default_percentage);
        int arrowWidth = getResources().getDimensionPixelSize(R.dimen.durec_live_goal_arrow_size);
        int totalWidth = WindowGeometry.dpToPx(getContext(), DonationStyles.dimensionsA[0]);
        // This is the bar width at 100 % in pixels; it is fixed at construction and does not
        // follow later size changes.
        maxWidth = totalWidth - arrowWidth;
        nameText = findViewById(R.id.goal_default_name);
        valueText = findViewById(R.id.goal_default_value);
    }

    @Override
    public void setStateListener(StateListener listener) {
        stateListener = listener;
    }

    @Override
    public void setExpanded(boolean expanded) {
        arrowView.setSelected(!expanded);
        animateRegion(expanded);
    }

    private void animateRegion(boolean expanded) {
        extensibleRegion.animate().scaleX(expanded ? 1 : 0).setDuration(100).start();
    }

    @Override
    public void setGoalValue(String goalValue) {
        this.goalValue = goalValue;
    }

    @Override
    public void setCurrentValue(String currentValue) {
        this.currentValue = currentValue;
        // The text reads the cached goal field, so setGoalValue must come first, or the old goal
        // (or "null") is shown until the next update.
        valueText.setText(String.format("%s/%s", this.currentValue, goalValue));
    }

    @Override
    public void setAchievementPercentage(int percentage) {
        // Width is maxWidth scaled by the percentage and truncated: 300 px at 30 % gives 90 px.
        // Height -1 is MATCH_PARENT. These new params replace the ones from the layout, so the bar
        // view has to sit in a RelativeLayout.
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                (int) (maxWidth * (percentage / 100f)), -1);
        percentageView.setLayoutParams(layoutParams);
    }

    @Override
    public void setType(int type) {
        // Types 1 and 0 set the label, arrow and bar drawable as one set. Any other value changes
        // none of them.
        if(type == 1) {
            nameText.setText(getResources().getString(appstacks.message.R.string.Base_V21_Theme_AppCompat_Light_Dialog));
            arrowView.setImageResource(R.drawable.durec_live_goal_yellow_horizontal_arrow_selector);
            percentageView.setBackgroundResource(R.drawable.durec_live_goal_default_donation_progress_foreground);
        } else if(type == 0){
            nameText.setText(getResources().getString(appstacks.message.R.string.TextAppearance_Design_Tab));
            arrowView.setImageResource(R.drawable.durec_live_goal_orange_horizontal_arrow_selector);
            percentageView.setBackgroundResource(R.drawable.durec_live_goal_default_subscription_progress_foreground);
        }
    }

    @Override
    public View getView() {
        return this;
    }
}
