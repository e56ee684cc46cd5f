/*
 * Robolectric tests that pass url strings to the RouteManager singleton and read back the intent
 * each call started. They cover in-app screens, deep links into installed and missing packages,
 * market and web urls, and urls that are dropped. Each test registers a fake installed package
 * first, because a deep link behaves differently depending on whether the package manager knows
 * the target.
 */
package com.dorvito.capturefree.recorder.base.router;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;

import com.dorvito.screen.recorder.main.HomeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RouteManagerTest {

    @Test
    public void routesScreensDeepLinksMarketAndWebUrls() {
        Application app = RuntimeEnvironment.getApplication();
        RouteManager routes = RouteManager.getInstance();
        PackageInfo installed = new PackageInfo();
        installed.packageName = "com.example.game";
        // Only com.example.game is installed, so com.example.other below is a package the package
        // manager does not know.
        shadowOf(app.getPackageManager()).installPackage(installed);

        // a declared screen, its query as extras
        routes.route(app, "app://activity/HomeActivity?key_tab=settings");
        Intent screen = next(app);
        assertEquals(HomeActivity.class.getName(), screen.getComponent().getClassName());
        assertEquals("settings", screen.getStringExtra("key_tab"));

        // a deep link into an installed app, its other params as extras
        routes.route(app, "deepLink://open?do_pkg=com.example.game&do_url=game://level/2&from=banner");
        Intent deepLink = next(app);
        assertEquals(Intent.ACTION_VIEW, deepLink.getAction());
        assertEquals("com.example.game", deepLink.getPackage());
        assertEquals("game://level/2", deepLink.getDataString());
        assertEquals("banner", deepLink.getStringExtra("from"));

        // a deep link into an app not installed goes to the store page
        routes.route(app, "deepLink://open?do_pkg=com.example.other&do_url=other://x");
        // The started intent carries the whole routed url unchanged as its data, not the do_url
        // value.
        assertEquals("deepLink://open?do_pkg=com.example.other&do_url=other://x", next(app).getDataString());

        // market: the store page of an app not installed
        routes.route(app, "market://details?id=com.example.other");
        assertEquals("market://details?id=com.example.other", next(app).getDataString());

        routes.route(app, "https://example.com/help");
        Intent web = next(app);
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals("https://example.com/help", web.getDataString());

        // unknown screens and malformed urls are dropped
        routes.route(app, "app://activity/NoSuchActivity");
        routes.route(app, "not a url");
        // Neither of the two calls above started an activity, so no intent is left to read.
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void deepLinkKeepsAnEncodedTargetUrlWithItsOwnQuery() {
        Application app = RuntimeEnvironment.getApplication();
        PackageInfo installed = new PackageInfo();
        installed.packageName = "com.example.game";
        shadowOf(app.getPackageManager()).installPackage(installed);

        RouteManager.getInstance().route(app,
                "deepLink://open?do_pkg=com.example.game&do_url=game%3A%2F%2Flevel%3Fid%3D2%26mode%3Dhard&from=banner");
        Intent deepLink = next(app);
        assertEquals("game://level?id=2&mode=hard", deepLink.getDataString());
        assertEquals("banner", deepLink.getStringExtra("from"));
        assertNull(deepLink.getStringExtra("mode"));
    }

    private static Intent next(Application app) {
        // Takes the oldest started intent not yet read, or null when none is left, so each call
        // pairs with one route call in order.
        return shadowOf(app).getNextStartedActivity();
    }
}
