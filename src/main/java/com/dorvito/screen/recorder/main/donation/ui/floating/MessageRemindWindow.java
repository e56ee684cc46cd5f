/*
 * Window the size of the screen that neither takes focus nor receives touches. Inside it, a
 * MessageRemindView is placed at an anchor point. showMessage posts work that refreshes the
 * orientation and size, fills and measures the view, computes its position from the anchor rect,
 * and shows the window. The anchor rect must be set before the first showMessage, as
 * DonationFloatController does.
 */
package com.dorvito.screen.recorder.main.donation.ui.floating;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.RectF;
import android.view.View;

import com.dorvito.screen.recorder.main.donation.goal.GoalInfo;
import com.dorvito.screen.recorder.main.donation.ui.view.MessageRemindView;
import com.dorvito.screen.recorder.ui.FloatingWindow;
import com.dorvito.screen.recorder.utils.DeviceRomUtils;
import com.dorvito.screen.recorder.utils.ThreadUtils;

public class MessageRemindWindow extends FloatingWindow {

	private final Context windowContext;
	private int orientation;
	private final MessageRemindView view;
	/**
	 * Holds fractions of the screen size. If all four values are -1, the message is centered.
	 * Portrait uses left/top, and every other orientation uses right/bottom.
	 */
	private RectF anchorRect;

	public MessageRemindWindow(Context context) {
		super(context);
		this.windowContext = context;
		view = new MessageRemindView(context);
		setContent(view);
		setFocusable(false);
		setTouchable(false);
		setWidth(DeviceRomUtils.getScreenWidth(context));
		setHeight(DeviceRomUtils.getScreenHeight(context));
	}

	public void showMessage(GoalInfo info) {
		ThreadUtils.post(() ->
		{
			positionMessage(info);
		});
	}

	@Override
	public void dismiss() {
		ThreadUtils.post(MessageRemindWindow.super::dismiss);
	}

	private void positionMessage(GoalInfo info) {

		// The current orientation is reapplied so the window matches the current screen dimensions
		// before measuring.
		setOrientation(orientation);

		view.updateMessage(info);

		int screenW = DeviceRomUtils.getScreenWidth(this.windowContext);
		int screenH = DeviceRomUtils.getScreenHeight(this.windowContext);

		int maxW = DeviceRomUtils.getScreenWidth(windowContext);
		int maxH = DeviceRomUtils.getScreenHeight(windowContext);
		// AT_MOST caps the measured content at the screen size.
		view.measure(
				View.MeasureSpec.makeMeasureSpec(maxW, View.MeasureSpec.AT_MOST),
				View.MeasureSpec.makeMeasureSpec(maxH, View.MeasureSpec.AT_MOST));

		int contentWidth = view.getMeasuredWidth();
		int contentHeight = view.getMeasuredHeight();

		int x;
		int y;
		// Centered case example: a maxW of 1080 and a content width of 600 give x = 240.
		if (anchorRect.left == -1 && anchorRect.top == -1 && anchorRect.right == -1 && anchorRect.bottom == -1) {
			x = (maxW - contentWidth) / 2;
			y = (maxH - contentHeight) / 2;
		} else {
			if (orientation == Configuration.ORIENTATION_PORTRAIT) {
				x = (int) (maxW * anchorRect.left);
				y = (int) (maxH * anchorRect.top);
			} else {
				x = (int) (maxW * anchorRect.right);
				y = (int) (maxH * anchorRect.bottom);
			}
		}
		// Content is pulled back so that its right and bottom edges stay on screen. For example, x
		// = 900 with a width of 400 on a 1080-wide screen becomes 680.
		if (x + contentWidth > screenW) {
			x = screenW - contentWidth;
		}
		if (y + contentHeight > screenH) {
			y = screenH - contentHeight;
		}
		view.setX(x);
		view.setY(y);

		show();
	}

	/**
	 * The window is resized to the current screen dimensions. Calling show again while it is
	 * showing applies the new size.
	 */
	public void setOrientation(int orientation) {
		this.orientation = orientation;
		view.setScreenOrientation(this.orientation);
		setWidth(DeviceRomUtils.getScreenWidth(windowContext));
		setHeight(DeviceRomUtils.getScreenHeight(windowContext));

		if (isShowing()) {
			show();
		}
	}

	@Override
	protected String getTag() {
		return getClass().getSimpleName();
	}

	public void setAnchorRect(RectF anchorRect) {
		this.anchorRect = anchorRect;
	}
}
