package com.dorvito.screen.recorder.utils;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.dorvito.screen.recorder.DuRecorderApplication;

/**
 * Opens an app's page in Google Play, or in the browser when Play is missing.
 */
public class MarketLauncher {
    /**
     * Package name of the Google Play Store app, used to pin intents to it.
     */
    private static final String PLAY_PACKAGE = "com.android.vending";

    public static class AppLaunchException extends Exception {
        public AppLaunchException(String message) {
            super(message);
        }
    }

    public static class MarketNotFoundException extends AppLaunchException {
        public MarketNotFoundException(String message) {
            super(message);
        }
    }

    /** The store page of the package, tagged with the source as its referrer when given. */
    public static void launch(Context context, String packageName, String source) throws MarketNotFoundException {
        // Only the source is URI-encoded, and the package name goes in as given. For example,
        // package "a.b" with source "x y" gives "id=a.b&referrer=x%20y".
        String query = "id=" + packageName + (TextUtils.isEmpty(source) ? "" : "&referrer=" + Uri.encode(source));
        // Falls back to the web page only when the Play attempt returned false, whether because
        // Play is missing or because it refused the intent.
        if (!open(context, Uri.parse("market://details?" + query), PLAY_PACKAGE)
                && !open(context, Uri.parse("https://play.google.com/store/apps/details?" + query), null)) {
            throw new MarketNotFoundException("no market or browser for " + packageName);
        }
    }

    public static void launch(Context context, String packageName) throws MarketNotFoundException {
        launch(context, packageName, null);
    }

    public static void openMarket(Context context, String packageName) throws MarketNotFoundException {
        launch(context, packageName, null);
    }

    public static void openMarket(Context context, String packageName, String source) throws MarketNotFoundException {
        launch(context, packageName, source);
    }

    public static void playVideo(Context context, String packageName, String source) throws AppLaunchException {
        // Opens the package's store page exactly as launch does; it declares the wider
        // AppLaunchException, but only MarketNotFoundException is ever thrown.
        launch(context, packageName, source);
    }

    /** A market:// or store URL, in Play when it is there; the referrer is added when given. */
    public static boolean launchMarket(String url, String referrer) {
        return openLink(url, referrer);
    }

    public static boolean openLink(String url, String referrer) {
        Uri uri = Uri.parse(url);
        if (!TextUtils.isEmpty(referrer)) {
            // appendQueryParameter encodes the referrer and keeps any query already on the URL.
            uri = uri.buildUpon().appendQueryParameter("referrer", referrer).build();
        }
        Context context = DuRecorderApplication.getAppContext();
        return open(context, uri, PLAY_PACKAGE) || open(context, uri, null);
    }

    private static boolean open(Context context, Uri uri, String packageName) {
        // NEW_TASK lets a non-activity context start the activity.
        Intent intent = new Intent(Intent.ACTION_VIEW, uri).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (packageName != null) {
            // Checking for the package first skips a startActivity that can't succeed and returns
            // false, so the caller falls back to any handler.
            if (!PackageUtils.isPackageInstalled(context, packageName)) {
                return false;
            }
            intent.setPackage(packageName);
        }
        try {
            // Only ActivityNotFoundException becomes false; any other exception from startActivity
            // propagates to the caller.
            context.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException e) {
            return false;
        }
    }
}
