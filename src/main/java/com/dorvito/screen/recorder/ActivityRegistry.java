/*
 * Builds a route table from the app's own manifest: for each declared activity whose class loads,
 * it stores that class in the inherited activityMap under "/" plus its simple name. Registration
 * runs once, from the constructor, so the routes exist as soon as the handler is built.
 */
package com.dorvito.screen.recorder;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.dorvito.capturefree.recorder.base.router.plugin.AppSchemeRouteHandler;

public class ActivityRegistry extends AppSchemeRouteHandler {

    public ActivityRegistry(Context context) {
        super();
        registerActivities(context);
    }

    private void registerActivities(Context context) {
        String packageName = context.getPackageName();
        PackageManager packageManager = context.getPackageManager();
        PackageInfo packageInfo = null;
        try {
            packageInfo = packageManager.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
        } catch (Exception e) {

        }
        // A failed lookup leaves packageInfo null, so nothing is registered.
        if (packageInfo == null) {
            return;
        }
        if (packageInfo.activities != null && packageInfo.activities.length > 0) {
            for (ActivityInfo activityInfo : packageInfo.activities) {
                try {
                    Class<? extends Activity> activityClazz = (Class<? extends Activity>) Class.forName(activityInfo.name);
                    // Only the simple name is kept, so a.b.MainActivity becomes "/MainActivity".
                    activityMap.put("/" + activityClazz.getSimpleName(), activityClazz);
                } catch (Exception e) {

                }
            }
        }
    }
}
