package com.dorvito.screen.recorder.main.live.tools.chat;

import android.os.Handler;
import android.os.Looper;

/**
 * Main-thread handler that receives the chat socket's events: MSG_MESSAGE with a ChatMessage,
 * MSG_CONNECTED and MSG_DISCONNECTED.
 */
public class ChatHandler extends Handler {
    public static final int MSG_MESSAGE = 1;
    public static final int MSG_CONNECTED = 2;
    public static final int MSG_DISCONNECTED = 3;

    public ChatHandler(Handler.Callback callback) {
        super(Looper.getMainLooper(), callback);
    }
}
