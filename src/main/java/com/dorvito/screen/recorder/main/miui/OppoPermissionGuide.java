/*
 * Guide chosen when its device check passes. It targets several generations of the vendor's
 * security-center app by package and activity name. Permission settings walk a table of
 * package-to-activity targets, while overlay and notification pages are ordered intent lists tried
 * until one starts. The guide text and animated image differ from the base, and the window type
 * never uses TYPE_TOAST.
 */
package com.dorvito.screen.recorder.main.miui;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.view.WindowManager;
import android.widget.ImageView;

import com.dorvito.capturefree.recorder.R;
import com.dorvito.capturefree.recorder.ImageLoader;
import com.dorvito.screen.recorder.utils.DeviceRomUtils;
import com.dorvito.screen.recorder.utils.Logger;
import com.dorvito.screen.recorder.utils.PackageUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Oppo悬浮框权限引导
 */

class OppoPermissionGuide extends CommonPermissionGuide {

	/**
	 * Each target array holds a package name followed by one or more activity class names to try
	 * in that package.
	 */
	private static final String[] oppoSafeTarget={"com.oppo.safe","com.oppo.safe.permission.PermissionSettingsActivity"};
	private static final String[] colorSafeTarget={"com.color.safecenter","com.color.safecenter.permission.PermissionManagerActivity"};
	private static final String[] colorOsSafeTarget={"com.coloros.safecenter",
            "com.coloros.safecenter.permission.singlepage.PermissionSinglePageActivity",
            "com.coloros.safecenter.permission.PermissionManagerActivity"};
	private static final String[] securityPermissionTarget={"com.coloros.securitypermission",
            "com.coloros.securitypermission.permission.singlepage.PermissionTabActivity"};
	/**
	 * Walked in this order by openPermissionSettings, so earlier packages take priority when
	 * several are installed.
	 */
	private static final String[][] permissionTargets={oppoSafeTarget,colorSafeTarget,colorOsSafeTarget,securityPermissionTarget};

	OppoPermissionGuide(String romKey) {
		super(romKey);
	}

	@Override
	public boolean isSupported()
	{
		return DeviceRomUtils.isOppo();
	}

	@Override
	public String getRomName() {
		return "ColorOs:" +  DeviceRomUtils.getOppoVersion();
	}

  	@Override
	public String getRomKey() {
		return romKey;
	}

	/**
	 * Always reports granted, without querying the device.
	 */
	@Override
	public boolean hasPermission(Context context, String permission) {
		return true;
	}

	/**
	 * For each installed package in permissionTargets, tries every listed activity in turn, then
	 * falls back to launching the package itself; arrays with no class name are skipped. For
	 * example, with only the third package installed, it tries the single-page activity, then the
	 * manager activity, then a plain launch. One intent is reused throughout, and each
	 * setClassName replaces the previous component.
	 */
	@Override
	public boolean openPermissionSettings(Context context) {
		Logger.log("oppo-mode", "gotoAppPermissionActivity");
		Intent intent = new Intent();
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		for(String[] target:permissionTargets)
		{
			if (target.length<=1) continue;
			String packageName=target[0];
			if (PackageUtils.isPackageInstalled(context, packageName)) {
				for(int index=1;index<target.length;index++) {
					String className=target[index];
					intent.setClassName(packageName, className);
					if (startIfResolvable(context, intent)) {
						return true;
					}
				}
				if (PackageUtils.launchApp(context, packageName)){
					return true;
				}
			}
		}
		return false;
	}


	/**
	 * Only two outcomes, so isOverlayGranted always goes through canDrawOverlays for this guide.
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
	 * Ten candidates across three packages, newest package first, tried in this order by
	 * startFirstIntent. Only three of them carry the package name extra; the rest open general
	 * float-window or permission pages.
	 */
	@Override
	public List<Intent> getGuideIntents(Context context, String packageName) {
		List<Intent> intentList = new ArrayList<>();
		Intent action = new Intent();
		action.setClassName("com.coloros.safecenter",
				"com.coloros.safecenter.permission.floatwindow.FloatWindowListActivity");
		intentList.add(action);

		action = new Intent();
		action.putExtra("packageName", packageName);
		action.setClassName("com.coloros.safecenter",
				"com.coloros.safecenter.sysfloatwindow.FloatWindowListActivity");
		intentList.add(action);

		action = new Intent();
		action.setClassName("com.coloros.safecenter",
				"com.coloros.privacypermissionsentry.PermissionTopActivity");
		intentList.add(action);

		action = new Intent();
		action.setClassName("com.color.safecenter",
				"com.color.safecenter.permission.floatwindow.FloatWindowListActivity");
		intentList.add(action);

		action = new Intent();
		action.setClassName("com.color.safecenter",
				"com.color.safecenter.permission.PermissionManagerActivity");
		intentList.add(action);


		action = new Intent();
		action.setClassName("com.color.safecenter",
				"com.color.safecenter.permission.PermissionTopActivity");
		intentList.add(action);


		action = new Intent();
		action.putExtra("packageName", packageName);
		action.setClassName("com.color.safecenter",
				"com.color.safecenter.SecureSafeMainActivity");
		intentList.add(action);

		action = new Intent();
		action.putExtra("packageName", packageName);
		action.setClassName("com.oppo.safe", "com.oppo.safe.permission.floatwindow.FloatWindowListActivity");
		intentList.add(action);

		action = new Intent();
		action.setClassName("com.oppo.safe",
				"com.oppo.safe.permission.PermissionTopActivity");
		intentList.add(action);
		
		action = new Intent();
		action.setClassName("com.oppo.safe", "com.oppo.safe.SecureSafeMainActivity");
		intentList.add(action);
		return intentList;
	}


	/**
	 * Loads the guide as an animated GIF, caching the retrieved data on disk.
	 */
	@Override
	public void loadGuideImage(Context context, ImageView imageView) {
		ImageLoader.with(context).asGif().load(Integer.valueOf(R.drawable.durec_oppo_guide))
				.diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.DATA).into(imageView);
	}

	/**
	 * Same template as the base, with a different second argument.
	 */
	@Override
	public String getGuideText(Context context){
		return context.getString(R.string.durec_window_permission_guide_text
				, context.getString(appstacks.message.R.string.Base_TextAppearance_AppCompat_Widget_TextView_SpinnerItem),
				context.getString(R.string.durec_window_permission_location_phone_manager));
	}

	/**
	 * Two vendor notification pages with app extras come first, then the base
	 * notification-settings intent, and finally a settings activity as the broadest fallback.
	 */
	@Override
	protected List<Intent> getNotificationIntents(Context context, String packageName) {
		List<Intent> intentList=new ArrayList<>();
		Intent intent=new Intent();
		intent.setClassName("com.coloros.notificationmanager","com.coloros.notificationmanager.AppDetailPreferenceActivity");
		putAppExtras(intent, context, packageName);
		intentList.add(intent);

		intent=new Intent();
		intent.setClassName("com.oppo.notification.center", "com.oppo.notification.center.AppDetailActivity");
		putAppExtras(intent, context, packageName);
		intentList.add(intent);

		intentList.addAll(super.getNotificationIntents(context,packageName));
		intent=new Intent();
		intent.setClassName("com.android.settings","com.oppo.settings.SettingsActivity");
		intentList.add(intent);
		return intentList;
	}

	/**
	 * Sets the package under two keys and one string resource under both app_name and title; a
	 * null intent is ignored.
	 */
	private void putAppExtras(Intent intent, Context context, String packageName) {
		if (intent!=null){
			intent.putExtra("packageName",packageName);
			intent.putExtra("pkg_name",packageName);
			intent.putExtra("app_name",context.getString(appstacks.message.R.string.Base_TextAppearance_AppCompat_Widget_TextView_SpinnerItem));
			intent.putExtra("title",context.getString(appstacks.message.R.string.Base_TextAppearance_AppCompat_Widget_TextView_SpinnerItem));
		}
	}

	@Override
	public long getDelayMillis() {
		return 0L;
	}
}
