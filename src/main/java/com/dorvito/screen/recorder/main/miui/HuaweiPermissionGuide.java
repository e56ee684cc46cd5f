/*
 * Guide chosen when the device check in isSupported passes. It keeps the base overlay and
 * notification behaviour and replaces only how permission settings are opened.
 */
package com.dorvito.screen.recorder.main.miui;

import android.content.Context;
import android.content.Intent;

import com.dorvito.screen.recorder.utils.DeviceRomUtils;
import com.dorvito.screen.recorder.utils.PackageUtils;

/**
 * 华为悬浮窗权限引导
 */

class HuaweiPermissionGuide extends CommonPermissionGuide{

	HuaweiPermissionGuide(String romKey) {
		super(romKey);
	}

	@Override
	public boolean isSupported() {
		return DeviceRomUtils.isHuawei();
	}

	@Override
	public String getRomKey() {
		return romKey;
	}

	/**
	 * Tries the vendor system-manager app's permission activity, then a plain launch of that app,
	 * both only when the package is installed. Otherwise it checks whether the manage-permissions
	 * action is handled and, if so, defers to the base method, which builds its own intents.
	 */
	@Override
	public boolean openPermissionSettings(Context context) {
		Intent intent = new Intent();
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		if (PackageUtils.isPackageInstalled(context, "com.huawei.systemmanager")) {
			intent.setClassName("com.huawei.systemmanager", "com.huawei.permissionmanager.ui.MainActivity");
			if (startIfResolvable(context, intent)) {
				return true;
			}

			if (PackageUtils.launchApp(context, "com.huawei.systemmanager")){
				return true;
			}
		}

		intent.setAction("android.intent.action.MANAGE_APP_PERMISSIONS");
		intent.putExtra(Intent.EXTRA_PACKAGE_NAME, context.getPackageName());
		if (PackageUtils.isIntentHandled(context, intent)) {
			return super.openPermissionSettings(context);
		}

		return false;
	}


	@Override
	public boolean hasPermission(Context context, String permission) {
		return true;
	}

	@Override
	public long getDelayMillis() {
		return 0L;
	}
}
