/*
 * Forwards info and debug messages to the app Logger, adding a shared prefix to each tag so
 * live-stream output can be filtered together.
 */
package com.dorvito.screen.recorder.main.live.common.pausebitmap;

import com.dorvito.screen.recorder.utils.Logger;

/**
 * Live logger that prefixes tags with "LiveDebugLog_"
 *
 */
public class LiveLog {

    public static void info(String subTag, String msg) {
        Logger.log("LiveDebugLog_" + subTag, msg);
    }

    public static void debug(String subTag, String msg) {
        Logger.debug( "LiveDebugLog_" + subTag, msg);
    }
}
