/*
 * Prepares a camera capture into a new public file and later registers that file in the media
 * store. createIntent must run first: it picks the file, records its path and time, and grants the
 * camera app access through a FileProvider uri. After the camera returns, finishCapture inserts
 * the file only if it exists. saveState and restoreState carry the path and time across activity
 * recreation, so finishCapture still finds them.
 */
package com.dorvito.screen.recorder.main.picture.picker.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;

import com.dorvito.capturefree.recorder.base.appops.MediaStoreHelper;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Takes a photo with the camera app: createIntent reserves a file under DCIM/Camera for it, and
 * finishCapture adds the taken photo to the media store. The pending path survives recreation
 * through saveState/restoreState.
 */
public class CaptureHelper {
    private static final String KEY_CAPTURE_PATH = "capture_path";
    private static final String KEY_CAPTURE_TIME = "capture_time";

    private final Context context;
    private String capturePath;
    private long captureTime;

    public CaptureHelper(Context context) {
        this.context = context;
    }

    public Intent createIntent() throws IOException {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera");
        // Fails with IOException when the folder is absent and cannot be made.
        if (!dir.exists() && !dir.mkdirs()) {
            throw new IOException("cannot create " + dir);
        }
        Date now = new Date();
        // Named to the second with a fixed locale, so the digits stay ASCII whatever the device
        // language.
        File file = new File(dir, "IMG_" + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(now) + ".jpg");
        capturePath = file.getAbsolutePath();
        // seconds, like the DATE_ADDED of the media store rows beside it
        captureTime = now.getTime() / 1000;
        // FileProvider throws unless a provider with this authority, the package name plus
        // ".fileprovider", has a root covering this file.
        Uri uri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        return intent;
    }

    public void finishCapture() {
        // Nothing is inserted when no path is pending or no file was written at it.
        if (capturePath != null && new File(capturePath).exists()) {
            MediaStoreHelper.insertImage(context, capturePath);
        }
    }

    public String getCapturePath() {
        return capturePath;
    }

    public long getCaptureTime() {
        return captureTime;
    }

    public void saveState(Bundle outState) {
        // Nothing is saved before createIntent, and restoreState then keeps the current values.
        if (outState != null && capturePath != null) {
            outState.putString(KEY_CAPTURE_PATH, capturePath);
            outState.putLong(KEY_CAPTURE_TIME, captureTime);
        }
    }

    public void restoreState(Bundle savedState) {
        if (savedState != null && savedState.containsKey(KEY_CAPTURE_PATH)) {
            capturePath = savedState.getString(KEY_CAPTURE_PATH);
            captureTime = savedState.getLong(KEY_CAPTURE_TIME);
        }
    }
}
