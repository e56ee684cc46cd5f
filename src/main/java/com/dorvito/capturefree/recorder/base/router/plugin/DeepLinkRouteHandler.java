/*
 * Handles urls with the exact, case-sensitive scheme "deepLink", reading the target package from
 * do_pkg and the target uri from do_url. If the package is installed, it sends an ACTION_VIEW
 * intent for that uri restricted to that package, carrying every other query parameter as a string
 * extra. If the package is not installed, the original url is handed to MarketLauncher instead.
 */
package com.dorvito.capturefree.recorder.base.router.plugin;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.dorvito.capturefree.recorder.base.router.RouteHandler;
import com.dorvito.screen.recorder.FeatureFlags;
import com.dorvito.screen.recorder.utils.MarketLauncher;
import com.dorvito.screen.recorder.utils.Logger;
import com.dorvito.screen.recorder.utils.PackageUtils;

import java.net.URI;

public class DeepLinkRouteHandler implements RouteHandler {

    private static final String TAG = "actrplu";

    @Override
    public boolean canHandle(String url) {
        if (url == null) {
            return false;
        }
        URI uri = URI.create(url);
        if (!TextUtils.equals(uri.getScheme(), "deepLink")) {
            Logger.log(TAG, "not deepLink scheme");
            return false;
        }
        return true;
    }

    @Override
    public void handle(Context context, String url) {
        if (!canHandle(url)) {
            return;
        }
        Logger.log(TAG, "deepLink jump");
        URI uri = URI.create(url);
        // Unlike AppSchemeRouteHandler, this parses the raw, still-encoded query, and each value
        // is decoded with Uri.decode only after it is read.
        UriParams uriParams = new UriParams.Builder().setScheme(uri.getScheme()).setHost(uri.getHost())
                .setQuery(uri.getRawQuery()).build();
        String deepLinkPkg = Uri.decode(uriParams.getParam("do_pkg"));
        boolean installed = PackageUtils.isPackageInstalled(context, deepLinkPkg);
        if (!installed) {
            Logger.log(TAG, "not install gotoGP");
            // The whole original deepLink url is passed on, not just the package name.
            MarketLauncher.launchMarket(url, null);
            return;
        }
        String deepLinkUrl = Uri.decode(uriParams.getParam("do_url"));
        Logger.log(TAG, "deeplink url:" + deepLinkUrl);
        Bundle bundle = null;
        for (String key : uriParams.getKeys()) {
            if (TextUtils.equals(key, "do_url") || TextUtils.equals(key, "do_pkg")) {
                continue;
            }
            String param = Uri.decode(uriParams.getParam(key));
            // The bundle is created lazily, so a url carrying only do_url and do_pkg attaches no
            // extras.
            if (bundle == null) {
                bundle = new Bundle();
            }
            bundle.putString(key, param);
        }
        startViewIntent(context, deepLinkUrl, deepLinkPkg, bundle);
    }

    private void startViewIntent(Context context, String url, String pkgName, Bundle extras) {
        Intent viewIntent = new Intent(Intent.ACTION_VIEW);
        viewIntent.setData(Uri.parse(url));
        if (extras != null) {
            viewIntent.putExtras(extras);
        }
        viewIntent.setPackage(pkgName);
        // setFlags replaces all flags with NEW_TASK, which the launch needs when context is not an
        // Activity.
        viewIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            // A failed launch is swallowed, and the stack trace is printed only when
            // FeatureFlags.DEBUG is set.
            context.startActivity(viewIntent);
        } catch (Exception e) {
            if (FeatureFlags.DEBUG) {
                e.printStackTrace();
            }
        }
    }

}
