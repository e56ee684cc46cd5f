/*
 * Supplies MIUI-specific behaviour to the permission guide base class. This covers where to send
 * the user to grant the overlay permission, which overlay window type to use, and which screens to
 * list for guidance and notification settings, along with the guide image and text.
 * openPermissionSettings works through a chain of MIUI security-centre screens, from most specific
 * to most general, before falling back to the base class. Several answers depend on the device
 * model string, the MIUI version name such as v9 or v10, and the Android API level.
 */
package com.dorvito.screen.recorder.main.miui;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.WindowManager;
import android.widget.ImageView;

import com.dorvito.capturefree.recorder.ImageLoader;
import com.dorvito.capturefree.recorder.R;
import com.dorvito.screen.recorder.utils.DeviceRomUtils;
import com.dorvito.screen.recorder.utils.PackageUtils;

import java.util.ArrayList;
import java.util.List;

class MiuiPermissionGuide extends CommonPermissionGuide {

    MiuiPermissionGuide(String romKey) {
        super(romKey);
    }

    @Override
    public boolean isSupported() {
        return DeviceRomUtils.isMiui();
    }

    @Override
    public String getRomName() {
        return "MiUI:" + DeviceRomUtils.getMiuiVersion();
    }

    @Override
    public String getRomKey() {
        return romKey;
    }

    @Override
    public boolean openPermissionSettings(final Context context) {
        // First attempt: the MIUI permission-editor action addressed by action only, carrying this
        // app's package name as the extra.
        Intent intent = new Intent("miui.intent.action.APP_PERM_EDITOR");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("extra_pkgname", context.getPackageName());
        if (startIfResolvable(context, intent)) {
            return true;
        }

        // Clearing the action makes the following attempts target explicit activities by class
        // name, while the flag and the package extra stay on the same Intent.
        intent.setAction(null);
        // Index 0 of the array is the security-centre package, and the later entries are activity
        // class names inside it.
        final String securityCenterPackage = permissionEditorComponents.length > 0 ?
                permissionEditorComponents[0] : null;
        boolean allSecurityCenterActivitiesResolved = securityCenterPackage != null &&
                PackageUtils.isPackageInstalled(context, securityCenterPackage) &&
                permissionEditorComponents.length > 1;
        if (allSecurityCenterActivitiesResolved) {
            // Activities are tried in array order, and the first one that starts ends the search.
            for (int i = 1; i < permissionEditorComponents.length; i++) {
                intent.setClassName(securityCenterPackage, permissionEditorComponents[i]);
                if (startIfResolvable(context, intent)) {
                    return true;
                }
            }
        }

        // If no editor activity could be started, simply opening the security-centre app counts as
        // success.
        if (securityCenterPackage != null &&
                PackageUtils.launchPackage(context, securityCenterPackage)) {
            return true;
        }

        return super.openPermissionSettings(context);
    }

    @Override
    public int getOverlayWindowType(Context context) {
        // API 26 and above must use TYPE_APPLICATION_OVERLAY. Every lower level returns TYPE_PHONE
        // except for one case below.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            return WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        } else
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
            return WindowManager.LayoutParams.TYPE_PHONE;
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return WindowManager.LayoutParams.TYPE_PHONE;
        } else if (isRomPermissionEnabled(context)) {
            return WindowManager.LayoutParams.TYPE_PHONE;
        } else if (isNonRedmi8Model() && isRomPermissionEnabledLegacy(context)) {
            return WindowManager.LayoutParams.TYPE_TOAST;
        } else {
            return WindowManager.LayoutParams.TYPE_PHONE;
        }
    }


    private boolean isNonRedmi8Model() {
        String version = DeviceRomUtils.getMiuiIncremental();
        String model = android.os.Build.MODEL;
        // A null model or incremental counts as non-Redmi-8. For example, model Redmi Note 4 with
        // an incremental containing 8 gives false, while any model without Redmi gives true.
        return model == null || !model.trim().contains("Redmi") ||
                version == null || !version.trim().contains("8");
    }


    @Override
    public List<Intent> getGuideIntents(Context context, String pkg) {
        List<Intent> guideIntents = new ArrayList<>();
        // Special models get only the overlay intent. Other models get the two security-centre
        // editor screens followed by the overlay intent.
        if (isSpecialMiuiModel()) {
            guideIntents.add(buildOverlayIntent(context, pkg));
        } else {
            final Intent miuiPermEditor = new Intent("miui.intent.action.APP_PERM_EDITOR");
            miuiPermEditor.putExtra("extra_pkgname", pkg);
            miuiPermEditor.setClassName("com.miui.securitycenter","com.miui.permcenter.permissions.PermissionsEditorActivity");
            guideIntents.add(miuiPermEditor);

            final Intent miuiAppEditor = new Intent("miui.intent.action.APP_PERM_EDITOR");
            miuiAppEditor.putExtra("extra_pkgname", pkg);
            miuiAppEditor.setClassName("com.miui.securitycenter","com.miui.permcenter.permissions.AppPermissionsEditorActivity");
            guideIntents.add(miuiAppEditor);
            guideIntents.add(buildOverlayIntent(context, pkg));
        }

        return guideIntents;
    }

    private static boolean isSpecialMiuiModel() {
        String model = android.os.Build.MODEL;
        // Any Redmi on API 23 or higher is special regardless of MIUI version. The MI 5 and MI 8
        // checks use substring matching, so a model such as MI 5s also matches.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (model != null && model.trim().contains("Redmi")) {
                return true;
            }
        }

        final String miuiVer = DeviceRomUtils.getMiuiVersion();
        if (model != null && model.trim().contains("MI 5") &&
                TextUtils.equals(miuiVer, "v10")) {
            return true;
        }

        if (model != null && model.trim().contains("MI 8") &&
                TextUtils.equals(miuiVer, "v9")) {
            return true;
        }

        return false;
    }

    @Override
    public boolean needsManualReturn() {
        // The models that skip the manual return are exactly the special models.
        return !isSpecialMiuiModel();
    }

    @Override
    public void loadGuideImage(Context context, ImageView imageView) {
        // DiskCacheStrategy.DATA makes Glide cache the original GIF data on disk rather than a
        // decoded result.
        ImageLoader.with(context).asGif().load(R.drawable.durec_miui_guide)
                .diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.DATA).into(imageView);
    }

    @Override
    public String getGuideText(Context context) {
        return context.getString(R.string.durec_window_permission_guide_text,
                context.getString(appstacks.message.R.string.Base_TextAppearance_AppCompat_Widget_TextView_SpinnerItem),
                context.getString(R.string.durec_window_permission_location_security));
    }

    @Override
    public boolean hasPermission(Context context, final String pkgName) {
        // Reports the permission as granted for every package.
        return true;
    }

    private static final String[] permissionEditorComponents = {
            "com.miui.securitycenter",
            "com.miui.permcenter.permissions.PermissionsEditorActivity",
            "com.miui.permcenter.permissions.AppPermissionsEditorActivity",
            "com.miui.permcenter.MainAcitivty",
    };

    @Override
    protected List<Intent> getNotificationIntents(Context context, final String pkg) {
        List<Intent> intents = new ArrayList<>();
        // Base-class intents are included only on API 23 to 25.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                intents.addAll(super.getNotificationIntents(context, pkg));
            }
        }

        // The app details screen is added exactly once: before the version-specific editors on new
        // models, and after them otherwise. For example, MIUI v8 on a Redmi running API 24 yields
        // the base intents, then app details, then the permissions editor.
        if (isNewMiuiModel()) {
            intents.add(createAppDetailsIntent(pkg));
        }

        // Version names are compared exactly, so at most one of the v8, v7 and v6 branches
        // matches.
        if(TextUtils.equals(DeviceRomUtils.getMiuiVersion(),"v8")){
            Intent miuiPermEditor = createEditorIntent(pkg);
            intents.add(miuiPermEditor);
        }

        if(TextUtils.equals(DeviceRomUtils.getMiuiVersion(),"v7")){
            Intent appPermissionsEditor = createAppEditorIntent(pkg);
            intents.add(appPermissionsEditor);
        }

        if(TextUtils.equals(DeviceRomUtils.getMiuiVersion(),"v6")){
            Intent permissionEditor = createFallbackEditorIntent(pkg);
            intents.add(permissionEditor);
        }

        if (!isNewMiuiModel()) {
            Intent appDetailsIntent = createAppDetailsIntent(pkg);
            intents.add(appDetailsIntent);
        }
        return intents;
    }

    private boolean isNewMiuiModel(){
        String model = Build.MODEL;
        // A Redmi on API 22 or higher counts as new; otherwise only MIUI v9 or v10 on API 26 or
        // higher does.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1){
            if(model != null && model.trim().contains("Redmi")){
                return true;
            }
        }

        if (DeviceRomUtils.isMiui() && TextUtils.equals(DeviceRomUtils.getMiuiVersion(), "v10") &&
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            return true;
        }
        return DeviceRomUtils.isMiui() && TextUtils.equals(DeviceRomUtils.getMiuiVersion(), "v9") &&
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
    }

    private static Intent createEditorIntent(String pkg) {
        Intent miuiPermEditor = new Intent("miui.intent.action.APP_PERM_EDITOR");
        miuiPermEditor.setClassName("com.miui.securitycenter","com.miui.permcenter.permissions.PermissionsEditorActivity");
        miuiPermEditor.putExtra("extra_pkgname", pkg);
        return miuiPermEditor;
    }

    private static Intent createAppEditorIntent(String pkg){
        Intent appPermissionsEditor = new Intent("miui.intent.action.APP_PERM_EDITOR");
        appPermissionsEditor.setClassName("com.miui.securitycenter","com.miui.permcenter.permissions.AppPermissionsEditorActivity");
        appPermissionsEditor.putExtra("extra_pkgname", pkg);
        return appPermissionsEditor;
    }

    private static Intent createFallbackEditorIntent(String pkg){
        Intent permissionEditor = new Intent("miui.intent.action.APP_PERM_EDITOR");
        // Builds the same AppPermissionsEditorActivity intent as createAppEditorIntent; this is
        // the one used for MIUI v6.
        permissionEditor.setClassName("com.miui.securitycenter","com.miui.permcenter.permissions.AppPermissionsEditorActivity");
        permissionEditor.putExtra("extra_pkgname", pkg);
        return permissionEditor;

    }

    private static Intent createAppDetailsIntent(String pkg) {
        // Opens the system app-details screen for pkg through a package: URI.
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        Uri packageUri = Uri.fromParts("package", pkg, null);
        intent.setData(packageUri);
        return intent;
    }

    @Override
    public long getDelayMillis() {
        return 0L;
    }
}
