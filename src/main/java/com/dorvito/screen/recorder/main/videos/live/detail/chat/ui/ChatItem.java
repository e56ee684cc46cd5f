/*
 * Row entry for ChatAdapter that pairs a view type, title or message, with its data.
 */
package com.dorvito.screen.recorder.main.videos.live.detail.chat.ui;

class ChatItem {
    static int TYPE_TITLE = 0;
    static int TYPE_MESSAGE = 1;

    int viewType;
    Object data;

    public ChatItem(int type, Object data) {
        this.viewType = type;
        this.data = data;
    }
}
