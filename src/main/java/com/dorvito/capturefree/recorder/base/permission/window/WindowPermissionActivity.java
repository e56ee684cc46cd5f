/*
 * Opens the ROM-specific floating-window permission page and reports the outcome through a static
 * callback. launch() must store the callback and tag before the activity starts. onCreate asks the
 * current PermissionGuide to open its page, and the returned page type decides the next step:
 * report an error, report an immediate end, or wait for onActivityResult to re-check the
 * permission and call grant or denied. finish() clears the callback, so later calls see null until
 * the next launch. hasWindowPermission picks the overlay check that matches the guide's window
 * type.
 */
package com.dorvito.capturefree.recorder.base.permission.window;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.WindowManager;

import com.dorvito.capturefree.recorder.base.activity.BaseActivity;
import com.dorvito.screen.recorder.main.miui.PermissionGuide;
import com.dorvito.screen.recorder.main.miui.PermissionGuideProvider;
import com.dorvito.screen.recorder.main.recorder.permission.PermissionReporter;
import com.dorvito.screen.recorder.utils.DeviceRomUtils;
import com.dorvito.screen.recorder.utils.Logger;

/**
 * 浮窗权限引导界面：从设置页返回后检查浮窗权限是否已经开启
 * */
public class WindowPermissionActivity extends BaseActivity {

    private static String tag;
    /**
     * Only one request can be in flight, because a second launch overwrites the first caller's
     * callback and tag.
     */
    private static WindowPermissionCallback callback;

    public static void launch(Context context,  WindowPermissionCallback permissionCallback, String dynamicTag) {
        callback = permissionCallback;
        tag = dynamicTag;
        Intent intent = new Intent(context, WindowPermissionActivity.class);
        // Starting an activity from a non-Activity context, such as a service or the application,
        // requires FLAG_ACTIVITY_NEW_TASK.
        if (!(context instanceof Activity)) {
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // There is nothing to report to, for example when finish() has already cleared the
        // callback, so the activity closes at once without opening the permission page.
        if (callback == null) {
            finish();
            return;
        }
        PermissionGuide guide = PermissionGuideProvider.getCurrentGuide();
        int pageType = guide.openPermissionPage(this);
        Logger.debug("Wdormissity", "FloatWindowPermissionPage type:" + pageType);
        // Page type 0 is handled as failure: the failure is reported with the ROM name,
        // onRequestError is sent and the activity closes.
        if (pageType == 0) {
            PermissionReporter.reportFloatingGuideFail(guide.getRomName());
             if (callback != null) {
                 callback.onRequestError();
                 Logger.debug("Wdormissity", "FloatWindowPermissionPage onRequestError()");
             }
            finish();
        } else {
            PermissionReporter.reportFloatingGuideSuccess(tag);
             if (callback != null) {
                 callback.onRequestStart();
             }
            // Type 1 ends the flow right away with onRequestEnd and no grant check; any other
            // nonzero type keeps this activity open until onActivityResult.
            if (pageType == 1) {
                 if (callback != null) {
                     callback.onRequestEnd();
                     Logger.debug("Wdormissity", "FloatWindowPermissionPage onRequestEnd()");
                 }
                finish();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Logger.debug("Wdormissity", "onActivityResult");
         if (callback != null) {
            // The request code, result code and intent are ignored; only a fresh read of the
            // overlay permission decides between grant and denied.
            final boolean permitted = hasWindowPermission(this);
             Logger.debug("Wdormissity", "hasWindowPermission:" + permitted);
            if (permitted) {
                 callback.onRequestGrant();
                 Logger.debug("Wdormissity", "FloatWindowPermissionPage onRequestGrant()");
            } else {
                 callback.onRequestDenied();
                 Logger.debug("Wdormissity", "FloatWindowPermissionPage onRequestDenied()");
            }
        }
        finish();
    }

    @Override
    public void finish() {
        callback = null;
        super.finish();
    }

    public static boolean hasWindowPermission(Context context) {
        PermissionGuide permissionGuide = PermissionGuideProvider.getCurrentGuide();
        int windowType = permissionGuide.getOverlayWindowType(context);
        // Window types other than the three handled below leave permit true, so they count as
        // granted.
        boolean permit = true;
        switch (windowType) {
            case WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY:
            case WindowManager.LayoutParams.TYPE_SYSTEM_ALERT:
                permit = checkOverlayPermissionPrimary(context);
                break;
            case WindowManager.LayoutParams.TYPE_TOAST:
                permit = checkOverlayPermissionFallback(context);
                break;
        }
        return permit;
    }

    /**
     * Any ReflectiveOperationException from the check counts as not permitted.
     */
    private static boolean checkOverlayPermissionPrimary(Context context) {
        try {
            // 被调用的方法未声明该异常，这里让编译器接受下面的 catch
            if (false) {
                throw (ReflectiveOperationException) null;
            }
            return DeviceRomUtils.canDrawOverlays(context);
        } catch (ReflectiveOperationException e) {
            return false;
        }
    }

    /**
     * Handles failures the same way as the primary check, but serves TYPE_TOAST windows through
     * isOverlayAllowed.
     */
    private static boolean checkOverlayPermissionFallback(Context context) {
        try {
            // 被调用的方法未声明该异常，这里让编译器接受下面的 catch
            if (false) {
                throw (ReflectiveOperationException) null;
            }
            return DeviceRomUtils.isOverlayAllowed(context);
        } catch (ReflectiveOperationException e) {
            return false;
        }
    }

    @Override
    protected boolean shouldApplyTheme() {
        return false;
    }

    public interface WindowPermissionCallback {

        default void onRequestStart() {
        }

        void onRequestGrant();

        void onRequestDenied();

        void onRequestEnd();

        void onRequestError();

        /**
         * The user left a guide page without asking for the permission: a denial unless overridden.
         */
        default void onCancel() {
            onRequestDenied();
        }
    }

    @Override
    public String getActivityAlias() {
        return "WindowPermissionActivity";
    }
}
