/*
 * String keys for each white-box switch, used both as preference keys and as keys of the label
 * map.
 */
package com.dorvito.screen.recorder.main.settings.whitebox;

public class WhiteboxEventKeys {
    public static String tenSecondEvent = "white_box_10_sec";
    public static String youtubeStartFailEvent = "youtube_live_start_request_fail";
    public static String encodeErrorEvent = "live_publisher_encode_error";
    public static String publishErrorEvent = "live_publisher_publish_error";
}
