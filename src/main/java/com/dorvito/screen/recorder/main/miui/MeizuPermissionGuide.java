/*
 * Guide chosen when its device check passes. It swaps in the vendor security app's pages for
 * overlay, permission and notification settings, each as an ordered list tried until one starts.
 * It also reads per-permission state through reflection, offers no system UI guide, and asks for a
 * 2000 ms delay.
 */
package com.dorvito.screen.recorder.main.miui;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Process;
import android.view.WindowManager;

import com.dorvito.capturefree.recorder.base.appops.PermissionOpCodes;
import com.dorvito.screen.recorder.utils.DeviceRomUtils;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * 魅族悬浮框权限引导
 */

class MeizuPermissionGuide extends CommonPermissionGuide {

	MeizuPermissionGuide(String romKey) {
		super(romKey);
	}

	@Override
	public boolean isSupported() {
		return DeviceRomUtils.isFlyme();
	}

	@Override
	public String getRomName() {
		return "FlyMe:" +  DeviceRomUtils.getFlymeVersion();
	}

	@Override
	public String getRomKey() {
		return romKey;
	}

	/**
	 * Maps the permission to an op code, then reflects a static isGranted(int, String, int, int)
	 * on a vendor class, passing op, package, pid and uid. Any failure, including a missing class
	 * or a null result failing to unbox, is logged and reported as not granted.
	 */
	@Override
	public boolean hasPermission(Context context, String permission) {
		try {
			int op = PermissionOpCodes.getOpCode(permission);
			String packageName = context.getPackageName();
			int pid=Process.myPid();
			int uid=Process.myUid();
			Class<?> clazzMeizuPermissionManager = Class.forName("meizu.security.FlymePermissionManager");
			Method method = clazzMeizuPermissionManager.getMethod("isGranted",
					int.class, String.class, int.class,int.class);
			return (Boolean) method.invoke(clazzMeizuPermissionManager, op, packageName,pid,uid);
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * The first try uses the security app's action with a package extra. The second clears the
	 * action and targets the activity by class name, keeping the extra and the flag, and the base
	 * settings route comes last.
	 */
	@Override
	public boolean openPermissionSettings(Context context) {
		Intent action = new Intent("com.meizu.safe.security.SHOW_APPSEC");
		action.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		action.putExtra("packageName", context.getPackageName());
		if (startIfResolvable(context, action)) {
			return true;
		}

		action.setAction(null);
		action.setClassName("com.meizu.safe",
				"com.meizu.safe.security.AppSecActivity");
		if (startIfResolvable(context, action)) {
			return true;
		}

		return super.openPermissionSettings(context);
	}

	/**
	 * Same as the base except that API 23 and 24 always get TYPE_SYSTEM_ALERT, so TYPE_TOAST can
	 * be chosen only below API 23.
	 */
	@Override
	public int getOverlayWindowType(Context context) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			return WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
		} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
			return WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
		} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
		} else {
			if (isRomPermissionEnabledLegacy(context)) {
				return WindowManager.LayoutParams.TYPE_TOAST;
			} else {
				return WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
			}
		}
	}


	/**
	 * Five security-app pages in priority order, with the standard overlay intent from
	 * buildOverlayIntent appended as the last fallback.
	 */
	@Override
	public List<Intent> getGuideIntents(Context context, String packageName) {
		List<Intent> intentList = new ArrayList<>();

		Intent action = new Intent();
		action.putExtra("packageName", packageName);
		action.setClassName("com.meizu.safe",
				"com.meizu.safe.newpermission.ui.AppPermissionsActivity");
		intentList.add(action);

		action = new Intent();
		action.setClassName("com.meizu.safe", "com.meizu.safe.newpermission.ui.ManagePermissionsActivity");
		intentList.add(action);

		action = new Intent();
		action.setClassName("com.meizu.safe",
				"com.meizu.safe.permission.PermissionMainActivity");
		intentList.add(action);

		action = new Intent();
		action.setClassName("com.meizu.safe", "com.meizu.safe.SecurityMainActivity");
		intentList.add(action);

		action = new Intent("com.meizu.safe.security.SHOW_APPSEC");
		action.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		action.putExtra("packageName", packageName);
		action.setClassName("com.meizu.safe",
				"com.meizu.safe.security.AppSecActivity");
		intentList.add(action);

		Intent overlayIntent=buildOverlayIntent(context, packageName);
		intentList.add(overlayIntent);

		return intentList;
	}


	@Override
	public long getDelayMillis() {
		return 2000L;
	}

	/**
	 * The generic settings root is listed before the base notification intent. When the root
	 * resolves, the base intent is not reached in that pass.
	 */
	@Override
	protected List<Intent> getNotificationIntents(Context context, String packageName) {
		List<Intent> intentList=new ArrayList<>();
		Intent intent = new Intent("com.meizu.safe.security.SHOW_APPSEC");
		intent.setClassName("com.meizu.safe", "com.meizu.safe.security.AppSecActivity");
		intent.putExtra("packageName",packageName);
		intentList.add(intent);
		intent = new Intent();
		intent.setClassName("com.meizu.safe", "com.meizu.safe.permission.PermissionMainActivity");
		intentList.add(intent);

		intent = new Intent();
		intent.setClassName("com.android.settings", "com.android.settings.Settings");
		intentList.add(intent);
		intentList.addAll(super.getNotificationIntents(context,packageName));
		return intentList;
	}

	/**
	 * Always false, so openSystemUiPage is not offered even though getGuideIntents would return a
	 * non-empty list.
	 */
	@Override
	public boolean hasSystemUiGuide(Context context) {
		return false;
	}
}
