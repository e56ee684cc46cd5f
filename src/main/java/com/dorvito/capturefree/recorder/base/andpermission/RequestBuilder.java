package com.dorvito.capturefree.recorder.base.andpermission;

/**
 * Setters return the builder so calls chain before start().
 */
public interface RequestBuilder {
    /**
     * Called once the request has a result.
     */
    interface Listener {
        void onAction();
    }

    /**
     * Put the permissions to be requested.
     * @param permissions Permissions to requests
     */
    RequestBuilder setPermissions(String[] permissions);

    /**
     * The requests result listener
     * @param listener Listening result.
     */
    RequestBuilder setListener(Listener listener);


    /**
     * Start to request the permissions
     */
    void start();

}
