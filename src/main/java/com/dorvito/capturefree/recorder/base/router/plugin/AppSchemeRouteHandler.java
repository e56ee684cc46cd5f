/*
 * Opens an activity for a url whose scheme is "app", whose host contains "activity" and whose path
 * is a key in activityMap. Its query parameters become string extras on the launch intent.
 */
package com.dorvito.capturefree.recorder.base.router.plugin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.dorvito.capturefree.recorder.base.router.RouteHandler;
import com.dorvito.screen.recorder.utils.Logger;

import java.net.URI;
import java.util.HashMap;
import java.util.Map;

public class AppSchemeRouteHandler implements RouteHandler {

    /**
     * Empty in this class, so with no entries canHandle is false for every url; keys are matched
     * against URI.getPath, which keeps the leading slash.
     */
    protected Map<String, Class<?>> activityMap = new HashMap<>();

    private static final String TAG = "actrplu";

    @Override
    public boolean canHandle(String url) {
        if (url == null) {
            return false;
        }
        // A string that URI.create rejects throws IllegalArgumentException out of this method.
        URI uri = URI.create(url);
        if (!"app".equals(uri.getScheme())) {
            Logger.log(TAG, "not app scheme");
            return false;
        }
        boolean isActivity = uri.getHost().contains("activity");
        Logger.log(TAG, "isActivity:" + isActivity);
        if (!isActivity) {
            return false;
        }
        String activityName = uri.getPath();
        Logger.log(TAG, "activityName:" + activityName);
        boolean find = activityMap.containsKey(activityName);
        if (!find) {
            return false;
        }
        Logger.log(TAG, "find activity:" + activityName);
        return true;
    }

    @Override
    public void handle(Context context, String url) {
        // Repeats the canHandle checks, so urls that canHandle rejects start nothing.
        if (!canHandle(url)) {
            return;
        }
        URI uri = URI.create(url);
        String activityName = uri.getPath();
        Logger.log(TAG, "activityName:" + activityName);
        Class<?> clazz = activityMap.get(activityName);
        if (clazz == null) {
            return;
        }
        Intent intent = new Intent(context, clazz);
        // Starting an activity from a non-Activity context requires FLAG_ACTIVITY_NEW_TASK.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        Logger.log(TAG, "class name:" + clazz.getName());
        // The query passed here is the decoded form from getQuery, and each parameter goes into
        // the bundle as a string.
        UriParams uriParams = new UriParams.Builder().setScheme(uri.getScheme()).setHost(uri.getHost())
                .setRawPath(uri.getRawPath()).setQuery(uri.getQuery()).build();
        Bundle bundle = new Bundle();
        for (String key : uriParams.getKeys()) {
            String param = uriParams.getParam(key);
            bundle.putString(key, param);
        }
        intent.putExtras(bundle);
        Logger.log(TAG, "startActivity");
        // A failed launch is only logged.
        try {
            context.startActivity(intent);
        } catch (Exception e) {
            Logger.log(TAG, "startActivity fail");
        }
    }

}
