package com.dorvito.screen.recorder.main.miui;

import android.app.Activity;
import android.content.Context;
import android.widget.ImageView;

/**
 * 权限引导接口
 */

public interface PermissionGuide {


	/**
	 * 检查对应设备是否支持此权限引导
	 * @return 支持与否
	 */
	boolean isSupported();

	/**
	 * 区分不同权限引导的对应key
	 * @return 对应Key
	 */
	String getRomKey();

	/**
	 * 得到rom名称和版本
	 * @return rom名称和版本
	 */
	String getRomName();

	/**
	 * 跳转到某权限引导界面，默认以悬浮框权限
	 */
	int openPermissionPage(Activity activity);

	/**
	 * 引导界面的延迟时间
	 * @return 毫秒数
	 */
	long getDelayMillis();

	boolean needsManualReturn();

	/**
	 * 是否有系统界面（com.android.systemui）的权限引导
	 * @param context 上下文参数
	 */
	boolean hasSystemUiGuide(Context context);


	/**
	 * 跳转到系统级别的权限引导界面
	 */
	int openSystemUiPage(Activity activity);


	/**
	 * 得到当前显示悬浮窗所用的窗口类型
	 * @return TYPE_APPLICATION_OVERLAY，TYPE_SYSTEM_ALERT 或 TYPE_TOAST
	 */
	int getOverlayWindowType(Context context);


	/**
	 * 判断特定权限是否被开启
	 */
	boolean hasPermission(Context context, String permission);

	/**
	 * 判断是否具备悬浮框的权限
	 */
	boolean isOverlayGranted(Context context);


	/**
	 * 跳转到应用通知界面，用于配置通知
	 */
	int openNotificationPage(Activity activity);


	/**
	 * Returns true once some settings screen was started, false when none could be.
	 */
	boolean openPermissionSettings(Context context);


	/**
	 * Text shown with the guide image; implementations fill two arguments into a shared template.
	 */
	String getGuideText(Context context);

	/**
	 * Loads the guide picture into the given view.
	 */
	void loadGuideImage(Context context, ImageView imageView);


	// The names other callers use for the members above.

	default int getWindowType(Context context) {
		return getOverlayWindowType(context);
	}

	default boolean hasPermission(Context context) {
		return isOverlayGranted(context);
	}

	default boolean isPermissionGranted(Context context) {
		return isOverlayGranted(context);
	}

	default boolean hasOwnFloatingWindowPermission(Context context) {
		return isOverlayGranted(context);
	}

	default boolean isReady(Context context) {
		return isOverlayGranted(context);
	}

	default boolean isGuideSatisfied(Context context) {
		return isOverlayGranted(context);
	}

	default boolean isGuideShown(Context context) {
		return isOverlayGranted(context);
	}

	default long getCheckDelay() {
		return getDelayMillis();
	}

	default int openNotificationPermissionPage(Activity activity) {
		return openNotificationPage(activity);
	}

	/** 1 when the ROM has a system UI permission page to guide to, else 0. */
	default int getGuideType(Context context) {
		return hasSystemUiGuide(context) ? 1 : 0;
	}

	default String getPermissionFailureMessage(Context context) {
		return getGuideText(context);
	}
}
