/*
 * Owns a single static rank window that is created on show. While shown, the window receives rank
 * lists from DonationRankManager through a listener. hide removes the listener and drops the
 * window, so the next show builds a fresh one at the current orientation.
 */
package com.dorvito.screen.recorder.main.donation.ui.floating;

import android.content.res.Configuration;

import com.dorvito.screen.recorder.DuRecorderApplication;
import com.dorvito.screen.recorder.main.donation.goal.GoalInfo;
import com.dorvito.screen.recorder.main.donation.overlay.DonationRankManager;

import java.util.List;

public class DonationRankController {

	private static DonationRankWindow rankWindow;
	private static int orientation = Configuration.ORIENTATION_PORTRAIT;

	/**
	 * The same listener instance is kept in a field so that removeListener in hide matches the
	 * instance that show added.
	 */
	private static DonationRankManager.RankListener listener = ranks -> pushRanks(ranks);

	public static void onConfigurationChanged(Configuration newConfig) {
		orientation = newConfig.orientation;
		if (rankWindow != null) {
			rankWindow.setOrientation(orientation);
		}
	}

	public static void show() {
		ensureWindow();
		rankWindow.show();
		// The listener is registered after the window exists, so the first pushed ranks have
		// somewhere to go.
		DonationRankManager.getInstance().addListener(listener);
	}

	private static void pushRanks(List<GoalInfo> ranks) {
		if (rankWindow != null) {
			rankWindow.updateRanks(ranks);
		}
	}

	public static void setVisible(boolean flag) {
		if (rankWindow != null) {
			// The position is reapplied before visibility changes, in case the orientation changed
			// while the window was hidden.
			rankWindow.setOrientation(orientation);
			rankWindow.setRankVisible(flag);
		}
	}

	public static void hide() {
		DonationRankManager.getInstance().removeListener(listener);
		if (rankWindow != null) {
			rankWindow.dismiss();
			// Clearing the field makes ensureWindow build a new window on the next show.
			rankWindow = null;
		}
	}

	private static void ensureWindow() {
		if (rankWindow == null) {
			rankWindow = new DonationRankWindow(DuRecorderApplication.getAppContext());
			rankWindow.setOrientation(orientation);
		}
	}
}
