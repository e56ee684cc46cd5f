/*
 * Floating rank panel that neither takes focus nor receives touches. Its size comes from the
 * bubble width and donation component height preferences. The panel appears only when the caller's
 * flag and the third live option are both true. Its position is a stored fractional rect scaled by
 * the real display size.
 */
package com.dorvito.screen.recorder.main.donation.ui.floating;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Point;
import android.graphics.RectF;
import android.view.View;
import android.widget.FrameLayout;

import com.dorvito.screen.recorder.DuRecorderApplication;
import com.dorvito.screen.recorder.main.donation.goal.GoalInfo;
import com.dorvito.screen.recorder.main.donation.ui.view.DonationRankView;
import com.dorvito.screen.recorder.main.live.platforms.youtube.activity.tools.option.toggle.LiveOptionsNone;
import com.dorvito.screen.recorder.main.live.tools.LiveToolsPrefs;
import com.dorvito.screen.recorder.ui.FloatingWindow;
import com.dorvito.screen.recorder.utils.DeviceRomUtils;

import java.util.List;

public class DonationRankWindow extends FloatingWindow {

	private final DonationRankView rankView;

	public DonationRankWindow(Context context) {
		super(context);

		int width = LiveToolsPrefs.getInstance(context).getBubbleWidth(context);
		int height = LiveToolsPrefs.getInstance(context).getDonationComponentHeight(context);
		rankView = new DonationRankView(context);
		// The top-donation area preference is read once, at construction.
		rankView.setTopDonationAreaVisible(LiveToolsPrefs.getInstance(context).isTopMaxDonation());

		rankView.setLayoutParams(new FrameLayout.LayoutParams(width, height));
		setContent(rankView);

		setFocusable(false);
		setTouchable(false);

		setWidth(width);
		setHeight(height);
	}

	@Override
	public void show() {
		super.show();
		// The third option is passed as the flag and then checked again inside setRankVisible, so
		// after show the panel is visible exactly when that option is set.
		setRankVisible(LiveOptionsNone.getOptions(context).isThirdOptionSet());
		rankView.setExpanded(true);
	}


	public void setRankVisible(boolean visible) {
		// GONE unless both conditions hold. For example, a flag of true with the third option off
		// still hides the panel.
		rankView.setVisibility(!visible || !LiveOptionsNone.getOptions(context).isThirdOptionSet() ? View.GONE : View.VISIBLE);
	}

	public void updateRanks(List<GoalInfo> ranks) {
		rankView.setRanks(ranks);
	}

	//window position
	public void setOrientation(int orient) {
		int x;
		int y;
		// In portrait the left fraction is scaled by the shorter display side and the top fraction
		// by the longer one. In landscape this is reversed. For example, on a 1080x2340 display a
		// portrait rect at (0.1, 0.2) gives x = 108 and y = 468.
		Point screenSize = DeviceRomUtils.getRealDisplaySize(DuRecorderApplication.getAppContext());
		if (orient == Configuration.ORIENTATION_PORTRAIT) {
			RectF rectF = LiveToolsPrefs.getInstance(context).getInfoRectAlt(false);
			x = (int) (rectF.left * (Math.min(screenSize.x, screenSize.y)));
			y = (int) (rectF.top * (Math.max(screenSize.x, screenSize.y)));
		} else {
			RectF rectF = LiveToolsPrefs.getInstance(context).getInfoRect(false);
			x = (int) (rectF.left * (Math.max(screenSize.x, screenSize.y)));
			y = (int) (rectF.top * (Math.min(screenSize.x, screenSize.y)));
		}
		setPosition(x, y);
		refresh();
	}

	@Override
	public void dismiss() {
		// The view collapses before the window is removed, so the next show starts from the
		// collapsed state and then expands.
		rankView.setExpanded(false);
		super.dismiss();
	}

	@Override
	protected String getTag() {
		return this.getClass().getSimpleName();
	}
}
