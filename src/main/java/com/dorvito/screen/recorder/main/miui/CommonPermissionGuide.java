/*
 * Default permission guide used when no vendor guide matches, and the base class that every vendor
 * guide extends. Each open method builds an ordered list of candidate intents and passes it to a
 * launcher that tries them until one starts, returning 2, 1 or 0 to show which route worked.
 * isOverlayGranted and hasSystemUiGuide call overridable methods, so a subclass that overrides the
 * window-type choice or the intent builders also changes their answers. The only state is the key
 * passed to the constructor.
 */
package com.dorvito.screen.recorder.main.miui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.view.WindowManager;
import android.widget.ImageView;

import com.dorvito.capturefree.recorder.R;
import com.dorvito.capturefree.recorder.ImageLoader;
import com.dorvito.screen.recorder.utils.DeviceRomUtils;
import com.dorvito.screen.recorder.utils.Logger;
import com.dorvito.screen.recorder.utils.PackageUtils;

import java.util.Collections;
import java.util.List;

/**
 * 通用权限引导，其他机型均不匹配时使用
 */

class CommonPermissionGuide implements PermissionGuide{

	/**
	 * Key given by the provider that picks this guide; every subclass's getRomKey returns it
	 * unchanged.
	 */
	String romKey;

	CommonPermissionGuide(String romKey) {
		this.romKey = romKey;
	}

	/**
	 * Always true, so this class can be the final fallback once every vendor guide has declined.
	 */
	@Override
	public boolean isSupported() {
		return true;
	}

	@Override
	public String getRomKey() {
		return romKey;
	}

	@Override
	public String getRomName() {
		return "Unknown";
	}

	@Override
	public int openPermissionPage(Activity activity) {
		List<Intent> intents = getGuideIntents(activity, activity.getPackageName());
		return startFirstIntent(activity, intents);
	}

	/**
	 * True whenever getGuideIntents returns a non-empty list. The base list is a singleton, so
	 * this holds unless a subclass overrides either method.
	 */
	@Override
	public boolean hasSystemUiGuide(Context context) {
		List<Intent> intents = getGuideIntents(context, "com.android.systemui");
		return !intents.isEmpty();
	}

	@Override
	public int openSystemUiPage(Activity activity) {
		List<Intent> intents = getGuideIntents(activity, "com.android.systemui");
		return startFirstIntent(activity, intents);
	}

	public List<Intent> getGuideIntents(Context context, String packageName) {
		Intent intent = buildOverlayIntent(context, packageName);
		return Collections.singletonList(intent);
	}

	@Override
	public boolean hasPermission(Context context, String permission) {
		return true;
	}

	/**
	 * Picks the window type by API level. O and later get TYPE_APPLICATION_OVERLAY and API 25 gets
	 * TYPE_SYSTEM_ALERT; older levels get TYPE_TOAST only when the legacy check passes. For
	 * example, API 24 with the legacy check true gives TYPE_TOAST, and with it false gives
	 * TYPE_SYSTEM_ALERT.
	 */
	@Override
	public int getOverlayWindowType(Context context) {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
					return WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
				} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
					return WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
				} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
					if (isRomPermissionEnabledLegacy(context)) {
						return WindowManager.LayoutParams.TYPE_TOAST;
					} else {
						return WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
					}
				} else {
					if (isRomPermissionEnabledLegacy(context)) {
						return WindowManager.LayoutParams.TYPE_TOAST;
					} else {
						return WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
					}
				}
	}

	/**
	 * Checks the permission that matches the chosen window type. TYPE_TOAST uses the legacy check,
	 * the two alert types use canDrawOverlays, and any other type counts as granted; a subclass
	 * that never returns TYPE_TOAST always takes the canDrawOverlays branch.
	 */
	@Override
	public boolean isOverlayGranted(Context context) {
		int type = getOverlayWindowType(context);
		if (type != WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
				&& type != WindowManager.LayoutParams.TYPE_SYSTEM_ALERT) {
			if (type == WindowManager.LayoutParams.TYPE_TOAST) {
				return isRomPermissionEnabledLegacy(context);
			}
			return true;
		}
		return isRomPermissionEnabled(context);
	}

	public static boolean isRomPermissionEnabled(Context context) {
		try {
			return DeviceRomUtils.canDrawOverlays(context);
		} catch (Exception e) {
			return false;
		}
	}

	public static boolean isRomPermissionEnabledLegacy(Context context) {
		try {
			return DeviceRomUtils.isOverlayAllowed(context);
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * First tries the system app-permissions screen, then reuses the same intent with the
	 * app-details action and a package URI. The extra and the NEW_TASK flag carry over to the
	 * second try, and false means neither could be started.
	 */
	@Override
	public boolean openPermissionSettings(Context context) {
		Logger.log(getRomKey(), "gotoAppPermissionActivity");
		Intent intent = new Intent("android.intent.action.MANAGE_APP_PERMISSIONS");
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtra(Intent.EXTRA_PACKAGE_NAME, context.getPackageName());
		if (startIfResolvable(context, intent)) {
			return true;
		}

		intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
		intent.setData(Uri.fromParts("package", context.getPackageName(), null));
		if (startIfResolvable(context, intent)) {
			return true;
		}

		return false;
	}

	/**
	 * Fills the guide template's two format arguments from string resources; vendor subclasses
	 * replace only the second argument.
	 */
	@Override
	public String getGuideText(Context context) {
		return context.getString(R.string.durec_window_permission_guide_text
				, context.getString(appstacks.message.R.string.Base_TextAppearance_AppCompat_Widget_TextView_SpinnerItem),
				context.getString(R.string.durec_window_permission_location_setting));
	}

	@Override
	public void loadGuideImage(Context context, ImageView imageView) {
		ImageLoader.with(context).load(Integer.valueOf(R.drawable.durec_permission_guide)).into(imageView);
	}

	/**
	 * Tries the list in two passes. The first starts the earliest resolvable intent for result
	 * with request code 12 and returns 2; failing that, the second starts the earliest handled
	 * intent plainly and returns 1, and 0 means nothing started. A throw from any start is
	 * swallowed so the next intent is tried, which makes list order the priority.
	 */
	protected static int startFirstIntent(Activity activity, List<Intent> intents) {
		final int REQUEST_CODE = 12;
		for (Intent intent : intents) {
			if (isActivityResolvable(activity, intent)) {
				try {
					intent.addFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
					activity.startActivityForResult(intent, REQUEST_CODE);
					return 2; // startActivityForResult
				} catch (Exception e) {
				}
			}
		}
		// 回退：再用startActivity逐个尝试
		for (Intent intent : intents) {
			if (isIntentHandled(activity, intent)) {
				try {
					intent.addFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
					activity.startActivity(intent);
					return 1; // startActivity
				} catch (Exception e) {
				}
			}
		}

		return 0;
	}

	public static boolean isActivityResolvable(Context context, Intent intent) {
		return PackageUtils.isActivityResolvable(context, intent);
	}

	public static boolean isIntentHandled(Context context, Intent intent) {
		return PackageUtils.isIntentHandled(context, intent);
	}

	/**
	 * Resolution is checked against the application context, but the start uses the given context,
	 * so callers add FLAG_ACTIVITY_NEW_TASK when the context is not an activity.
	 */
	public static boolean startIfResolvable(Context context, Intent intent) {
		if (PackageUtils.isIntentHandled(context.getApplicationContext(), intent)) {
			try {
				context.startActivity(intent);
				return true;
			} catch (Exception e) {
			}
		}
		return false;
	}

	protected Intent buildOverlayIntent(Context context, String packageName) {
		// Below API 23 there is no overlay-permission action, so the app-details screen for the
		// same package is used instead.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
			intent.setData(Uri.fromParts("package", packageName, null));
			return intent;
		}
		Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
		intent.setData(Uri.fromParts("package", packageName, null));
		return intent;
	}

	@Override
	public int openNotificationPage(Activity activity) {
		List<Intent> intents = getNotificationIntents(activity, activity.getPackageName());
		return startFirstNotificationIntent(activity, intents);
	}

	/**
	 * Uses the notification-settings action with extras that depend on API level. API 21 to 25
	 * pass the package and uid under legacy keys, 26 and up pass EXTRA_APP_PACKAGE, and below 21
	 * no extras are set.
	 */
	protected List<Intent> getNotificationIntents(Context context, String packageName) {
		Intent intent = new Intent();
		intent.setAction("android.settings.APP_NOTIFICATION_SETTINGS");
		if (Build.VERSION.SDK_INT >= 21 && Build.VERSION.SDK_INT < 26) {
			intent.putExtra("app_package", packageName);
			intent.putExtra("app_uid", context.getApplicationInfo().uid);
		} else if (Build.VERSION.SDK_INT >= 26) {
			intent.putExtra(Settings.EXTRA_APP_PACKAGE, packageName);
		}

		return Collections.singletonList(intent);
	}

	/**
	 * Same two-pass launch as startFirstIntent, but with request code 13 so its result can be told
	 * apart from the overlay page.
	 */
	protected static int startFirstNotificationIntent(Activity activity, List<Intent> intents) {
		for (Intent intent : intents) {
			if (isActivityResolvable(activity, intent)) {
				try {
					intent.addFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
					activity.startActivityForResult(intent, 13);
					return 2;
				} catch (Exception ignored) {
				}
			}
		}
		// 回退：再用startActivity逐个尝试
		for (Intent intent : intents) {
			if (isIntentHandled(activity, intent)) {
				try {
					intent.addFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
					activity.startActivity(intent);
					return 1;
				} catch (Exception ignored) {
				}
			}
		}

		return 0;
	}

	@Override
	public boolean needsManualReturn() {
		return false;
	}

	@Override
	public long getDelayMillis() {
		return 0L;
	}
}
