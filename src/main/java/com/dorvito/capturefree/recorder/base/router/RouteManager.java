package com.dorvito.capturefree.recorder.base.router;

import android.content.Context;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * The class can route the specific url.
 */
public class RouteManager {

    /**
     * Double-checked locking. volatile makes the constructed instance visible to other threads.
     */
    private static volatile RouteManager instance;

    public static RouteManager getInstance() {
        if (instance != null) {
            return instance;
        }
        synchronized (RouteManager.class) {
            if (instance == null) {
                instance = new RouteManager();
            }
            return instance;
        }
    }

    /**
     * Created lazily by addHandler. canRoute and route iterate it directly, so at least one
     * handler must be added first.
     */
    private List<RouteHandler> handlers;

    public void addHandler(RouteHandler handler) {
        if (handlers == null) {
            handlers = new ArrayList<>(2);
        }
        handlers.add(handler);
    }

    /**
     * Return true if the url can be route by RouteHandler.
     *
     * @param url An string value represent url.
     * @return True if the url can be route, false others.
     * @see {@link RouteHandler#canHandle(String)}
     */
    public boolean canRoute(String url) {
        if (TextUtils.isEmpty(url)) {
            return false;
        }
        url = url.trim();
        for (RouteHandler handler : handlers) {
            if (handler.canHandle(url)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Route the url if there are some handler can handle the url.
     *
     * @param url An string value represent url.
     */
    public void route(Context context, String url) {
        if (TextUtils.isEmpty(url)) {
            return;
        }
        url = url.trim();
        // Handlers are tried in registration order, and only the first one that accepts the url
        // handles it.
        for (RouteHandler handler : handlers) {
            if (handler.canHandle(url)) {
                handler.handle(context, url);
                break;
            }
        }
    }

}
