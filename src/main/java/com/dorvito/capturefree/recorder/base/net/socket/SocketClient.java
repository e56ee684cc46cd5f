/*
 * Wraps a Socket.IO client that talks over HTTP polling and keeps a name-to-value cookie map in
 * step with the server. registerListeners hooks every transport the manager creates, so outgoing
 * requests carry the stored cookies and Set-Cookie response headers update them. Call the
 * constructor, then registerListeners, then open; the remaining methods pass events straight to
 * the socket.
 */
package com.dorvito.capturefree.recorder.base.net.socket;

import android.text.TextUtils;

import io.socket.client.Ack;
import io.socket.client.IO;
import io.socket.client.Socket;
import io.socket.emitter.Emitter;
import io.socket.engineio.client.Transport;

import okhttp3.OkHttpClient;

import java.net.HttpCookie;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class SocketClient {
    /**
     * Holds one value per cookie name; a later Set-Cookie with the same name replaces the earlier
     * value.
     */
    private Map<String, String> cookies = new HashMap<String, String>();
    private Socket socket = null;

    private Transport transport;


    /**
     * A malformed URL only prints the stack trace and leaves socket null, so isOpen then reports
     * false.
     */
    public SocketClient(String url)
    {
        try {
            IO.Options option = new IO.Options();
            // Only long-polling is allowed, and reconnection waits start at 100 ms and are capped
            // at 2000 ms.
            option.transports = new String[]{"polling"};
            option.reconnectionDelay = 100L;
            option.reconnectionDelayMax = 2000L;
            option.callFactory = new OkHttpClient.Builder()
                    .connectTimeout(5L, TimeUnit.SECONDS)
                    .readTimeout(30L, TimeUnit.SECONDS)
                    .build();
            // forceNew gives this client its own manager instead of one shared with other sockets
            // to the same URL.
            option.forceNew = true;
            socket = IO.socket(url,option);
        } catch (URISyntaxException e) {
            e.printStackTrace();
        }
    }
    public void registerListeners()
    {
        // The manager emits "transport" for each transport it creates, including after a
        // reconnect, so every new transport gets both header hooks.
        socket.io().on("transport", new Emitter.Listener() {
            @Override
            public void call(Object... objects) {
                transport = (Transport)objects[0];
                transport
                        .on("requestHeaders", new Emitter.Listener() {
                            @Override
                            public void call(Object... objects) {
                                Map<String, List<String>> headers = (Map<String, List<String>>)objects[0];
                                List<String> cookieList = headers.get("cookie");
                                // A cookie header the request already has is left as is; otherwise
                                // one header is built from the stored cookies.
                                if (cookieList == null) {
                                    cookieList = new ArrayList<String>();
                                    cookieList.add(getCookieHeader());
                                }

                                headers.put("cookie", cookieList);
                            }
                        })
                        .on("responseHeaders", new Emitter.Listener(){
                            @Override
                            public void call(Object... objects) {
                                if(objects != null)
                                {
                                    Map<String, List<String>> headers = (Map<String, List<String>>)objects[0];
                                    // The "Set-Cookie" key is matched in the response headers
                                    // regardless of case.
                                    if (headers != null) {
                                        for (Map.Entry<String, List<String>> entry : headers.entrySet()) {
                                            if ("Set-Cookie".equalsIgnoreCase(entry.getKey()) && entry.getValue() != null) {
                                                storeCookies(entry.getValue());
                                            }
                                        }
                                    }
                                }
                            }
                        });
            }
        });
    }

    public String getCookieHeader() {
        // Example: stored sid=abc and lang=en give "sid=abc; lang=en", in the map's iteration
        // order, which HashMap does not fix.
        List<String> cookieList = new ArrayList<String>();
        for (Map.Entry<String, String> entry : this.cookies.entrySet()) {
            cookieList.add(entry.getKey() + "=" + entry.getValue());
        }
        return TextUtils.join("; ", cookieList);
    }

    public void storeCookies(List<String> cookies) {
        for (String cookie : cookies) {
            // The prefix lets HttpCookie.parse read the line as a Set-Cookie header; only the
            // first parsed cookie's name and value are kept, attributes such as Path or Expires
            // are dropped, and a malformed line throws IllegalArgumentException.
            List<HttpCookie> cookieList = HttpCookie.parse("Set-Cookie:" + cookie);
            this.cookies.put(cookieList.get(0).getName(), cookieList.get(0).getValue());
        }
    }

    public void open()
    {
        socket.connect();
    }

    public void on(String event, Emitter.Listener fn)
    {
        socket.on(event, fn);
    }

    public void off(String event, Emitter.Listener fn)
    {
        socket.off(event, fn);
    }

    public void emit(String event, Object arg)
    {
        socket.emit(event, arg);
    }

    public void emit(String event, Object[] args, Ack ack)
    {
        socket.emit(event, args, ack);
    }

    public void close()
    {
        socket.close();
    }

    public boolean isOpen(){
        return socket != null && socket.connected();
    }
}
