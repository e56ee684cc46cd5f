/*
 * Fans a url out to a set of handlers kept in insertion order, where a handler already present (by
 * equals) is not added twice.
 */
package com.dorvito.capturefree.recorder.base.router;

import android.content.Context;

import java.util.LinkedHashSet;
import java.util.Set;

public class CompositeRouteHandler implements RouteHandler {

    private Set<RouteHandler> handlers = new LinkedHashSet<>();

    public void addHandler(RouteHandler handler) {
        handlers.add(handler);
    }

    @Override
    public boolean canHandle(String url) {
        for (RouteHandler handler : handlers) {
            if (handler.canHandle(url)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void handle(Context context, String url) {
        // Calls every handler without checking canHandle, so each handler must guard its own
        // input.
        for (RouteHandler handler : handlers) {
            handler.handle(context, url);
        }
    }

}
