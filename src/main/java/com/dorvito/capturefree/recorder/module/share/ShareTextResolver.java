/*
 * Returns the path unchanged; the listener and package name are not used.
 */
package com.dorvito.capturefree.recorder.module.share;

public abstract class ShareTextResolver {
    public static String transformPath(ShareDialog.ShareCallback listener, String path, String packageName) {
        return path;
    }
}
