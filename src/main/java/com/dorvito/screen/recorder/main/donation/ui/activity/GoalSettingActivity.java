/*
 * Lets the user turn the subscription and donation goals on or off, set their target values, and
 * pick the goal display style from a pager of preview pages. Each choice is written to
 * LiveToolsPrefs, LiveOptionsAll or YouTubeLiveSettings as soon as it is made. Goal values are
 * edited through EditDialog instances whose validators save the value and update the summary text
 * themselves. Enabling donations without a stored PayPal value first shows a guide dialog that
 * opens DonationSettingActivity. A local broadcast sent on return flips the donation switch if a
 * value now exists.
 */
package com.dorvito.screen.recorder.main.donation.ui.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.InputType;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorvito.capturefree.recorder.R;
import com.dorvito.screen.recorder.QuitReceiverActivity;
import com.dorvito.screen.recorder.main.donation.ui.dialog.EditDialog;
import com.dorvito.screen.recorder.main.donation.ui.view.LiveGoalSelectView;
import com.dorvito.screen.recorder.main.live.common.analytics.LiveReport;
import com.dorvito.screen.recorder.main.live.platforms.youtube.activity.tools.DonationSettingActivity;
import com.dorvito.screen.recorder.main.live.platforms.youtube.activity.tools.option.toggle.LiveOptionsAll;
import com.dorvito.screen.recorder.main.live.platforms.youtube.analytics.YouTubeLiveSettings;
import com.dorvito.screen.recorder.main.live.tools.LiveToolsPrefs;
import com.dorvito.screen.recorder.main.live.tools.analytics.LiveToolsReporter;
import com.dorvito.screen.recorder.ui.CustomDialog;
import com.dorvito.screen.recorder.ui.DuSwitchButton;
import com.dorvito.screen.recorder.ui.SlowScroller;
import com.dorvito.screen.recorder.ui.ToastUtils;
import com.dorvito.screen.recorder.utils.FormatUtils;
import com.dorvito.screen.recorder.utils.ThreadUtils;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

public class GoalSettingActivity extends QuitReceiverActivity implements View.OnClickListener {

	private DuSwitchButton subscribeSwitch;
	private TextView subscribeGoalSummary;
	private View subscribeGoalArea;
	private EditDialog subscribeGoalDialog;

	private DuSwitchButton donationSwitch;
	private TextView donationGoalSummary;
	private View donationGoalArea;
	private EditDialog donationGoalDialog;
	private CustomDialog rewardGuideDialog;

	/**
	 * Set when the guide dialog sends the user to DonationSettingActivity and cleared by the first
	 * matching broadcast, so updates not started from here never toggle donations.
	 */
	private boolean awaitingGuideReturn;


	private ViewPager pager;
	private GoalPagerAdapter pagerAdapter;
	private SlowScroller scroller;

	private BroadcastReceiver payPalReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (TextUtils.equals(intent.getAction(), "com.dorvito.capturefree.recorder.action.PAYPAL_UPDATED") && awaitingGuideReturn) {
				awaitingGuideReturn = false;
				if (hasPayPalAccount(context)) {
					// Flips the current switch state rather than forcing it on.
					toggleDonation();
				}
			}
		}
	};

	/**
	 * Any non-empty stored value counts as a linked account; null and empty both mean none.
	 */
	private static boolean hasPayPalAccount(Context context) {
		return !TextUtils.isEmpty(LiveToolsPrefs.getInstance(context).getPeaValue());
	}

	public static void start(Context context) {
		context.startActivity(new Intent(context, GoalSettingActivity.class));
	}

	public static final String TAG = GoalSettingActivity.class.getSimpleName();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(com.calrevel.R.layout.abc_shareactionprovider_share_with_application);
		showSettings();
		// Registered and unregistered through LocalBroadcastManager, so only broadcasts sent
		// inside this app arrive, and onDestroy removes the receiver.
		registerReceiver();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver();
		// The adapter doubles as the page listener, so it is detached here along with the
		// receiver.
		pager.removeOnPageChangeListener(pagerAdapter);
	}

	private void showSettings() {
		setupTitleBar();
		setupSubscribeSection();
		setupDonationSection();


		pager = (ViewPager) findViewById(R.id.preview_view_pager);
		int liveVersionCode = YouTubeLiveSettings.getInstance(this).getLiveVersionCode();
		List<LiveGoalSelectView> pages = new ArrayList<>(5);
		// Page order differs from style order: pages 0 to 4 show styles 0, 3, 4, 2 and 1. Each
		// page's listener captures this list while it is still being filled, but by the time a
		// user selects a page the list holds all five.
		pages.add(createPageItem(pages, 0));
		pages.add(createPageItem(pages, 3));
		pages.add(createPageItem(pages, 4));
		pages.add(createPageItem(pages, 2));
		pages.add(createPageItem(pages, 1));

		// The first page whose isStyle accepts the stored code becomes checked and the start page;
		// if none does, no page is checked and the pager starts at 0.
		int targetPage = 0;
		for (int i = 0; i < pages.size(); i++) {
			LiveGoalSelectView page = pages.get(i);
			if (page.isStyle(liveVersionCode)) {
				page.setChecked(true);
				targetPage = i;
				break;
			}
		}
		pagerAdapter = new GoalPagerAdapter(pages);
		// A limit of 5 with 5 pages keeps every prebuilt page attached, so their checked states
		// stay on the live views.
		pager.setOffscreenPageLimit(5);
		pager.setAdapter(pagerAdapter);

		pager.addOnPageChangeListener(pagerAdapter);

		// pages.size() is one past the last index; ViewPager clamps it to the last page for the
		// guide jump.
		scrollToPage(targetPage, pages.size());
	}

	private LiveGoalSelectView createPageItem(List<LiveGoalSelectView> allItems, int style) {
		LiveGoalSelectView item = new LiveGoalSelectView(this);
		item.setStyle(style);
		// Selecting a page stores its style and unchecks every other page. It then reports the
		// pager's current index, not the style code.
		item.setOnSelectedListener((me, meStyle) -> {
			YouTubeLiveSettings.getInstance(this).setLiveVersionCode(meStyle);
			deselectOthers(allItems, me);
			LiveToolsReporter.reportGoalStyleClick(pager.getCurrentItem());
		});
		return item;
	}

	private void deselectOthers(List<LiveGoalSelectView> allItems,
								LiveGoalSelectView me) {
		for (LiveGoalSelectView selectView : allItems) {
			if (selectView == me) {
				continue;
			}
			selectView.setChecked(false);
		}
	}


	private void scrollToPage(int targetPage, int lastPage) {
		// Without the guide, the pager jumps straight to the target page using its default
		// scroller.
		if (!YouTubeLiveSettings.getInstance(this).isShowGuideEnabled()) {
			pager.setCurrentItem(targetPage);
			return;
		}
		// Guide: jump to the end first, then scroll slowly back to the selected page.
		pager.setCurrentItem(lastPage);
		replaceScroller();
		// After 500 ms the slow scroller animates back to the target over 1500 ms, and the guide
		// flag is cleared so this runs only once. The scroller is re-enabled another 1500 ms
		// later.
		ThreadUtils.postDelayed(() -> {
			if (pager == null) {
				return;
			}
			pager.setCurrentItem(targetPage);
			YouTubeLiveSettings.getInstance(GoalSettingActivity.this).setShowGuideEnabled(false);
			ThreadUtils.postDelayed(() -> {
				// scroller stays null if the field lookup in replaceScroller failed before the
				// scroller was created.
				if (scroller != null) {
					scroller.setEnabled(true);
				}
			}, 1500);
		}, 500);
	}

	private void replaceScroller() {
		try {
			// The pager's scroller is private, so it is swapped through reflection.
			Field scrollerField = ViewPager.class.getDeclaredField("mScroller");
			scrollerField.setAccessible(true);
			scroller = new SlowScroller(this);
			scroller.setDuration(1500);
			scrollerField.set(pager, scroller);
		} catch (Exception exp) {
			exp.printStackTrace();
		}
	}

	private void setupSubscribeSection() {
		boolean checked = LiveOptionsAll.getOptions(this).isFourthOptionSet();
		findViewById(R.id.subscribe_enable_switch_area).setOnClickListener(this);
		subscribeSwitch = (DuSwitchButton) findViewById(R.id.subscribe_enable_switch);
		// The switch itself is not clickable, so taps land on the enclosing area, whose onClick
		// flips the switch in code.
		subscribeSwitch.setClickable(false);
		subscribeSwitch.setChecked(checked);

		subscribeGoalSummary = (TextView) findViewById(R.id.subscribe_goal_target_area_summary);
		subscribeGoalSummary.setText(String.valueOf(LiveToolsPrefs.getInstance(this).getSubGoalAmount()));
		subscribeGoalArea = findViewById(R.id.subscribe_goal_target_area);
		subscribeGoalArea.setOnClickListener(this);
		// The goal row is shown only while the switch is on.
		subscribeGoalArea.setVisibility(checked ? View.VISIBLE : View.GONE);
		// The dialog first shows the stored amount. After each accepted edit it shows its own
		// formatted text instead.
		subscribeGoalDialog = new EditDialog.Builder(this)
				.setTitle(getString(R.string.subscrption_goal_val))
				.setSubtitle(getString(R.string.subscription_goal_setting))
				.setValue(String
						.valueOf(LiveToolsPrefs.getInstance(this).getSubGoalAmount()))
				.setInputType(InputType.TYPE_CLASS_NUMBER)
				.setAdjustSoftInput(true)
				.setValidator(new EditDialog.InputValidator() {
					@Override
					public String format(String value) {
						// Only called after isValid succeeded, so parsing cannot fail here; it
						// drops leading zeros, e.g. "007" becomes "7".
						return Integer.valueOf(value).toString();
					}

					@Override
					public boolean isValid(String value) {
						// Accepts whole numbers from 1 to 9999999. A valid value is saved, shown
						// in the summary and reported here, because EditDialog only dismisses when
						// this returns true.
						try {
							int val = Integer.parseInt(value);
							if (val >= 10000000) {
								ToastUtils.show(appstacks.message.R.string.Base_TextAppearance_AppCompat_Widget_Button_Colored);
								return false;
							}
							if (val < 1) {
								ToastUtils.show(appstacks.message.R.string.Base_TextAppearance_AppCompat_Widget_Button_Borderless_Colored);
								return false;
							}
							LiveToolsPrefs.getInstance(GoalSettingActivity.this).setSubGoalAmount(val);
							subscribeGoalSummary.setText(String.valueOf(val));
							LiveToolsReporter.reportSubscribeGoalValue(val);
							return true;
						} catch (NumberFormatException exp) {
							// Parsing failed. Any non-digit character gets the invalid-input
							// toast. An all-digit string such as "99999999999" must have
							// overflowed int, so it gets the same toast as values of 10000000 and
							// up.
							for (char c : value.toCharArray()) {
								if (c < '0' || c > '9') {
									ToastUtils.show(appstacks.message.R.string.Base_TextAppearance_AppCompat_Widget_Button);
									return false;
								}
							}
							ToastUtils.show(appstacks.message.R.string.Base_TextAppearance_AppCompat_Widget_Button_Colored);
							return false;
						}
					}
				})
				.build();
	}

	private void setupDonationSection() {
		boolean checked = LiveOptionsAll.getOptions(this).isAnyOptionSet();
		findViewById(R.id.donation_enable_switch_area).setOnClickListener(this);
		donationSwitch = (DuSwitchButton) findViewById(R.id.donation_enable_switch);
		donationSwitch.setClickable(false);
		donationSwitch.setChecked(checked);

		donationGoalSummary = (TextView) findViewById(R.id.donation_goal_target_area_summary);
		float amount = LiveToolsPrefs.getInstance(this).getDonationGoalAmount();
		// The amount is shown with a dollar prefix, formatted by FormatUtils.
		donationGoalSummary.setText("$" + FormatUtils.format(amount));
		donationGoalArea = findViewById(R.id.donation_goal_target_area);
		donationGoalArea.setOnClickListener(this);
		donationGoalArea.setVisibility(checked ? View.VISIBLE : View.GONE);
		// The dialog starts from the stored amount and, unlike the subscribe dialog, allows
		// decimal input.
		donationGoalDialog = new EditDialog.Builder(this)
				.setTitle(getString(appstacks.message.R.string.Base_V26_Theme_AppCompat))
				.setSubtitle(getString(appstacks.message.R.string.Base_V23_Theme_AppCompat_Light))
				.setValue(FormatUtils.format(LiveToolsPrefs.getInstance(this).getDonationGoalAmount()))
				.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL)
				.setAdjustSoftInput(true)
				.setValidator(new EditDialog.InputValidator() {
					@Override
					public boolean isValid(String value) {
						// Same 1 to 9999999 range as the subscribe goal, but parsed as a float.
						try {
							float val = Float.parseFloat(value);
							if (val >= 10000000) {
								ToastUtils.show(appstacks.message.R.string.Base_TextAppearance_AppCompat_Widget_Button_Colored);
								return false;
							}
							if (val < 1) {
								ToastUtils.show(appstacks.message.R.string.Base_TextAppearance_AppCompat_Widget_Button_Borderless_Colored);
								return false;
							}
							float goalAmount = val;
							// Rounds to cents: 5.678 times 100 gives 567.8, Math.round makes 568,
							// and dividing by 100f stores 5.68.
							goalAmount = Math.round(goalAmount * 100) / 100f;
							LiveToolsPrefs.getInstance(GoalSettingActivity.this).setDonationGoalAmount(goalAmount);
							String goalVal = FormatUtils.format(goalAmount);
							donationGoalSummary.setText("$" + goalVal);
							LiveToolsReporter.reportDonationGoalValue(goalAmount);
							return true;
						} catch (NumberFormatException exp) {
							// Unlike the subscribe validator, every parse failure gets the same
							// invalid-input toast.
							ToastUtils.show(appstacks.message.R.string.Base_TextAppearance_AppCompat_Widget_Button);
							return false;
						}
					}

					@Override
					public String format(String value) {
						// Repeats the cent rounding so the text the dialog shows next time matches
						// the saved amount.
						float v = Float.parseFloat(value);
						v = Math.round(v * 100) / 100f;
						return FormatUtils.format(v);
					}
				})
				.build();

		LayoutInflater inflater = LayoutInflater.from(this);
		View customView = inflater.inflate(R.layout.durec_emoji_dialog_layout, null);
		((ImageView) customView.findViewById(R.id.emoji_icon)).setImageResource(R.drawable.durec_delete_dialog_icon);
		customView.findViewById(R.id.emoji_title).setVisibility(View.GONE);
		((TextView) customView.findViewById(R.id.emoji_message)).setText(appstacks.message.R.string.Widget_AppCompat_ActionButton_Overflow);
		rewardGuideDialog = new CustomDialog.DialogBuilder(this)
				.setTitle(null)
				.setView(customView)
				.setCancelable(true)
				.setPositiveButton(appstacks.message.R.string.Widget_MaterialComponents_TextInputEditText_FilledBox_Dense, (dialog, which) -> {
					// Marks that the user left for DonationSettingActivity, so payPalReceiver may
					// toggle donations when the PayPal value is updated.
					awaitingGuideReturn = true;
					DonationSettingActivity.start(this);
					dialog.dismiss();
					LiveToolsReporter.reportOpenDonationSettingClick("youtube_live_goals");
				})
				.build();
	}

	private void setupTitleBar() {
		TextView title = (TextView) findViewById(R.id.durec_title);
		title.setText(R.string.durec_live_goals);
		findViewById(R.id.durec_back).setOnClickListener(view -> finish());
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.donation_enable_switch_area:
				// Without a stored PayPal value, donations are not switched directly; the guide
				// dialog is shown instead.
				if (!hasPayPalAccount(this)) {
					rewardGuideDialog.show();
				} else {
					toggleDonation();
				}
				break;
			case R.id.donation_goal_target_area:
				// Reports index 0 for the donation goal and 1 for the subscribe goal, along with
				// the summary text currently shown.
				LiveReport.reportDonationAmountClick(0, donationGoalSummary.getText().toString());
				donationGoalDialog.show();
				break;
			case R.id.subscribe_enable_switch_area:
				toggleSubscribe();
				break;
			case R.id.subscribe_goal_target_area:
				LiveReport.reportDonationAmountClick(1, subscribeGoalSummary.getText().toString());
				subscribeGoalDialog.show();
				break;
			default:
				break;
		}
	}

	private void toggleSubscribe() {
		// Flips the switch's current state, then applies the new state to the stored option, the
		// goal row visibility and analytics.
		boolean newVal = !subscribeSwitch.getCheckStatus();
		subscribeSwitch.setChecked(newVal);
		LiveOptionsAll.getOptions(GoalSettingActivity.this).setThirdOption(newVal);
		subscribeGoalArea.setVisibility(newVal ? View.VISIBLE : View.GONE);
		LiveToolsReporter.reportLiveGoalSubscribeToggle("youtube_live_goals", newVal, false);
	}

	private void toggleDonation() {
		boolean newVal = !donationSwitch.getCheckStatus();
		donationSwitch.setChecked(newVal);
		LiveOptionsAll.getOptions(GoalSettingActivity.this).setFourthOption(newVal);
		donationGoalArea.setVisibility(newVal ? View.VISIBLE : View.GONE);
		LiveToolsReporter.reportLiveGoalDonationToggle("youtube_live_goals", newVal, false);
	}

	@Override
	public String getActivityAlias() {
		return TAG;
	}


	/**
	 * Serves the prebuilt page views and reports a style impression each time a user drag has
	 * settled.
	 */
	private class GoalPagerAdapter extends PagerAdapter implements ViewPager.OnPageChangeListener {
		private List<LiveGoalSelectView> pages;
		/**
		 * Set when a drag starts and cleared once the pager is idle again.
		 */
		private boolean secondPageVisited;

		GoalPagerAdapter(List<LiveGoalSelectView> pages) {
			this.pages = pages;
		}

		@Override
		public int getCount() {
			return pages.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// Returns the view itself as the page key, which isViewFromObject relies on.
			LiveGoalSelectView view = pages.get(position);
			container.addView(view);
			return view;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			LiveGoalSelectView view = pages.get(position);
			container.removeView(view);
		}

		@Override
		public void onPageScrolled(int i, float v, int i1) {
		}

		@Override
		public void onPageScrollStateChanged(int state) {
			// State 1 is SCROLL_STATE_DRAGGING and 0 is SCROLL_STATE_IDLE. setCurrentItem never
			// enters the dragging state, so the guide scroll alone is not reported.
			if (state == 1) {
				secondPageVisited = true;
			}
			if (secondPageVisited && state == 0) {
				secondPageVisited = false;
				LiveToolsReporter.reportGoalStyleShow(pager.getCurrentItem());
			}
		}

		@Override
		public void onPageSelected(int i) {

		}
	}

	@Override
	protected String applyStoredLocale() {
		return "youtube";
	}

	private void registerReceiver() {
		// Must match the action that payPalReceiver checks.
		IntentFilter filter = new IntentFilter("com.dorvito.capturefree.recorder.action.PAYPAL_UPDATED");
		LocalBroadcastManager.getInstance(this).registerReceiver(payPalReceiver, filter);
	}

	private void unregisterReceiver() {
		LocalBroadcastManager.getInstance(this).unregisterReceiver(payPalReceiver);
	}
}
