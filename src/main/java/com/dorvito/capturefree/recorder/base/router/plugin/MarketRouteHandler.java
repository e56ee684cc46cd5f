/*
 * Accepts urls whose scheme is "market" and whose host is "details". It then either starts the
 * package named by the id parameter or passes the url to MarketLauncher, checking installation
 * through PackageUtils on each call.
 */
package com.dorvito.capturefree.recorder.base.router.plugin;

import android.content.Context;

import com.dorvito.capturefree.recorder.base.router.RouteHandler;
import com.dorvito.screen.recorder.utils.Logger;
import com.dorvito.screen.recorder.utils.MarketLauncher;
import com.dorvito.screen.recorder.utils.PackageUtils;

import java.net.URI;

/**
 * Handles "market://details?id=..." urls: launches the package if it is installed,
 * otherwise opens the market.
 */
public class MarketRouteHandler implements RouteHandler {

    private static final String TAG = "MarketRouterPlugin";

    @Override
    public boolean canHandle(String url) {
        if (url == null) {
            return false;
        }
        URI uri = URI.create(url);
        if (!"market".equals(uri.getScheme())) {
            Logger.log(TAG, "not market scheme");
            return false;
        }
        // Only the host is read here and the query is not checked, so a url with no id still
        // passes canHandle.
        UriParams uriParams = new UriParams.Builder().setScheme(uri.getScheme()).setHost(uri.getHost())
                .setQuery(uri.getQuery()).build();
        boolean isDetails = "details".equals(uriParams.host);
        if (!isDetails) {
            Logger.log(TAG, "not details");
            return false;
        }
        return true;
    }

    @Override
    public void handle(Context context, String url) {
        // Re-runs canHandle, so urls with other schemes or hosts are ignored.
        if (!canHandle(url)) {
            return;
        }
        URI uri = URI.create(url);
        UriParams uriParams = new UriParams.Builder().setScheme(uri.getScheme()).setHost(uri.getHost())
                .setQuery(uri.getQuery()).build();
        String pkg = uriParams.getParam("id");
        boolean installed = PackageUtils.isPackageInstalled(context, pkg);
        if (installed) {
            PackageUtils.launchPackage(context, pkg);
        } else {
            MarketLauncher.launchMarket(url, null);
        }
    }

}
