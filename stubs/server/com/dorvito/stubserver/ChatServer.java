/* Stand-in for the app's live chat service (socket.io) for tests (not the real service). */
package com.dorvito.stubserver;

import com.corundumstudio.socketio.Configuration;
import com.corundumstudio.socketio.SocketIOClient;
import com.corundumstudio.socketio.SocketIOServer;
import com.dorvito.capturefree.recorder.base.api.BaseUrls;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Stand-in for the app's live chat service (not the real service): a socket.io 1.x server
 * (netty-socketio) on a free port of 127.0.0.1. A client connects as ChatSocketManager does, with
 * the query parameters uid and, when given, room; it joins the room of its user id and that room. A
 * "message" event carries the JSON text of ChatMessageBuilder (uid, room, type, content): it is
 * relayed as sent to the other clients in the rooms that its uid and room name, which read its type
 * and content (ChatMessage). {@link #pointApp()} points the app's chat setting (BaseUrls.CHAT) at it.
 */
public class ChatServer {
    private static final Gson GSON = new Gson();

    private SocketIOServer server;

    public static ChatServer start() throws IOException {
        ChatServer s = new ChatServer();
        Configuration config = new Configuration();
        config.setHostname("127.0.0.1");
        try (ServerSocket probe = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            config.setPort(probe.getLocalPort());
        }
        s.server = new SocketIOServer(config);
        s.server.addConnectListener(client -> {
            for (String key : new String[]{"uid", "room"}) {
                String room = client.getHandshakeData().getSingleUrlParam(key);
                if (room != null) {
                    client.joinRoom(room);
                }
            }
        });
        s.server.addEventListener("message", String.class, (client, text, ack) -> {
            JsonObject message = GSON.fromJson(text, JsonObject.class);
            Set<SocketIOClient> to = new LinkedHashSet<>();
            for (String key : new String[]{"uid", "room"}) {
                if (message.has(key)) {
                    to.addAll(s.server.getRoomOperations(message.get(key).getAsString()).getClients());
                }
            }
            to.remove(client);
            for (SocketIOClient receiver : to) {
                receiver.sendEvent("message", text);
            }
        });
        s.server.start();
        return s;
    }

    public String url() {
        return "http://127.0.0.1:" + server.getConfiguration().getPort();
    }

    /** Points the app's chat setting at this server. */
    public ChatServer pointApp() {
        BaseUrls.CHAT = url();
        return this;
    }

    /** How many clients are in this room (a user id's, or a named room). */
    public int clients(String room) {
        return server.getRoomOperations(room).getClients().size();
    }

    public void stop() {
        server.stop();
    }
}
