/*
 * Static helpers that identify the device's ROM family and version, read screen, status bar and
 * navigation bar sizes, check overlay app-op permissions, and reach hidden platform APIs through
 * reflection. Each ROM check first reads build properties through BuildPropReader; if that read
 * fails, it compares Build.MANUFACTURER instead. getRomVersion runs several checks in a fixed
 * order and returns the version of the first family that matches. The real-size helpers consult
 * isMix2, whose answer is cached in the one mutable static field, and may replace one dimension
 * with a fixed value. Hidden calls (status bar height, status bar collapse, app ops,
 * SystemProperties) are found by name at runtime, and most of their failures are caught.
 */
package com.dorvito.screen.recorder.utils;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.Point;
import android.os.Binder;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.Window;
import android.view.WindowManager;

import com.dorvito.screen.recorder.DuRecorderApplication;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Properties;

public class DeviceRomUtils {
    private static final String TAG = "f";
    /**
     * Null until isMix2 first runs; after that it holds the answer, so Build.MODEL is examined at
     * most once per process.
     */
    private static Boolean mix2Cache;

    // 判断设备是否是Mix2
    public static boolean isMix2() {
        if (mix2Cache != null) {  // 已经判断过Mix2
            return mix2Cache;
        } else {                  // 检验一下Model
            String model = android.os.Build.MODEL;
            // The whole model string must match exactly, ignoring case: "MIX 2S" lowercases to
            // "mix 2s" and does not match.
            if (model.toLowerCase().equals("mix 2")) {
                mix2Cache = true;
            } else {
                mix2Cache = false;
            }
        }
        return mix2Cache;
    }

    public static boolean isMiui() {
        try {
            BuildPropReader reader = BuildPropReader.getInstance();
            // Any one of three vendor properties counts as a match. A property is treated as
            // present when the reader returns non-null, with null passed as the default.
            return reader.getProperty("ro.miui.ui.version.code", null) != null
                    || reader.getProperty("ro.miui.ui.version.name", null) != null
                    || reader.getProperty("ro.miui.internal.storage", null) != null;
        } catch (IOException e) {
            // Reached only when the reader throws IOException; the manufacturer string then
            // decides, ignoring case.
            return "xiaomi".equalsIgnoreCase(Build.MANUFACTURER);
        }
    }

    public static boolean isOppo() {
        try {
            BuildPropReader reader = BuildPropReader.getInstance();
            // Any non-null value of this property is enough to return true.
            if (reader.getProperty("ro.build.version.opporom", null) != null)
                return true;
            return reader.getProperty("ro.build.version.opporom", null) != null && reader.getProperty("ro.build.version.opporom", null).contains("ColorOS");
        } catch (IOException e) {
            return "oppo".equalsIgnoreCase(Build.MANUFACTURER);
        }
    }

    public static String getOppoVersion() {
        // Stays null when the reader throws IOException, because the exception is swallowed.
        String oppoVersion = null;
        try {
            BuildPropReader reader = BuildPropReader.getInstance();
            oppoVersion = reader.getProperty("ro.build.version.opporom");

        } catch (IOException e) {
        }
        return oppoVersion;
    }

    public static String getMiuiVersion() {
        String miuiVersionName = null;
        try {
            BuildPropReader reader = BuildPropReader.getInstance();
            miuiVersionName = reader.getProperty("ro.miui.ui.version.name");
            // Logged on every successful read, at error level, whatever the value.
            Log.e(TAG, "get miui version code error, version : " + miuiVersionName);
        } catch (Exception e) {
            Properties prop = new Properties();
            try {
                // Fallback for any exception from the reader. The empty Properties holds nothing,
                // so the lookup goes straight to the reflective SystemProperties.get. Unlike the
                // first path, this value comes back lowercased.
                miuiVersionName = getSystemProperty(prop, "ro.miui.ui.version.name");
            } catch (Exception e2) {
            }
        }
        return miuiVersionName;
    }

    public static boolean isFlyme() {
        try {
            BuildPropReader buildPropReader = BuildPropReader.getInstance();
            String version = buildPropReader.getProperty("ro.build.display.id", "");
            // TextUtils.isEmpty covers both a null and an empty display id.
            if (TextUtils.isEmpty(version)) {
                return false;
            }
            // Substring match anywhere in the lowercased display id: "X FLYME 1" becomes "x flyme
            // 1" and matches.
            return version.contains("flyme") || version.toLowerCase().contains("flyme");
        } catch (IOException e) {
            return "meizu".equalsIgnoreCase(Build.MANUFACTURER);
        }
    }

    public static String getFlymeVersion() {
        String flymeVersion = null;
        try {
            BuildPropReader buildPropReader = BuildPropReader.getInstance();
            // Returns the whole display id, not an extracted number, and does not call isFlyme
            // itself.
            flymeVersion = buildPropReader.getProperty("ro.build.display.id", "");

        } catch (IOException e) {
        }
        return flymeVersion;
    }

    public static boolean isLenovo() {
        boolean isLenovo = false;
        try {
            // Case-sensitive comparison with the property; TextUtils.equals gives false for a null
            // property. The fallback, used on any exception, ignores case instead.
            isLenovo = TextUtils.equals("LENOVO", BuildPropReader.getInstance().getProperty("ro.product.manufacturer"));
        } catch (Exception e) {
            isLenovo = "LENOVO".equalsIgnoreCase(Build.MANUFACTURER);
        }
        return isLenovo;
    }

    public static boolean isHuawei() {
        boolean isHuawei = false;
        try {
            // Same pattern as isLenovo: case-sensitive on the property path, case-insensitive on
            // the fallback path.
            isHuawei = TextUtils.equals("HUAWEI", BuildPropReader.getInstance().getProperty("ro.product.manufacturer"));
        } catch (Exception e) {
            isHuawei = "HUAWEI".equalsIgnoreCase(Build.MANUFACTURER);
        }
        return isHuawei;
    }

    public static boolean isVivo() {
        try {
            BuildPropReader reader = BuildPropReader.getInstance();
            // Any non-empty value counts; both null and "" mean no match.
            return !TextUtils.isEmpty(reader.getProperty("ro.vivo.os.version"));
        } catch (IOException e) {
            return "vivo".equalsIgnoreCase(Build.MANUFACTURER);
        }
    }

    public static String getVivoVersion() {
        try {
            BuildPropReader reader = BuildPropReader.getInstance();
            return reader.getProperty("ro.vivo.os.version");
        } catch (IOException e) {
        }
        return null;
    }

    public static String getRomVersion() {
        // The order matters because the first family that matches wins. A device for which several
        // checks return true gets the earlier family's version. Returns null when none match.
        if (isOppo()) {
            return getOppoVersion();
        }
        if (isFlyme()) {
            return getFlymeVersion();
        }
        if (isVivo()) {
            return getVivoVersion();
        }
        if (isMiui()) {
            return getMiuiVersion();
        }
        return null;
    }

    public static boolean isOnePlus() {
        try {
            String manufacturer = Build.MANUFACTURER;
            String brand = Build.BRAND;
            // Uses only Build fields, never build properties. Either the manufacturer or the brand
            // equal to the literal, ignoring case, is enough.
            return ("ONEPLUS".equalsIgnoreCase(manufacturer) || "ONEPLUS".equalsIgnoreCase(brand));
        } catch (Exception e) {

        }
        return false;
    }

    public static boolean isZukZ1() {
        // Substring match on the lowercased model; a null model gives false.
        return android.os.Build.MODEL != null && android.os.Build.MODEL.toLowerCase().contains("zuk z1");
    }

    public static boolean isZteC2016() {
        return android.os.Build.MODEL != null && android.os.Build.MODEL.toLowerCase().contains("zte c2016");
    }

    public static long getTotalMemory() {
        ActivityManager am = (ActivityManager) DuRecorderApplication.getAppContext().getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        am.getMemoryInfo(mi);
        // Total RAM in bytes from ActivityManager.MemoryInfo. The application context is used, so
        // callers pass no context.
        return mi.totalMem;
    }

    public static int getStatusBarHeight(Context context) {
        try {
            // Reads the integer resource id of the internal status_bar_height dimension by
            // reflection, then resolves it to pixels with the caller's resources. Any failure
            // (class, field or resource missing) prints the stack trace and yields 0.
            Class<?> c = Class.forName("com.android.internal.R$dimen");
            Object obj = c.newInstance();
            Field field = c.getField("status_bar_height");
            int x = Integer.parseInt(field.get(obj).toString());
            return context.getResources().getDimensionPixelSize(x);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    public static int getScreenWidth(Context c) {
        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager wm = (WindowManager) c.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
        // getMetrics reports the area available to the app, which can leave out system bars. The
        // getRealMetrics calls below report the full panel.
        wm.getDefaultDisplay().getMetrics(metrics);
        return metrics.widthPixels;
    }

    public static int getScreenHeight(Context c) {
        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager wm = (WindowManager) c.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getMetrics(metrics);
        return metrics.heightPixels;
    }

    public static int getRealScreenWidth(Context c) {
        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager wm = (WindowManager) c.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getRealMetrics(metrics);
        //横向
        if (metrics.widthPixels > metrics.heightPixels && DeviceRomUtils.isMix2()) {
            // Reached only in landscape (width greater than height) on a device matched by isMix2.
            // The width is replaced by the fixed 2160, whatever getRealMetrics reported.
            return 2160;
        }
        return metrics.widthPixels;
    }

    public static int getRealScreenHeight(Context c) {
        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager wm = (WindowManager) c.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getRealMetrics(metrics);
        //横向
        if (metrics.heightPixels > metrics.widthPixels && DeviceRomUtils.isMix2()) {
            // Portrait counterpart of the width override: the height becomes 2160 on a device
            // matched by isMix2.
            return 2160;
        }
        return metrics.heightPixels;
    }


    public static int dpToPx(Context context, float dp) {
        // applyDimension multiplies dp by the display density before rounding: with density 2.0,
        // 1.6 dp gives 3.2 px, which rounds to 3.
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics()));
    }

    /**
     * Method to retrieve the dimensions of the window.
     *
     * @param c Context to use.
     * @return (x,y) image of the window.
     */
    public static Point getDisplaySize(final Context c) {
        Display d = ((WindowManager) c.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        android.graphics.Point size = new android.graphics.Point();
        // getSize gives the app-usable area. hasNavigationBar and getNavigationBarSize compare it
        // with getRealDisplaySize.
        d.getSize(size);
        return size;
    }


    /**
     * Method to retrieve the real dimensions of the window.
     *
     * @param context Context to use.
     * @return (x, y) image of the window.
     */
    public static Point getRealDisplaySize(final Context context) {
        Display d = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        android.graphics.Point size = new android.graphics.Point();
        // API 17 and up uses getRealSize, and API 14 to 16 calls getRawWidth and getRawHeight by
        // reflection. Below that the point stays (0, 0); a reflection failure leaves any unset
        // coordinate at 0.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            d.getRealSize(size);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            try {
                Method mGetRawW = Display.class.getMethod("getRawWidth");
                size.x = (Integer) mGetRawW.invoke(d);
                Method mGetRawH = Display.class.getMethod("getRawHeight");
                size.y = (Integer) mGetRawH.invoke(d);
            } catch (IllegalAccessException ignored) {
            } catch (InvocationTargetException ignored) {
            } catch (NoSuchMethodException ignored) {
            }
        }
        // The override runs after the lookup: whichever of x and y is larger is set to 2160, and y
        // is set when they are equal.
        if (isMix2()) {
            if (size.x > size.y) {
                size.x = 2160;
            } else {
                size.y = 2160;
            }
        }

        return size;
    }

    /**
     * Method to determine if a navigation bar exists.
     *
     * @param context Context to use.
     * @return True if the navigation bar exists (has already been drawn).
     */
    public static boolean hasNavigationBar(final Context context) {
        Point realScreenSize = getRealDisplaySize(context);
        Point displaySize = getDisplaySize(context);
        // Compares heights only: a usable 1080x2028 against a real 1080x2160 gives true.
        return displaySize.y < realScreenSize.y;
    }


    /**
     * Method to get the navigation bar size.
     *
     * @param context Context to use.
     * @return Size of the navigation bar.
     */
    public static Point getNavigationBarSize(final Context context) {
        Point appUsableSize = getDisplaySize(context);
        Point realScreenSize = getRealDisplaySize(context);

        // Navigation bar on the side.
        if (appUsableSize.x < realScreenSize.x) {
            // Width is tested before height. The result is (usable height, missing width): a
            // usable 2028x1080 against a real 2160x1080 gives (1080, 132).
            return new Point(appUsableSize.y, realScreenSize.x - appUsableSize.x);
        }

        // Navigation bar at the bottom.
        if (appUsableSize.y < realScreenSize.y) {
            // The result is (usable width, missing height): a usable 1080x2028 against a real
            // 1080x2160 gives (1080, 132).
            return new Point(appUsableSize.x, realScreenSize.y - appUsableSize.y);
        }

        // Navigation bar is not present.
        return new Point();
    }

    public static boolean isFullScreen(Activity activity) {
        final Window win = activity.getWindow();
        if (win == null)
            return false;
        // True only when the FLAG_FULLSCREEN bit is set in the window's current layout attributes;
        // a null window counts as not fullscreen.
        return (win.getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) == WindowManager.LayoutParams.FLAG_FULLSCREEN;
    }

    /**
     * Check if the application is granted a particular permission from AppOps.
     *
     * @param context Context to use.
     * @return true if the permission if granted; false otherwise
     */
    public static boolean checkOp(Context context, int op) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            try {
                Object manager = context.getSystemService(Context.APP_OPS_SERVICE);
                // Calls checkOp(int, int, String) by reflection with the raw op code, this package
                // and Binder.getCallingUid. Outside an incoming binder call, that uid is the app's
                // own.
                Method method = manager.getClass().getMethod("checkOp", int.class, int.class, String.class);
                int result = (int) method.invoke(manager, op, Binder.getCallingUid(), context.getPackageName());
                // Only MODE_ALLOWED gives true, so ignored, errored and default modes all give
                // false.
                return result == AppOpsManager.MODE_ALLOWED;
            } catch (Throwable throwable) {
                // rethrow never returns normally; it throws the original Throwable unchanged,
                // checked or not. The throw here only means this branch needs no return value.
                throw rethrow(throwable);
            }
        }

        // Below API 19 no app-op check exists, so the permission is assumed.
        return true;
    }

    public static boolean canDrawOverlays(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.canDrawOverlays(context);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // API 23 and up asks Settings directly. API 21 and 22 check app op 24 through checkOp,
            // which can throw if reflection fails. Older versions always report true.
            return checkOp(context, 24);
        } else {
            return true;
        }
    }

    public static boolean isOverlayAllowed(Context context) {
        // No version gate here, so below API 19 checkOp returns true.
        return checkOp(context, 45);
    }

    public static String getMiuiIncremental() {
        try {
            BuildPropReader reader = BuildPropReader.getInstance();
            String fullName = reader.getProperty("ro.build.version.incremental");
            Log.e(TAG, "get miui version incremental : " + fullName);
            // Reads the incremental build property whatever the ROM. Returns null when the reader
            // gives null or throws; failures are logged, not rethrown.
            if (fullName != null) {
                return fullName;
            }
        } catch (Exception e) {
            Log.e(TAG, Log.getStackTraceString(e));
        }
        return null;
    }

    public static void collapseStatusBar(Context context) {
        try {
            Object statusBarManager = context.getSystemService("statusbar");
            Method collapse;
            // The status bar service is looked up by its string name. API 16 and below expose
            // collapse(), and later versions expose collapsePanels(). Any failure, including a
            // null service, is printed and ignored.
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN) {
                collapse = statusBarManager.getClass().getMethod("collapse");
            } else {
                collapse = statusBarManager.getClass().getMethod("collapsePanels");
            }
            collapse.invoke(statusBarManager);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public static boolean openNotificationListenerSettings(Context context) {
        Intent intent = new Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS");
        if (!(context instanceof Activity)) {
            // A non-Activity context has no task to launch into, so FLAG_ACTIVITY_NEW_TASK is
            // needed for startActivity to succeed.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        PackageManager pm = context.getPackageManager();
        List<ResolveInfo> list = pm.queryIntentActivities(intent, 0);
        if (list != null && list.size() > 0) {
            if (list.size() == 1) {
                ResolveInfo info = list.get(0);
                // With exactly one handler, it is started only if exported; otherwise the method
                // falls through to false.
                if (info != null && info.activityInfo != null && info.activityInfo.exported) {
                    context.startActivity(intent);
                    return true;
                }
            } else {
                String COMP = "com.android.settings";
                String CLS = "com.android.settings.Settings$NotificationAccessSettingsActivity";
                boolean hasComp = false;
                for (ResolveInfo i : list) {
                    // String.contains tests whether the handler's package name is a substring of
                    // the settings package. A name such as "com.android" would also count.
                    if (i.activityInfo != null && COMP.contains(i.activityInfo.packageName) && i.activityInfo.exported) {
                        hasComp = true;
                        break;
                    }
                }
                if (hasComp) {
                    // Pins the intent to the settings notification-access activity only when a
                    // matching exported handler was found. Either way the intent is started and
                    // true returned.
                    intent.setClassName(COMP, CLS);
                }
                context.startActivity(intent);
                return true;
            }
        }
        // Reached when no handler resolved (null or empty list) or the single handler is not
        // exported.
        return false;
    }

    public static boolean isLargeScreen(Context context) {
        int screenSize = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        // Masks out the size bits of screenLayout. LARGE and XLARGE both pass, because the size
        // constants grow with screen size.
        return screenSize >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    public static String getSystemProperty(Properties prop, String propName) {
        try {
            final Class<?> SystemProperties = Class.forName("android.os.SystemProperties");
            // Looks up the hidden SystemProperties.get(String) by reflection; failing to find the
            // class or method returns null.
            final Method getMethod = SystemProperties.getDeclaredMethod("get", String.class);
            return getSystemProperty(prop, getMethod, propName);
        } catch (Exception e) {
            return null;
        }
    }

    private static String getSystemProperty(Properties prop, Method getMethod, String propName) {
        // A value already in prop wins over the system lookup.
        String value = prop.getProperty(propName);
        if (value == null) {
            try {
                value = (String) getMethod.invoke(null, propName);
            } catch (Exception e) {
            }
        }
        // A found value is lowercased. Invoke failures are swallowed and leave null, which is
        // returned as is.
        return value != null ? value.toLowerCase() : value;
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable e) throws T {
        // The cast to T is unchecked and erased, so e is rethrown as is, and callers need not
        // declare checked exceptions.
        throw (T) e;
    }

}
