/*
 * Receives each GoalInfo that GoalInfoSource dispatches.
 */
package com.dorvito.screen.recorder.main.donation.goal;

/**
 * 目标列表监听器
 */

public interface GoalInfoListener {
    void onGoalInfoChanged(GoalInfo info);
}
