/* Stand-in for the RTMP client SDK (not served by any registry): only what the app calls. */
package com.c.a.a.b;

/**
 * The SDK's log writer. The app only closes one (LivePublisher.LogControl) and opens none; this
 * client logs through RtmpLog, so there is no file to close.
 */
public class g {

    public void c() {
    }
}
