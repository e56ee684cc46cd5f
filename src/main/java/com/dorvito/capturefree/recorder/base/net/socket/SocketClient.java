package com.dorvito.capturefree.recorder.base.net.socket;

import android.text.TextUtils;

import c.a.b.b_2;
import c.a.b.e_2;
import c.a.d.a.d_2;

import d.x;

import java.net.HttpCookie;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Socket wrapper that keeps its own name-to-value cookie map and copies it into transport request
 * headers, so cookies from earlier responses are sent again on later requests.
 */
public class SocketClient {
    private Map<String, String> cookies = new HashMap<String, String>();
    private e_2 socket = null;

    private d_2 transport;


    public SocketClient(String url)
    {
        try {
            b_2.a_2 option = new b_2.a_2();
            option.k = new String[]{"polling"};
            option.e = 100L;
            option.f = 2000L;
            option.A = new x.a_2()
                    .a (5L, TimeUnit.SECONDS)
                    .b (30L, TimeUnit.SECONDS)
                    .a ();
            option.a = true;
            // If the URL is rejected, the exception is only printed and socket stays null;
            // isOpen() then reports false.
            socket = b_2.a(url,option);
        } catch (URISyntaxException e) {
            e.printStackTrace();
        }
    }
    public void registerListeners()
    {
        socket.e().a("transport", new c.a.c.a_2.a_3() {
            @Override
            public void a(Object... objects) {
                // The first event argument is taken as the new transport; header listeners are
                // attached to each transport reported.
                transport = (d_2)objects[0];
                transport
                        .a("requestHeaders", new c.a.c.a_2.a_3() {
                            @Override
                            public void a(Object... objects) {
                                Map<String, List<String>> headers = (Map<String, List<String>>)objects[0];
                                List<String> cookieList = headers.get("cookie");
                                // An existing "cookie" header is left untouched; stored cookies
                                // are added only when the request has none.
                                if (cookieList == null) {
                                    cookieList = new ArrayList<String>();
                                    cookieList.add(getCookieHeader());
                                }

                                headers.put("cookie", cookieList);
                            }
                        })
                        .a("responseHeaders", new c.a.c.a_2.a_3(){
                            @Override
                            public void a(Object... objects) {
                                if(objects != null)
                                {
                                    Map<String, List<String>> headers = (Map<String, List<String>>)objects[0];
                                    // Only the exact key "Set-Cookie" is looked up in the response
                                    // headers.
                                    if (headers != null && headers.get("Set-Cookie") != null) {
                                        storeCookies(headers.get("Set-Cookie"));
                                    }
                                }
                            }
                        });
            }
        });
    }

    public String getCookieHeader() {
        List<String> cookieList = new ArrayList<String>();
        // HashMap order, so the pair order is not insertion order; for {a=1, b=2} the result is
        // "a=1; b=2" in either order.
        for (Map.Entry<String, String> entry : this.cookies.entrySet()) {
            cookieList.add(entry.getKey() + "=" + entry.getValue());
        }
        return TextUtils.join("; ", cookieList);
    }

    public void storeCookies(List<String> cookies) {
        for (String cookie : cookies) {
            // The prefix makes HttpCookie.parse read the value as a Set-Cookie header; malformed
            // input throws IllegalArgumentException.
            List<HttpCookie> cookieList = HttpCookie.parse("Set-Cookie:" + cookie);
            // Only the first parsed cookie is kept, and a later cookie with the same name replaces
            // the earlier value.
            this.cookies.put(cookieList.get(0).getName(), cookieList.get(0).getValue());
        }
    }

    public void open()
    {
        socket.b();
    }

    public void on(String event, c.a.c.a_2.a_3 fn)
    {
        socket.a(event, fn);
    }

    public void off(String event, c.a.c.a_2.a_3 fn)
    {
        socket.c(event, fn);
    }

    public void emit(String event, Object arg)
    {
        socket.a(event, arg);
    }

    public void emit(String event, Object[] args, c.a.b.a_2 ack)
    {
        socket.a(event, args, ack);
    }

    public void close()
    {
        socket.d();
    }

    public boolean isOpen(){
        return socket != null && socket.f();
    }
}
