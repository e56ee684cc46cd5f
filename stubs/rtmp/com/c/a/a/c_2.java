/* Stand-in for the RTMP client SDK (not served by any registry): only what the app calls. */
package com.c.a.a;

import android.os.Handler;
import android.os.Looper;

import java.lang.reflect.Proxy;

/**
 * The SDK's event handler: hands the client's connection and transfer events to one listener, on
 * the main looper and in the order they happen.
 */
public class c_2 {

    /** Connection and transfer events of the RTMP client. */
    public interface a_2 {
        /** Connected: handshake done and NetConnection.Connect.Success received. */
        void a(String msg);

        /** Publishing: NetStream.Publish.Start received, frames may be sent. */
        void b(String msg);

        /** Connecting to the server has begun. */
        void a();

        /** The server closed the connection while publishing. */
        void b();

        /** The client was closed. */
        void c();

        /** The first video frame went out. */
        void d();

        /** The server refused the connect or publish; the argument is its status code. */
        void c(String code);

        /** Video frames sent per second. */
        void a(double fps);

        /** Bits sent per second. */
        void b(double bps);

        /** Round trip of the connect command, in milliseconds. */
        void c(double rttMs);

        /** Connecting or sending failed. */
        void a(Exception e);

        /** The server reported an error status while publishing. */
        void d(String msg);
    }

    private final a_2 listener;

    public c_2(a_2 listener) {
        Handler main = new Handler(Looper.getMainLooper());
        this.listener = (a_2) Proxy.newProxyInstance(a_2.class.getClassLoader(), new Class<?>[]{a_2.class},
                (proxy, method, args) -> {
                    main.post(() -> {
                        try {
                            method.invoke(listener, args);
                        } catch (ReflectiveOperationException e) {
                            throw new IllegalStateException(e);
                        }
                    });
                    return null;
                });
    }

    public a_2 a() {
        return listener;
    }
}
