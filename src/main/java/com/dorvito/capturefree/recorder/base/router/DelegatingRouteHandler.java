/*
 * Forwards both calls to one wrapped handler. With a null delegate, canHandle is false and handle
 * does nothing, so subclasses can override either call and still reach the delegate through super.
 */
package com.dorvito.capturefree.recorder.base.router;

import android.content.Context;

public class DelegatingRouteHandler implements RouteHandler {

    private RouteHandler delegate;

    public DelegatingRouteHandler(RouteHandler delegate) {
        this.delegate = delegate;
    }

    @Override
    public boolean canHandle(String url) {
        if (delegate != null) {
            return delegate.canHandle(url);
        }
        return false;
    }

    @Override
    public void handle(Context context, String url) {
        if (delegate != null) {
            delegate.handle(context, url);
        }
    }

}
