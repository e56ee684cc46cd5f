/*
 * Fixes the looper to the main one whatever thread builds it, and leaves all handling to the
 * Handler.Callback passed in.
 */
package com.dorvito.screen.recorder.main.live.tools.chat;

import android.os.Handler;
import android.os.Looper;

/**
 * Main-thread handler that receives the chat socket's messages: MSG_MESSAGE with a ChatMessage.
 */
public class ChatHandler extends Handler {
    public static final int MSG_MESSAGE = 1;

    public ChatHandler(Handler.Callback callback) {
        super(Looper.getMainLooper(), callback);
    }
}
