/*
 * Guide chosen when its device check passes; it only extends the notification intent list and
 * keeps every other base behaviour.
 */
package com.dorvito.screen.recorder.main.miui;

import android.content.Context;
import android.content.Intent;

import com.dorvito.screen.recorder.utils.DeviceRomUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 联想悬浮窗权限引导
 */

class LenovoPermissionGuide extends CommonPermissionGuide {

	LenovoPermissionGuide(String romKey) {
		super(romKey);
	}

	@Override
	public boolean isSupported()
	{
		return DeviceRomUtils.isLenovo();
	}

	@Override
	public String getRomKey(){
		return romKey;
	}

	/**
	 * The base notification-settings intent comes first, so the two system UI activities are
	 * reached only when it neither resolves nor is handled. Only the first of the two carries a
	 * package extra.
	 */
	@Override
	protected List<Intent> getNotificationIntents(Context context, String packageName) {
		List<Intent> intentList=new ArrayList<>();
		intentList.addAll(super.getNotificationIntents(context,packageName));
		Intent intent = new Intent();
		intent.setClassName("com.android.systemui","com.android.systemui.lenovo.settings.AppNotificationDetailSettings");
		intent.putExtra("packageName",packageName);
		intentList.add(intent);

		intent = new Intent();
		intent.setClassName("com.android.systemui", "com.android.systemui.lenovo.settings.AppNotificationManager");
		intentList.add(intent);
		return intentList;
	}
}
