/*
 * Plain chat record; status starts at 1, visible starts true, and every other field is left for
 * the producer to fill.
 */
package com.dorvito.screen.recorder.main.live.common.analytics.poll;

public class ChatMessage {
    public int type;
    public int status = 1;
    public String author;
    public String message;
    public String id;
    public boolean visible = true;
}
