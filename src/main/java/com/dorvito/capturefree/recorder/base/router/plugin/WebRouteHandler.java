/*
 * Opens web urls with an ACTION_VIEW intent. handle rechecks canHandle itself, so callers may call
 * it directly, and any other url is dropped without effect.
 */
package com.dorvito.capturefree.recorder.base.router.plugin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.dorvito.capturefree.recorder.base.router.RouteHandler;
import com.dorvito.screen.recorder.utils.Logger;

import java.net.URI;

/**
 * Handles "http://" and "https://" urls: opens the page in the browser.
 */
public class WebRouteHandler implements RouteHandler {

    private static final String TAG = "WebRouterPlugin";

    @Override
    public boolean canHandle(String url) {
        if (url == null) {
            return false;
        }
        // URI.create throws on a malformed url instead of returning false. The scheme match is
        // case-sensitive, so "HTTPS" is rejected.
        String scheme = URI.create(url).getScheme();
        if (!"http".equals(scheme) && !"https".equals(scheme)) {
            Logger.log(TAG, "not web scheme");
            return false;
        }
        return true;
    }

    @Override
    public void handle(Context context, String url) {
        if (!canHandle(url)) {
            return;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // Starting an activity from a non-Activity context requires FLAG_ACTIVITY_NEW_TASK.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        // Any failure to start, such as no app that can view the url, is only logged.
        try {
            context.startActivity(intent);
        } catch (Exception e) {
            Logger.log(TAG, "startActivity fail");
        }
    }

}
