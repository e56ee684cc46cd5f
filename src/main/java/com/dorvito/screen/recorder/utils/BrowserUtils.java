/*
 * Opens a URL in a browsable activity as a new task and turns the case of no matching activity
 * into a checked BrowserNotFoundException, which the caller must handle.
 */
package com.dorvito.screen.recorder.utils;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public class BrowserUtils {

    public static class BrowserNotFoundException extends Exception {
        public BrowserNotFoundException(Throwable cause) {
            super(cause);
        }
    }

    public static void openUrl(Context context, String url) throws BrowserNotFoundException {
        try {
            // NEW_TASK allows starting from a non-activity context, and CATEGORY_BROWSABLE limits
            // matches to activities that accept links.
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url))
                    .addCategory(Intent.CATEGORY_BROWSABLE).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } catch (ActivityNotFoundException e) {
            throw new BrowserNotFoundException(e);
        }
    }
}
