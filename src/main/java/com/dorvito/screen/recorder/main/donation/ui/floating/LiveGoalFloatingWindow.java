/*
 * Floating goal bar that wraps a LiveGoalViewGroup whose style follows the live version code.
 * Collapsing the bar shrinks the window to the arrow size, in height for style two and in width
 * otherwise. Expanding restores wrap-content. updateGoal, show, dismiss and setOrientation all do
 * their work later through ThreadUtils.post rather than on the caller's stack.
 */
package com.dorvito.screen.recorder.main.donation.ui.floating;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Point;
import android.graphics.RectF;
import android.widget.FrameLayout;

import com.dorvito.capturefree.recorder.R;
import com.dorvito.screen.recorder.DuRecorderApplication;
import com.dorvito.screen.recorder.main.donation.ui.view.DonationStyles;
import com.dorvito.screen.recorder.main.donation.ui.view.LiveGoalViewGroup;
import com.dorvito.screen.recorder.main.live.common.analytics.LiveReport;
import com.dorvito.screen.recorder.main.live.platforms.youtube.analytics.YouTubeLiveSettings;
import com.dorvito.screen.recorder.main.live.tools.LiveToolsPrefs;
import com.dorvito.screen.recorder.ui.FloatingWindow;
import com.dorvito.screen.recorder.utils.DeviceRomUtils;
import com.dorvito.screen.recorder.utils.Logger;
import com.dorvito.screen.recorder.utils.ThreadUtils;

public class LiveGoalFloatingWindow extends FloatingWindow {

	private final LiveGoalViewGroup goalView;
	private final int arrowSize;
	private volatile int orientation;

	public LiveGoalFloatingWindow(Context context) {
		super(context);

		// The arrow size is in whole pixels and is used as the collapsed window extent.
		this.arrowSize = context.getResources().getDimensionPixelOffset(R.dimen.durec_live_goal_arrow_size);
		// The style check runs once, and the toggle listener captures the result, which decides
		// which dimension collapses.
		boolean style2 = DonationStyles.isStyleTwo(YouTubeLiveSettings.getInstance(context).getLiveVersionCode());

		goalView = new LiveGoalViewGroup(context);
		goalView.setStyle(YouTubeLiveSettings.getInstance(context).getLiveVersionCode());
		goalView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT));
		setContent(goalView);

		// Each toggle is reported, then the window is resized and refresh applies the new size.
		goalView.setStateChangeListener(open -> {
			LiveReport.reportGoalBarToggle(open);

			if (style2) {
				if (open) {
					setHeight(FrameLayout.LayoutParams.WRAP_CONTENT);
				} else {
					setHeight(arrowSize);
				}
			} else {
				if (open) {
					setWidth(FrameLayout.LayoutParams.WRAP_CONTENT);
				} else {
					setWidth(arrowSize);
				}
			}
			refresh();
		});
		// The window starts at wrap-content in both dimensions, matching the expanded state.
		setWidth(FrameLayout.LayoutParams.WRAP_CONTENT);
		setHeight(FrameLayout.LayoutParams.WRAP_CONTENT);
	}

	public void updateGoal(int type, final String targetText, final String label, final int percent) {
		ThreadUtils.post(() -> {
			Logger.info("LiveGoalFloatingWindow", "update");
			// The percent is clamped to 0..100, so 130 becomes 100 and -5 becomes 0.
			goalView.updateGoal(type, targetText, label, Math.max(Math.min(percent, 100), 0));
		});
	}

	@Override
	public void show() {
		ThreadUtils.post(LiveGoalFloatingWindow.super::show);
	}

	@Override
	public void dismiss() {
		ThreadUtils.post(() -> {
			Logger.info("LiveGoalFloatingWindow", "dismiss");
			LiveGoalFloatingWindow.super.dismiss();
		});
	}

	@Override
	protected String getTag() {
		return this.getClass().getSimpleName();
	}


	//window position
	public void setOrientation(int orient) {
		ThreadUtils.post(() -> {
			LiveGoalFloatingWindow.this.orientation = orient;
			int x;
			int y;
			Point screenSize = DeviceRomUtils.getRealDisplaySize(DuRecorderApplication.getAppContext());
			// Same scaling as the rank window, using goal rects. For example, on a 2340x1080
			// display in landscape a rect at (0.5, 0.1) gives x = 1170 and y = 108.
			if (orient == Configuration.ORIENTATION_PORTRAIT) {
				RectF rectF = LiveToolsPrefs.getInstance(context).getGoalRectAlt(false);
				x = (int) (rectF.left * (Math.min(screenSize.x, screenSize.y)));
				y = (int) (rectF.top * (Math.max(screenSize.x, screenSize.y)));
			} else {
				RectF rectF = LiveToolsPrefs.getInstance(context).getGoalRect(false);
				x = (int) (rectF.left * (Math.max(screenSize.x, screenSize.y)));
				y = (int) (rectF.top * (Math.min(screenSize.x, screenSize.y)));
			}
			setPosition(x, y);
			refresh();
		});
	}
}
