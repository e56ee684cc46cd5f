/*
 * Builds and drives a pair of goal cards in one of five layouts. setStyle picks the card class,
 * sizes and orientation from a DonationStyles dimension array, converts the dp values to pixels,
 * adds both cards and then wires one shared StateListener, so it must run before any call that
 * touches the cards. After that, updateGoal sends values to one card or hides it. An arrow click
 * on either card expands or collapses both cards before notifying the outer listener.
 */
package com.dorvito.screen.recorder.main.donation.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.dorvito.screen.recorder.main.recorder.floatingwindow.WindowGeometry;

public class LiveGoalViewGroup extends LinearLayout {

    private GoalCard firstGoal;
    private GoalCard secondGoal;
    private GoalCard.StateListener stateChangeListener;

    public LiveGoalViewGroup(Context context) {
        this(context, null);
    }

    public LiveGoalViewGroup(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public LiveGoalViewGroup(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Style 1 stacks text cards, 2 puts circle cards side by side, 3 stacks colourful bars and 4
     * stacks degree cards. Any other value falls back to the default cards. In every branch the
     * first card gets type 0 and the second type 1, and the gap between them comes from index 2 of
     * the chosen array.
     */
    public void setStyle(int style) {
        if(style == 1) {
            int[] dimensions = DonationStyles.dimensionsB;
            // Unqualified LayoutParams here resolve to LinearLayout.LayoutParams. Width wraps the
            // card's content and only the height is fixed, from dimensionsB[4].
            int cardHeight = WindowGeometry.dpToPx(getContext(), dimensions[4]);

            firstGoal = new GoalTextCard(getContext());
            firstGoal.setType(0);
            LayoutParams firstGoalParams = new LayoutParams(LayoutParams.WRAP_CONTENT, cardHeight);
            // addView appends, so children added by an earlier setStyle call stay in place and the
            // fields then point at the newest pair.
            addView(firstGoal.getView(), firstGoalParams);

            secondGoal = new GoalTextCard(getContext());
            secondGoal.setType(1);
            LayoutParams secondGoalParams = new LayoutParams(LayoutParams.WRAP_CONTENT, cardHeight);
            secondGoalParams.topMargin = WindowGeometry.dpToPx(getContext(), dimensions[2]);
            addView(secondGoal.getView(), secondGoalParams);

            setOrientation(VERTICAL);
        } else if(style == 2) {
            int[] dimensions = DonationStyles.dimensionsC;
            // Circle cards get a fixed size of dimensionsC[3] by dimensionsC[1] and sit in a row,
            // so the gap is a left margin rather than a top margin.
            int cardWidth = WindowGeometry.dpToPx(getContext(), dimensions[3]);
            int cardHeight = WindowGeometry.dpToPx(getContext(), dimensions[1]);

            firstGoal = new CircleStyleGoalView(getContext());
            firstGoal.setType(0);
            LinearLayout.LayoutParams firstGoalParams = new LinearLayout.LayoutParams(cardWidth, cardHeight);
            addView(firstGoal.getView(), firstGoalParams);

            secondGoal = new CircleStyleGoalView(getContext());
            secondGoal.setType(1);
            LinearLayout.LayoutParams secondGoalParams = new LinearLayout.LayoutParams(cardWidth, cardHeight);
            secondGoalParams.leftMargin = WindowGeometry.dpToPx(getContext(), dimensions[2]);
            addView(secondGoal.getView(), secondGoalParams);

            setOrientation(HORIZONTAL);
        } else if(style == 3) {
            int[] dimensions = DonationStyles.dimensionsD;
            // Width comes from dimensionsD[0], the same value ColourfulGoalView uses to size its
            // bar, so the bar range matches the card.
            int cardWidth = WindowGeometry.dpToPx(getContext(), dimensions[0]);
            int cardHeight = WindowGeometry.dpToPx(getContext(), dimensions[4]);

            firstGoal = new ColourfulGoalView(getContext());
            firstGoal.setType(0);
            LinearLayout.LayoutParams firstGoalParams = new LinearLayout.LayoutParams(cardWidth, cardHeight);
            addView(firstGoal.getView(), firstGoalParams);

            secondGoal = new ColourfulGoalView(getContext());
            secondGoal.setType(1);
            LinearLayout.LayoutParams secondGoalParams = new LinearLayout.LayoutParams(cardWidth, cardHeight);
            secondGoalParams.topMargin = WindowGeometry.dpToPx(getContext(), dimensions[2]);
            addView(secondGoal.getView(), secondGoalParams);

            setOrientation(VERTICAL);
        } else if(style == 4) {
            int[] dimensions = DonationStyles.dimensionsE;
            int cardHeight = WindowGeometry.dpToPx(getContext(), dimensions[5]);

            firstGoal = new GoalDegreeCard(getContext());
            // setDegreeSize exists only on GoalDegreeCard, so the next statement casts to reach it
            // and passes dimensionsE[3] and dimensionsE[4] in pixels.
            firstGoal.setType(0);
            ((GoalDegreeCard) firstGoal).setDegreeSize(WindowGeometry.dpToPx(getContext(), dimensions[3]),
                    WindowGeometry.dpToPx(getContext(), dimensions[4]));
            LayoutParams firstGoalParams = new LayoutParams(LayoutParams.WRAP_CONTENT, cardHeight);
            addView(firstGoal.getView(), firstGoalParams);

            secondGoal = new GoalDegreeCard(getContext());
            secondGoal.setType(1);
            ((GoalDegreeCard) secondGoal).setDegreeSize(WindowGeometry.dpToPx(getContext(), dimensions[3]),
                    WindowGeometry.dpToPx(getContext(), dimensions[4]));
            LayoutParams secondGoalParams = new LayoutParams(LayoutParams.WRAP_CONTENT, cardHeight);
            secondGoalParams.topMargin = WindowGeometry.dpToPx(getContext(), dimensions[2]);
            addView(secondGoal.getView(), secondGoalParams);

            setOrientation(VERTICAL);
        } else {
            int[] dimensions = DonationStyles.dimensionsA;
            // dimensionsA[0] is also the width DefaultGoalView uses for its bar, which keeps the
            // bar inside the card.
            int cardWidth = WindowGeometry.dpToPx(getContext(), dimensions[0]);
            int cardHeight = WindowGeometry.dpToPx(getContext(), dimensions[4]);

            firstGoal = new DefaultGoalView(getContext());
            firstGoal.setType(0);
            LinearLayout.LayoutParams firstGoalParams = new LinearLayout.LayoutParams(cardWidth, cardHeight);
            addView(firstGoal.getView(), firstGoalParams);

            secondGoal = new DefaultGoalView(getContext());
            secondGoal.setType(1);
            LinearLayout.LayoutParams secondGoalParams = new LinearLayout.LayoutParams(cardWidth, cardHeight);
            secondGoalParams.topMargin = WindowGeometry.dpToPx(getContext(), dimensions[2]);
            addView(secondGoal.getView(), secondGoalParams);

            setOrientation(VERTICAL);
        }

        // This has to run after both cards exist, because the listener refers to both fields.
        bindStateListeners();
    }

    private void bindStateListeners() {
        // One listener instance serves both cards, so a click on either arrow sets the same state
        // on both before it is forwarded.
        GoalCard.StateListener listener = new GoalCard.StateListener() {
            @Override
            public void onStateChanged(boolean expanded) {
                firstGoal.setExpanded(expanded);
                secondGoal.setExpanded(expanded);

                // The outer listener is optional; without it the cards still toggle.
                if(stateChangeListener != null) {
                    stateChangeListener.onStateChanged(expanded);
                }
            }
        };

        firstGoal.setStateListener(listener);
        secondGoal.setStateListener(listener);
    }

    public void setStateChangeListener(GoalCard.StateListener listener) {
        stateChangeListener = listener;
    }

    public void clearGoal(int type) {
        // A null goal takes the hide branch in updateGoal, so the card becomes invisible and the
        // other arguments are ignored.
        updateGoal(type, null, null, 0);
    }

    // Type 0 updates the second card, type 1 the first one
    public void updateGoal(int type, String goal, String value, int percentage) {
        // Types other than 0 and 1 do nothing. A null goal hides the card with INVISIBLE, which
        // keeps its space so the other card does not shift. Otherwise the card is shown and gets
        // the percentage, goal and current value in that order. The goal comes before the current
        // value because ColourfulGoalView and DefaultGoalView build their text when the current
        // value arrives.
        switch(type) {
            case 0:
                if(goal == null) {
                    secondGoal.getView().setVisibility(INVISIBLE);
                } else {
                    secondGoal.getView().setVisibility(VISIBLE);
                    secondGoal.setAchievementPercentage(percentage);
                    secondGoal.setGoalValue(goal);
                    secondGoal.setCurrentValue(value);
                }
                break;
            case 1:
                if(goal == null) {
                    firstGoal.getView().setVisibility(INVISIBLE);
                } else {
                    firstGoal.getView().setVisibility(VISIBLE);
                    firstGoal.setAchievementPercentage(percentage);
                    firstGoal.setGoalValue(goal);
                    firstGoal.setCurrentValue(value);
                }
                break;
        }
    }


}
