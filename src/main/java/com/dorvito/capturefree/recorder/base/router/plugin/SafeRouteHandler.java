/*
 * Wraps a delegate so that any Exception thrown by its canHandle or handle is swallowed: canHandle
 * then answers false and handle returns normally, while Errors still propagate.
 */
package com.dorvito.capturefree.recorder.base.router.plugin;

import android.content.Context;

import com.dorvito.capturefree.recorder.base.router.DelegatingRouteHandler;
import com.dorvito.capturefree.recorder.base.router.RouteHandler;

public class SafeRouteHandler extends DelegatingRouteHandler {

    public SafeRouteHandler(RouteHandler delegate) {
        super(delegate);
    }

    @Override
    public boolean canHandle(String url) {
        boolean result = false;
        try {
            result = super.canHandle(url);
        } catch (Exception e) {
            //NO OP
        }
        return result;
    }

    @Override
    public void handle(Context context, String url) {
        try {
            super.handle(context, url);
        } catch (Exception e) {
            //NO OP
        }
    }
}
