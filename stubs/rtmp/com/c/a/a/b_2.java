/* Stand-in for the RTMP client SDK (not served by any registry): only what the app calls. */
package com.c.a.a;

/**
 * The SDK's stream parameters.
 */
public class b_2 {

    /** Values sent in the onMetaData data message before the first frame. */
    public static class a_2 {
        /** duration */
        public double a;
        /** filesize */
        public double b;
        /** width */
        public double c;
        /** height */
        public double d;
        /** videocodecid (7 = AVC) */
        public double e;
        /** videodatarate, bits per second */
        public double f;
        /** framerate */
        public double g;
        /** audiocodecid (10 = AAC) */
        public double h;
        /** audiodatarate, bits per second */
        public double i;
        /** audiosamplerate */
        public double j;
        /** audiosamplesize */
        public double k;
        /** audiochannels */
        public double l;
        /** stereo */
        public boolean m;
    }
}
