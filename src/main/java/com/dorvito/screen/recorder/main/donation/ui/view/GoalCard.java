/*
 * Contract for a collapsible card that shows current and goal values and reports arrow taps.
 */
package com.dorvito.screen.recorder.main.donation.ui.view;

import android.view.View;

public interface GoalCard {
    void setStateListener(StateListener listener);
    void setExpanded(boolean expand);
    void setGoalValue(String value);
    void setCurrentValue(String value);
    void setType(int type);
    View getView();
    void setAchievementPercentage(int percentage);


    interface StateListener {
        /**
         * In both cards shown, collapsed is the state when the tap happened; the card does not
         * change it itself.
         */
        void onStateChanged(boolean collapsed);
    }
}
