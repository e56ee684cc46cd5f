/*
 * Robolectric tests of PermissionGuideProvider. The manufacturer reported by Build decides which
 * PermissionGuide subclass is used, and the Xiaomi guide leads the overlay-permission flow to the
 * MIUI security center's permission editor. The provider caches its guide in the static field
 * currentGuide, so guideOf clears the cache before setting a manufacturer, and forgetGuide clears
 * it after each test. The second test goes from the guide activity, through its confirm dialog and
 * WindowPermissionActivity, to the editor intent, building each step from the intent the step
 * before started.
 */
package com.dorvito.screen.recorder.main.miui;

import static com.dorvito.screen.recorder.main.picture.PictureTestFiles.withText;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.dorvito.capturefree.recorder.R;
import com.dorvito.capturefree.recorder.base.permission.window.WindowPermissionActivity;
import com.dorvito.capturefree.recorder.module.permission.window.WindowPermissionFunctionGuideActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/** The permission guide is the device's ROM's, and it opens that ROM's permission page. */
@RunWith(RobolectricTestRunner.class)
public class PermissionGuideProviderTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /** The guide is chosen once a process: each device below starts a fresh one. */
    @After
    public void forgetGuide() {
        ReflectionHelpers.setStaticField(PermissionGuideProvider.class, "currentGuide", null);
    }

    /**
     * The cache is cleared before the manufacturer changes. Without that, the first guide chosen
     * would be returned for every later manufacturer.
     */
    private PermissionGuide guideOf(String manufacturer) {
        forgetGuide();
        ShadowBuild.setManufacturer(manufacturer);
        return PermissionGuideProvider.getCurrentGuide();
    }

    @Test
    public void eachRomGetsItsOwnGuide() {
        assertEquals(OppoPermissionGuide.class, guideOf("OPPO").getClass());
        assertEquals(MeizuPermissionGuide.class, guideOf("Meizu").getClass());
        assertEquals(MiuiPermissionGuide.class, guideOf("Xiaomi").getClass());
        assertEquals(VivoPermissionGuide.class, guideOf("vivo").getClass());
        assertEquals(HuaweiPermissionGuide.class, guideOf("HUAWEI").getClass());
        assertEquals(LenovoPermissionGuide.class, guideOf("LENOVO").getClass());
        // "Google" matches none of the ROMs above, so it falls back to the common guide.
        assertEquals(CommonPermissionGuide.class, guideOf("Google").getClass());
    }

    @Test
    public void miuiGuideOpensTheSecurityCenterEditor() {
        guideOf("Xiaomi");
        ComponentName editor = new ComponentName("com.miui.securitycenter",
                "com.miui.permcenter.permissions.PermissionsEditorActivity");
        // The editor activity is registered so the package manager can resolve it. The flow is
        // expected to target it.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(editor);

        WindowPermissionFunctionGuideActivity.start(app);
        Activity guide = Robolectric.buildActivity(WindowPermissionFunctionGuideActivity.class,
                shadowOf(app).getNextStartedActivity()).setup().get();
        withText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), app.getString(R.string.durec_common_confirm)).performClick();
        // The main looper runs the work the click posted, so the started activity is recorded
        // before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent request = shadowOf(guide).getNextStartedActivity();
        assertEquals(WindowPermissionActivity.class.getName(), request.getComponent().getClassName());

        Activity permission = Robolectric.buildActivity(WindowPermissionActivity.class, request).setup().get();
        // The editor is started for a result. Its "extra_pkgname" extra must carry this app's
        // package name.
        Intent page = shadowOf(permission).getNextStartedActivityForResult().intent;
        assertEquals(editor, page.getComponent());
        assertEquals(app.getPackageName(), page.getStringExtra("extra_pkgname"));
    }
}
