/*
 * Guide chosen when its device check passes. It points overlay and permission settings at the
 * vendor's permission-manager and security apps and reads per-permission state through reflection.
 * It never returns TYPE_TOAST, and it loads its own animated guide image and text.
 */
package com.dorvito.screen.recorder.main.miui;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.view.WindowManager;
import android.widget.ImageView;

import com.dorvito.capturefree.recorder.R;
import com.dorvito.capturefree.recorder.ImageLoader;
import com.dorvito.screen.recorder.utils.DeviceRomUtils;
import com.dorvito.screen.recorder.utils.PackageUtils;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * vivo悬浮窗权限引导
 */
class VivoPermissionGuide extends CommonPermissionGuide {

	VivoPermissionGuide(String romKey) {
		super(romKey);
	}

	@Override
	public boolean isSupported(){
		return DeviceRomUtils.isVivo();
	}

	@Override
	public String getRomName() {
		return "FuntouchOs:" + DeviceRomUtils.getVivoVersion();
	}

	@Override
	public String getRomKey() {
		return romKey;
	}

	/**
	 * Reflects a static checkCallingVivoPermission(String) and returns its result. Any failure,
	 * such as the class being absent or a null result failing to unbox, returns true.
	 */
	@Override
	public boolean hasPermission(Context context, String permission) {
		Class<?> clazz;
		try {
			clazz = Class.forName("com.vivo.services.security.client.VivoPermissionManager");
			Method method;
			method = clazz.getMethod("checkCallingVivoPermission", String.class);
			return (Boolean) method.invoke(clazz, permission);
		} catch (Exception e) {
			return true;
		}
	}


	/**
	 * Tries only the security app's main activity and then a plain launch of that app, and only
	 * when the package is installed. It has no fallback to the base settings route, so devices
	 * without the package get false.
	 */
	@Override
	public boolean openPermissionSettings(Context context) {
		Intent intent = new Intent();
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		if (PackageUtils.isPackageInstalled(context, "com.iqoo.secure")) {
			intent.setClassName("com.iqoo.secure", "com.iqoo.secure.MainActivity");
			if (startIfResolvable(context, intent)) {
				return true;
			}

			if (PackageUtils.launchApp(context, "com.iqoo.secure")){
				return true;
			}
		}
		return false;
	}

	/**
	 * Only two outcomes, so isOverlayGranted always checks canDrawOverlays for this guide.
	 */
	@Override
	public int getOverlayWindowType(Context context) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
			return WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
		}else {
			return WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
		}
	}

	/**
	 * Five candidates in priority order. Two detail pages receive the package under the lower-case
	 * key packagename, and three general pages follow with no extras.
	 */
	@Override
	public List<Intent> getGuideIntents(Context context, String packageName) {
		List<Intent> intentList = new ArrayList<>();
		Intent action = new Intent();
		//这个属于跳转到软件权限详情
		action.putExtra("packagename", packageName);
		action.setComponent(new ComponentName(
				"com.vivo.permissionmanager",
				"com.vivo.permissionmanager.activity.SoftPermissionDetailActivity"));
		intentList.add(action);

		action = new Intent();
		//这个属于跳转到浮窗管理
		action.putExtra("packagename", packageName);
		action.setComponent(new ComponentName("com.iqoo.secure",
				"com.iqoo.secure.ui.phoneoptimize.FloatWindowManager"));
		intentList.add(action);

		action = new Intent();
		action.setComponent(new ComponentName(
				"com.vivo.permissionmanager",
				"com.vivo.permissionmanager.activity.PurviewTabActivity"));
		intentList.add(action);
		
		action = new Intent();
		action.setComponent(new ComponentName("com.iqoo.secure",
				"com.iqoo.secure.MainActivity"));
		intentList.add(action);

		action = new Intent();
		action.setComponent(new ComponentName("com.iqoo.secure",
				"com.iqoo.secure.MainGuideActivity"));
		intentList.add(action);
		return intentList;
	}

	/**
	 * Animated GIF guide, with the retrieved data cached on disk.
	 */
	@Override
	public void loadGuideImage(Context context, ImageView imageView) {
		ImageLoader.with(context).asGif().load(Integer.valueOf(R.drawable.durec_vivo_guide))
				.diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.DATA).into(imageView);
	}

	/**
	 * Base template with a different second argument.
	 */
	@Override
	public String getGuideText(Context context){
		return context.getString(R.string.durec_window_permission_guide_text
				, context.getString(appstacks.message.R.string.Base_TextAppearance_AppCompat_Widget_TextView_SpinnerItem),
				context.getString(R.string.durec_window_permission_location_i_manager));
	}

	@Override
	public long getDelayMillis() {
		return 0L;
	}
}
