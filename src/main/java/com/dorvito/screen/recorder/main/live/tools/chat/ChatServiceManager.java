/*
 * Singleton that owns one ChatSocketManager and one ChatHandler. The socket posts parsed messages
 * to the handler, whose callback dispatch fans them out to every listener. connect runs
 * socket.start on the calling thread, while the async variants hand the same work to
 * ThreadUtils.execute.
 */
package com.dorvito.screen.recorder.main.live.tools.chat;

import android.os.Message;

import com.dorvito.screen.recorder.utils.ThreadUtils;

import java.util.concurrent.CopyOnWriteArraySet;

/**
 * The app-wide connection to the chat service during a live: connects for a user id (the
 * donation goal and multicast status messages come through it) and passes every message to the
 * registered listeners on the main thread.
 */
public class ChatServiceManager {
    private static final ChatServiceManager INSTANCE = new ChatServiceManager();

    public interface MessageListener {
        void onMessage(ChatMessage message);
    }

    /**
     * Copy-on-write set: a listener may add or remove itself inside onMessage without disturbing
     * the loop, and adding the same listener twice keeps one entry.
     */
    private final CopyOnWriteArraySet<MessageListener> listeners = new CopyOnWriteArraySet<>();
    private final ChatSocketManager socket = new ChatSocketManager();
    /**
     * Built with INSTANCE, so dispatch is bound to the main looper for the whole process.
     */
    private final ChatHandler handler = new ChatHandler(this::dispatch);

    public static ChatServiceManager getInstance() {
        return INSTANCE;
    }

    /** Connects for this user id, in the given room (null: the user's own room). */
    public void connect(String uid, String room) {
        socket.start(handler, uid, room);
    }

    public void connectAsync(final String uid, final String room) {
        ThreadUtils.execute(() -> connect(uid, room));
    }

    public void disconnectAsync() {
        ThreadUtils.execute(socket::stop);
    }

    public void addListener(MessageListener listener) {
        listeners.add(listener);
    }

    public void removeListener(MessageListener listener) {
        listeners.remove(listener);
    }

    private boolean dispatch(Message msg) {
        // Returning false for any other code lets Handler fall back to its own handleMessage.
        if (msg.what != ChatHandler.MSG_MESSAGE) {
            return false;
        }
        for (MessageListener listener : listeners) {
            listener.onMessage((ChatMessage) msg.obj);
        }
        return true;
    }
}
