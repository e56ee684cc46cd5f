/*
 * Walks PermissionRequester's flow for write-external-storage through two denials: one ends in
 * cancel, the other in the settings page. Each request starts a PermissionActivity, which the test
 * builds from the recorded Intent and answers with a denial. The reminder dialog shown next is
 * clicked by its button text. Results reach the test through a callback list, and a local
 * broadcast receiver records the grant action, so the end state is false then true with exactly
 * one broadcast. The main looper is idled after each step because dialogs and results are posted
 * rather than delivered inline.
 */
package com.dorvito.capturefree.recorder.module.permission;

import static com.dorvito.screen.recorder.main.picture.PictureTestFiles.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;

import com.dorvito.capturefree.recorder.R;
import com.dorvito.capturefree.recorder.base.andpermission.PermissionActivity;
import com.dorvito.capturefree.recorder.module.permission.window.WindowPermissionAppLaunchGuideActivity;
import com.dorvito.screen.recorder.main.picture.PictureTestFiles;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class PermissionRequesterTest {
    /**
     * The one permission asked for throughout. denyInSystemDialog checks that it is the first one
     * requested.
     */
    private static final String STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;

    @Test
    public void deniedRequestRemindsThenCancelFailsAndSettingsGrant() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // A real Activity hosts the reminder dialogs, which are later read back through
        // ShadowDialog.
        Activity host = Robolectric.buildActivity(WindowPermissionAppLaunchGuideActivity.class,
                new Intent(app, WindowPermissionAppLaunchGuideActivity.class).putExtra("extra_source", "settings"))
                .setup().get();
        List<Boolean> results = new ArrayList<>();
        List<String> broadcasts = new ArrayList<>();
        // Only the storage-granted action is filtered, so any other local broadcast goes
        // unrecorded.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent.getAction());
            }
        }, new IntentFilter("action_storage_permission_granted"));

        // the system dialog is denied; the reminder's cancel ends in a denial
        PermissionRequester.request(host, results::add, "splash", STORAGE);
        denyInSystemDialog(app);
        click(ShadowDialog.getLatestDialog(), host.getString(R.string.durec_common_cancel));
        // Cancel yields a single false, and no grant broadcast is sent, as the final broadcast
        // check confirms.
        assertEquals(List.of(false), results);

        // denied again; "turn it on" opens the app's settings, where it is granted
        PermissionRequester.request(host, results::add, "splash", STORAGE);
        denyInSystemDialog(app);
        click(ShadowDialog.getLatestDialog(), host.getString(R.string.durec_turn_it_on));
        // "Turn it on" starts a fresh PermissionActivity, which in turn opens the app details
        // settings page for a result.
        Activity settings = Robolectric.buildActivity(PermissionActivity.class, awaitStarted(app)).setup().get();
        Intent page = shadowOf(settings).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, page.getAction());
        // The grant is put in place before the result arrives, so any check made on return finds
        // the permission held.
        shadowOf(app).grantPermissions(STORAGE);
        shadowOf(settings).receiveResult(page, Activity.RESULT_OK, null);
        // waitFor polls until the callback has run. The looper is then idled so that the posted
        // broadcast delivery completes before the asserts.
        waitFor(() -> results.size() == 2);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of(false, true), results);
        assertEquals(List.of("action_storage_permission_granted"), broadcasts);
    }

    /**
     * Builds the PermissionActivity the request started, checks that it asked for STORAGE, and
     * answers request code 1 with a denial, as the system dialog would.
     */
    private static void denyInSystemDialog(Application app) throws Exception {
        PermissionActivity asking = Robolectric.buildActivity(PermissionActivity.class, awaitStarted(app)).setup().get();
        String[] asked = shadowOf(asking).getLastRequestedPermission().requestedPermissions;
        assertEquals(STORAGE, asked[0]);
        // The result hook is called directly, because Robolectric shows no system permission
        // dialog to answer.
        asking.onRequestPermissionsResult(1, asked, new int[]{PackageManager.PERMISSION_DENIED});
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The next PermissionActivity started; the system's own permission screens are passed over. */
    private static Intent awaitStarted(Application app) throws Exception {
        // A one-slot array lets the lambda keep the Intent it polled, since a lambda can only
        // capture effectively final locals.
        Intent[] started = new Intent[1];
        // Each poll consumes a start, so any start that is not a PermissionActivity is discarded
        // for good.
        waitFor(() -> (started[0] = shadowOf(app).getNextStartedActivity()) != null
                && started[0].getComponent() != null
                && PermissionActivity.class.getName().equals(started[0].getComponent().getClassName()));
        return started[0];
    }

    private static void click(Dialog dialog, String text) {
        // Fails if the dialog is already dismissed, instead of clicking views of a closed dialog.
        assertTrue(dialog.isShowing());
        assertTrue(PictureTestFiles.click(dialog.getWindow().getDecorView(), text));
        shadowOf(Looper.getMainLooper()).idle();
    }
}
