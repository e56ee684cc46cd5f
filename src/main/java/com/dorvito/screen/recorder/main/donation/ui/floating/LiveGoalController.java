/*
 * Lazily created singleton that drives a floating goal bar with two goal slots, 0 and 1. show
 * registers with GoalDataHelper and starts its updates if they are not already running. hide
 * removes the listener, discards the window and stops the updates. Incoming goals are cached in
 * infoZero and infoOne, so setEnabled(true) can push them again. Slot 0 gets content only when the
 * stored pea value is non-empty and any live option is set. Slot 1 gets content only when the
 * fourth option is set. Otherwise a slot is cleared with nulls.
 */
package com.dorvito.screen.recorder.main.donation.ui.floating;

import android.content.res.Configuration;
import android.text.TextUtils;

import com.dorvito.screen.recorder.DuRecorderApplication;
import com.dorvito.screen.recorder.main.donation.overlay.GoalDataHelper;
import com.dorvito.screen.recorder.main.live.platforms.youtube.activity.tools.option.toggle.LiveOptionsNone;
import com.dorvito.screen.recorder.main.live.tools.LiveToolsPrefs;
import com.dorvito.screen.recorder.main.miui.PermissionGuideProvider;

public class LiveGoalController {
	private static volatile LiveGoalController instance;

	public static LiveGoalController getInstance() {
		if (instance == null) {
			synchronized (LiveGoalController.class) {
				if (instance == null) {
					instance = new LiveGoalController();
				}
			}
		}
		return instance;
	}

	/**
	 * The window and orientation are static so that the static onConfigurationChanged can reach
	 * them.
	 */
	private static LiveGoalFloatingWindow goalWindow;
	private GoalDataHelper.GoalData infoZero;
	private GoalDataHelper.GoalData infoOne;
	private static volatile int orientation = Configuration.ORIENTATION_PORTRAIT;
	private boolean enabled = true;

	private LiveGoalController() {
	}

	/**
	 * The lambda parameters shadow the cached fields. Each non-null value is routed through
	 * updateGoal, which copies it into the cache.
	 */
	private GoalDataHelper.GoalDataListener donationListener = (infoZero, infoOne) -> {
		if (infoZero != null) {
			updateGoal(infoZero.type, infoZero.targetText, infoZero.label, infoZero.percent);
		}
		if (infoOne != null) {
			updateGoal(infoOne.type, infoOne.targetText, infoOne.label, infoOne.percent);
		}
	};

	public void updateGoal(int type, final String targetText, final String label, final int percent) {
		// The field is read once, so the rest of the call works on one reference even if hide
		// clears the field meanwhile.
		LiveGoalFloatingWindow window = goalWindow;
		if (window == null) {
			return;
		}
		// Without the guide's permission, the target text is blanked while the label and percent
		// still go to the window. Nothing is cached, and the enabled flag is not checked.
		if (!PermissionGuideProvider.getCurrentGuide().isPermissionGranted(DuRecorderApplication.getAppContext())) {
			window.updateGoal(type, null, label, percent);
			return;
		}
		// Types other than 0 and 1 are ignored.
		if (type == 0) {
			if (infoZero == null) {
				infoZero = new GoalDataHelper.GoalData();
			}
			infoZero.type = 0;
			infoZero.label = label;
			infoZero.targetText = targetText;
			infoZero.percent = percent;
			pushInfo(window, 0, infoZero);
		} else if (type == 1) {
			if (infoOne == null) {
				infoOne = new GoalDataHelper.GoalData();
			}
			infoOne.type = 1;
			infoOne.label = label;
			infoOne.targetText = targetText;
			infoOne.percent = percent;
			pushInfo(window, 1, infoOne);
		}
	}

	private void showWindow() {
		// Because && binds tighter than ||, the window shows when slot 0's conditions hold or when
		// the fourth option is set, that is, whenever at least one slot can have content.
		if (!TextUtils.isEmpty(LiveToolsPrefs.getInstance(DuRecorderApplication.getAppContext()).getPeaValue()) && LiveOptionsNone.getOptions(DuRecorderApplication.getAppContext()).isAnyOptionSet()
				|| LiveOptionsNone.getOptions(DuRecorderApplication.getAppContext()).isFourthOptionSet()) {
			goalWindow.setOrientation(orientation);
			goalWindow.show();
		}
	}

	public synchronized void show() {
		// The listener is added before updates start, so the first data reaches it.
		GoalDataHelper.getInstance().addListener(donationListener);
		if (goalWindow == null) {
			goalWindow = new LiveGoalFloatingWindow(DuRecorderApplication.getAppContext());
		}
		showWindow();
		// Updates are started only when they are not already running.
		if (!GoalDataHelper.getInstance().isRunning()) {
			GoalDataHelper.getInstance().startUpdates();
		}
	}

	public synchronized void hide() {
		GoalDataHelper.getInstance().removeListener(donationListener);
		if (goalWindow != null) {
			goalWindow.dismiss();
			goalWindow = null;
		}
		if (GoalDataHelper.getInstance().isRunning()) {
			GoalDataHelper.getInstance().stopUpdates();
		}
	}

	/**
	 * Disabling only dismisses the window, keeping it and the cached goals. While disabled,
	 * pushInfo drops updates, but updateGoal still caches them. Enabling pushes both cached slots
	 * again, where null clears a slot, and then shows the window under the same option check.
	 */
	public synchronized void setEnabled(boolean enabled) {
		this.enabled = enabled;
		LiveGoalFloatingWindow window = goalWindow;
		if (window != null) {
			if (!enabled) {
				window.dismiss();
			} else {
				pushInfo(window, 0, infoZero);
				pushInfo(window, 1, infoOne);
				showWindow();
			}
		}
	}

	private void pushInfo(LiveGoalFloatingWindow window, int type, GoalDataHelper.GoalData info) {
		if (!enabled) {
			return;
		}
		if (type == 0) {
			// A null entry, such as a slot with no data received yet, clears the slot instead of
			// leaving stale text.
			if (TextUtils.isEmpty(LiveToolsPrefs.getInstance(DuRecorderApplication.getAppContext()).getPeaValue()) || !LiveOptionsNone.getOptions(DuRecorderApplication.getAppContext()).isAnyOptionSet() || info == null) {
				window.updateGoal(0, null, null, 0);
			} else {
				window.updateGoal(0, info.targetText, info.label, info.percent);
			}
		} else {
			if (!LiveOptionsNone.getOptions(DuRecorderApplication.getAppContext()).isFourthOptionSet() || info == null) {
				window.updateGoal(1, null, null, 0);
			} else {
				window.updateGoal(1, info.targetText, info.label, info.percent);
			}
		}
	}

	//configurationChanged
	public static void onConfigurationChanged(Configuration newConfig) {
		orientation = newConfig.orientation;
		if (goalWindow != null) {
			goalWindow.setOrientation(orientation);
		}
	}
}
