/*
 * Holds at most one SocketClient. start replaces any existing one, and stop closes it and drops
 * it. Every public method synchronizes on this object, so start, stop and sendMessage from
 * different threads always see a single client reference.
 */
package com.dorvito.screen.recorder.main.live.tools.chat;

import android.net.Uri;
import android.os.Handler;

import com.dorvito.capturefree.recorder.base.api.BaseUrls;
import com.dorvito.capturefree.recorder.base.net.socket.SocketClient;
import com.dorvito.screen.recorder.utils.Logger;

/**
 * One socket.io connection to the app's chat service (BaseUrls.CHAT, path /socket.io) for a user
 * id. Incoming "message" events are parsed into ChatMessage and handed to the handler.
 */
public class ChatSocketManager {
    private static final String TAG = "ChatSocketManager";
    private SocketClient client;

    /**
     * Same as start with a null room.
     */
    public synchronized void start(final Handler handler, String uid) {
        start(handler, uid, null);
    }

    /** Connects for uid; a room, when given, goes with it as a query parameter. */
    public synchronized void start(final Handler handler, String uid, String room) {
        // Closing first means a repeated start never leaves an older socket posting into the
        // handler.
        stop();
        // Example: uid u1 and room r2 give the chat base URL with uid=u1 and room=r2 appended as
        // query parameters.
        Uri.Builder uri = Uri.parse(BaseUrls.CHAT).buildUpon().appendQueryParameter("uid", uid);
        if (room != null) {
            uri.appendQueryParameter("room", room);
        }
        String url = uri.build().toString();
        client = new SocketClient(url);
        client.registerListeners();
        client.on("message", args -> {
            // Only the first event argument is read, through String.valueOf. An empty argument
            // list, or text that isn't a JSON object, is logged and dropped.
            ChatMessage message = args.length > 0 ? ChatMessage.parse(String.valueOf(args[0])) : null;
            if (message != null) {
                // Posting through the handler moves delivery onto the handler's looper instead of
                // the thread that raised the event.
                handler.obtainMessage(ChatHandler.MSG_MESSAGE, message).sendToTarget();
            } else {
                Logger.log(TAG, "unreadable chat message");
            }
        });
        client.open();
    }

    public synchronized boolean isConnected() {
        return client != null && client.isOpen();
    }

    public synchronized void sendMessage(String message) {
        // Messages sent while the socket is not open are dropped with no queue or error.
        if (isConnected()) {
            client.emit("message", message);
        }
    }

    public synchronized void stop() {
        if (client != null) {
            client.close();
            client = null;
        }
    }
}
