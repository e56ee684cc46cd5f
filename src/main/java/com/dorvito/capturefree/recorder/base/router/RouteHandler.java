package com.dorvito.capturefree.recorder.base.router;

import android.content.Context;

/**
 * The plugin system of routers.
 * We can handle specific url by a router plugin.
 */
public interface RouteHandler {

    /**
     * Check whether the handler can handle this url.
     *
     * @param url A string value represent url.
     * @return True if this handler can handle the url, false others.
     */
    boolean canHandle(String url);

    /**
     * Handle the url.
     *
     * @param url A string value represent url.
     */
    void handle(Context context, String url);

}
