/*
 * isSupported ignores the given file path and returns false for every input.
 */
package com.dorvito.screen.recorder.main.live.platforms.facebook.api;

public class FbSupportCheck {

    public static boolean isSupported(String filePath) {
        return false;
    }
}
