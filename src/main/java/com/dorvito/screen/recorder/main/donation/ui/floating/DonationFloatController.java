/*
 * Shows incoming donation, subscription and gift events one at a time in a floating message
 * window, with sounds and analytics reports. GoalInfoSource delivers each event to the listener.
 * When the first live option is set, the event goes into a static queue. The first enqueue creates
 * the window and a QueueWorker that drains that queue. Otherwise the event only plays its sound
 * and is reported as closed. start and stop add and remove the listener, and stop also clears
 * pending events and the gift total. The orientation set by onConfigurationChanged is handed to
 * the window.
 */
package com.dorvito.screen.recorder.main.donation.ui.floating;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.RectF;

import com.dorvito.screen.recorder.DuRecorderApplication;
import com.dorvito.screen.recorder.main.donation.goal.GoalInfo;
import com.dorvito.screen.recorder.main.donation.goal.GoalInfoListener;
import com.dorvito.screen.recorder.main.donation.goal.GoalInfoSource;
import com.dorvito.screen.recorder.main.donation.overlay.QueueWorker;
import com.dorvito.screen.recorder.main.live.common.analytics.LiveReport;
import com.dorvito.screen.recorder.main.live.platforms.youtube.activity.tools.option.toggle.LiveOptionsNone;
import com.dorvito.screen.recorder.main.live.platforms.youtube.activity.tools.sound.SoundPlayer;
import com.dorvito.screen.recorder.main.live.tools.LiveToolsPrefs;
import com.dorvito.screen.recorder.utils.FormatUtils;
import com.dorvito.screen.recorder.utils.Logger;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public class DonationFloatController {

	private static volatile MessageRemindWindow floatWindow;
	private static volatile int orientation = Configuration.ORIENTATION_PORTRAIT;

	private static final BlockingQueue<GoalInfo> eventQueue = new LinkedBlockingDeque<>();
	private static final AtomicBoolean running = new AtomicBoolean(false);

	private static float totalAmount;

	/**
	 * The first live option is read again for each event, so switching it mid-stream changes how
	 * later events are routed.
	 */
	private static GoalInfoListener listener = info -> {
		boolean active = LiveOptionsNone.getOptions(DuRecorderApplication.getAppContext()).isFirstOptionSet();
		Logger.info("live float", "donation type:" + info.getType() + " " + active);
		if (active) {
			enqueue(info);
		} else {
			notifyYoutubeEvent(info.getType());
			trackClose(info.getType());
		}
	};

	public static void start() {
		GoalInfoSource.getInstance().addListener(listener);
	}


	public static void stop() {
		GoalInfoSource.getInstance().removeListener(listener);
		reset();
	}

	/**
	 * The event is queued before the consumer check, so it is waiting when a new worker starts and
	 * is picked up by one that is already running.
	 */
	public static void enqueue(GoalInfo info) {
		eventQueue.add(info);
		startConsumer();
	}

	/**
	 * Null means no type-3 gift has added to the total since the last reset. Otherwise the total
	 * is formatted with two decimals behind a dollar sign.
	 */
	public static String getTotalText() {
		if (totalAmount == 0f) {
			return null;
		}
		return "$" + FormatUtils.format(totalAmount, 2, "%.2f");
	}

	/**
	 * Events still waiting in the queue are dropped. The window is dismissed only if one has been
	 * created.
	 */
	private static void reset() {
		totalAmount = 0f;
		eventQueue.clear();
		if (floatWindow != null) {
			floatWindow.dismiss();
		}
	}

	private static void startConsumer() {
		// compareAndSet lets exactly one caller create the window and the worker, even when events
		// arrive on several threads. Later enqueues only add to the queue the worker reads.
		if (running.compareAndSet(false, true)) {
			floatWindow = new MessageRemindWindow(DuRecorderApplication.getAppContext());
			RectF rect = computeAnchorRect();
			floatWindow.setAnchorRect(rect);
			floatWindow.setOrientation(orientation);
			new QueueWorker<GoalInfo>(info -> {
				try {
					// The anchor is rebuilt for every message, so position preferences changed
					// after the window was created still apply.
					RectF newRect = computeAnchorRect();
					floatWindow.setAnchorRect(newRect);

					// Only types 0, 1 and 3 are reported, and only type 3 adds to the gift total.
					// Every type still gets its sound and is shown.
					if (info.getType() == 0) {
						LiveReport.reportBroadcasterShowDonation("suc");
					} else if (info.getType() == 1) {
						LiveReport.reportBroadcasterShowSubscription("suc");
					} else if (info.getType() == 3) {
						LiveReport.reportGiftWindowShow(LiveToolsPrefs.getInstance(DuRecorderApplication.getAppContext()).getChannelId(), info.getAmount().floatValue());
						accumulate(info);
					}

					notifyYoutubeEvent(info.getType());

					floatWindow.showMessage(info);
					// The sleep holds this handler for the configured number of seconds, so
					// messages appear one after another rather than overlapping. For example, a
					// duration of 5 keeps each one up for 5000 ms before dismiss.
					Thread.sleep(TimeUnit.SECONDS.toMillis(LiveToolsPrefs.getInstance(DuRecorderApplication.getAppContext()).getDisplayDuration()));
					floatWindow.dismiss();
				} catch (Throwable thrown) {
					// Any Throwable, including an InterruptedException from the sleep, leaves the
					// handler unchanged. The throw keyword satisfies the compiler, which does not
					// know that rethrow never returns.
					throw rethrow(thrown);
				}
			}).start(eventQueue);
		}
	}

	private static void accumulate(GoalInfo info) {
		if (info.getType() != 3) {
			return;
		}
		// Adds the gift amount to a running float total that only reset clears.
		totalAmount += info.getAmount();
	}


	/**
	 * Packs two anchors into one RectF. Left/top come from the alternate reward rect, and
	 * right/bottom come from the left/top of the other reward rect. For example, alternate (0.1,
	 * 0.2) and other (0.5, 0.6) give RectF(0.1, 0.2, 0.5, 0.6). MessageRemindWindow reads left/top
	 * in portrait and right/bottom in any other orientation.
	 */
	private static RectF computeAnchorRect() {
		RectF vertRect = LiveToolsPrefs.getInstance(DuRecorderApplication.getAppContext()).getRewardInfoRectAlt(false);
		RectF horiRect = LiveToolsPrefs.getInstance(DuRecorderApplication.getAppContext()).getRewardInfoRect(false);
		return new RectF(vertRect.left, vertRect.top, horiRect.left, horiRect.top);
	}


	/**
	 * Nothing plays when new-message audio is off. Types 0, 1 and 3 each map to one sound, and any
	 * other type is silent.
	 */
	private static void notifyYoutubeEvent(int type) {
		boolean audioEnabled = LiveToolsPrefs.getInstance(DuRecorderApplication.getAppContext()).isNewMsgAudioEnabled();
		if (!audioEnabled) {
			return;
		}

		Context context = DuRecorderApplication.getAppContext();
		if (type == 0) {
			SoundPlayer.playSoundOfType(context, SoundPlayer.TYPE_TWO);
		} else if (type == 1) {
			SoundPlayer.playSoundOfType(context, SoundPlayer.TYPE_ONE);
		} else if (type == 3) {
			SoundPlayer.playSoundOfType(context, SoundPlayer.TYPE_THREE);
		}
	}

	/**
	 * Every type other than 0, including gift type 3, is reported as a subscription close.
	 */
	private static void trackClose(int type) {
		if (type == 0) {
			LiveReport.reportBroadcasterShowDonation("close");
		} else {
			LiveReport.reportBroadcasterShowSubscription("close");
		}
	}

	//configurationChanged
	public static void onConfigurationChanged(Configuration newConfig) {
		// The orientation is also stored so that a window created later starts with it.
		orientation = newConfig.orientation;
		if (floatWindow != null) {
			floatWindow.setOrientation(orientation);
		}
	}

	// rethrows any throwable, checked or not, without wrapping it
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
