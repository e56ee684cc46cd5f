/*
 * Handles one permission request at a time. A static handler links the caller to this screen:
 * launch stores it and starts the activity, onCreate shows the permission dialog or the settings
 * page, and both result callbacks lead to deliverResult, which finishes and calls the handler
 * once. Grant results and result codes are ignored, because RequestHandler checks the permissions
 * again itself.
 */
package com.dorvito.capturefree.recorder.base.andpermission;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;

import com.dorvito.capturefree.recorder.base.andpermission.request.RequestHandler;

/**
 * Invisible screen that hosts one permission request, so a request can start from any context:
 * it shows the system permission dialog, or opens the app's settings page, then hands the result
 * back to the RequestHandler and finishes.
 */
public class PermissionActivity extends Activity {

    private static final String EXTRA_PERMISSIONS = "permissions";
    private static final String EXTRA_SETTING = "setting";

    /**
     * The request waiting for this screen; one request runs at a time.
     */
    private static RequestHandler pendingHandler;

    public static void requestPermissions(Context context, String[] permissions, RequestHandler handler) {
        launch(context, new Intent().putExtra(EXTRA_PERMISSIONS, permissions), handler);
    }

    public static void openSetting(Context context, RequestHandler handler) {
        launch(context, new Intent().putExtra(EXTRA_SETTING, true), handler);
    }

    private static void launch(Context context, Intent intent, RequestHandler handler) {
        pendingHandler = handler;
        intent.setClass(context, PermissionActivity.class);
        // Required because the activity is started from a non-activity context.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Requests start from worker threads: the application context touches no screen's views.
        context.getApplicationContext().startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // After the activity is recreated, for example on rotation, the request is already
        // running, so asking again would open a second dialog.
        if (savedInstanceState != null) {
            return;
        }
        if (getIntent().getBooleanExtra(EXTRA_SETTING, false)) {
            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.fromParts("package", getPackageName(), null));
            // Request code 1 is used for both paths, and the result code is not read.
            startActivityForResult(intent, 1);
        } else {
            ActivityCompat.requestPermissions(this, getIntent().getStringArrayExtra(EXTRA_PERMISSIONS), 1);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        deliverResult();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        deliverResult();
    }

    private void deliverResult() {
        finish();
        // The static field is cleared before the callback, so a handler that starts a new request
        // from onResult keeps that new handler registered.
        RequestHandler handler = pendingHandler;
        pendingHandler = null;
        if (handler != null) {
            handler.onResult();
        }
    }
}
