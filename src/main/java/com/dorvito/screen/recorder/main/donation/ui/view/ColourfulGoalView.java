/*
 * A goal card that shows an icon, a "current/goal" text and a horizontal progress bar inside a
 * region that folds toward its left edge. Goal and current values are cached, and the text is
 * rebuilt only when setCurrentValue runs, so callers set the goal first. The bar's pixel range
 * comes from the card width in DonationStyles.dimensionsD, minus the arrow and a fixed padding.
 * Expansion works as in the other cards: a selected arrow means collapsed, and a click reports
 * that flag so the listener turns it into the opposite state.
 */
package com.dorvito.screen.recorder.main.donation.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorvito.capturefree.recorder.R;
import com.dorvito.screen.recorder.main.recorder.floatingwindow.WindowGeometry;

public class ColourfulGoalView extends FrameLayout implements GoalCard{

    private StateListener stateListener;

    private String goalValue; // Goal amount or fan numbers
    private String currentValue; // Current amount or fan numbers

    private ImageView arrowView;
    private ImageView iconView;
    private TextView valueText;
    private View extensibleRegion;
    private View percentageView;

    private int barMaxWidth;
    private int basePadding;

    public ColourfulGoalView(Context context) {
        this(context, null);
    }

    public ColourfulGoalView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ColourfulGoalView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    private void initView() {
        inflate(getContext(), R.layout.durec_live_goal_text_style_layout, this);
        findViewById(R.id.goal_colourful_style_arrow_container).setOnClickListener(v -> {
            boolean selected = arrowView.isSelected();
            stateListener.onStateChanged(selected);
        });
        arrowView = findViewById(R.id.goal_colourful_style_arrow);
        extensibleRegion = findViewById(R.id.goal_colourful_extensible_region);
        // With the pivot at x=0 the left edge stays fixed while scaleX collapses the region.
        extensibleRegion.setPivotX(0);
        percentageView = findViewById(R.id.goal_colourful_percentage);

        int barWidth = WindowGeometry.dpToPx(getContext(), DonationStyles.dimensionsD[0]);
        int arrowWidth = getResources().getDimensionPixelSize(R.dimen.durec_live_goal_arrow_size);
        basePadding = WindowGeometry.dpToPx(getContext(), 16.5f);
        // This is the widest bar in pixels: card width minus arrow width minus padding, all worked
        // out once here from dp values.
        barMaxWidth = barWidth - arrowWidth - basePadding;
        iconView = findViewById(R.id.goal_colourful_icon);
        valueText = findViewById(R.id.goal_colourful_value);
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
        // The text uses the cached goal, so a goal set after this call appears only on the next
        // current-value update. A null field prints as "null".
        valueText.setText(String.format("%s/%s", this.currentValue, goalValue));
    }

    @Override
    public void setAchievementPercentage(int percentage) {
        // Only the part above basePadding scales with the percentage. With barMaxWidth 200 px and
        // basePadding 33 px, 50 % gives (200 - 33) * 0.5 = 83.5, cut to 83, plus 33 = 116 px. At 0
        // % the bar is still 33 px wide.
        int achievedWidth = (int) ((barMaxWidth - basePadding) * (percentage / 100f));
        achievedWidth += basePadding;
        // The cast needs the percentage view's params to be FrameLayout.LayoutParams; otherwise it
        // throws ClassCastException.
        LayoutParams layoutParams = (LayoutParams) percentageView.getLayoutParams();
        // At 100 % or more the bar fills its parent instead of using the computed width.
        layoutParams.width = percentage >= 100 ? LayoutParams.MATCH_PARENT : achievedWidth;
        percentageView.setLayoutParams(layoutParams);
    }

    @Override
    public void setType(int type) {
        // Types 1 and 0 each swap the icon, bar drawable and arrow together. Any other value
        // leaves all three unchanged.
        if(type == 1) {
            iconView.setImageResource(R.drawable.durec_live_tools_live_info);
            percentageView.setBackgroundResource(R.drawable.durec_live_goal_colourful_donation_progress_foreground);
            arrowView.setImageResource(R.drawable.durec_live_goal_yellow_horizontal_arrow_selector);
        } else if(type == 0){
            iconView.setImageResource(R.drawable.durec_live_tools_camera_press);
            percentageView.setBackgroundResource(R.drawable.durec_live_goal_colourful_subscription_progress_foreground);
            arrowView.setImageResource(R.drawable.durec_live_goal_blue_arrow_selector);
        }
    }

    @Override
    public View getView() {
        return this;
    }
}
