/* Stand-in for the sign-in services (Google, Facebook, Twitch, Tamago) and the backend's sign-in calls. */
package com.dorvito.stubserver;

import com.dorvito.capturefree.recorder.base.api.BaseUrls;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stand-in for the sign-in services (not Google's, Facebook's, Twitch's or Tamago's): each login page
 * answers at once with a redirect that hands back a code or a token, as if the user had signed in and
 * agreed; and the app backend's sign-in calls (backend.example /identity/google/*, /user/login) trade
 * those for a session. register also points the sign-in pages' hosts (BaseUrls) here. Issued codes and
 * tokens are kept in state under "account:&lt;code or token&gt;" (the platform's name); the latest token of
 * a platform under "&lt;platform&gt;.token" (google, facebook, twitch).
 */
public class AccountEndpoints {
    /** The YouTube channel the Google sign-in hands back. */
    public static final String CHANNEL_ID = "UC1";
    /** Its title. */
    public static final String CHANNEL_TITLE = "Stub Channel";

    public static void register(StubServer s) {
        BaseUrls.GOOGLE_ACCOUNTS = s.url() + "/google";
        BaseUrls.TWITCH_ID = s.url() + "/twitch";
        BaseUrls.FACEBOOK = s.url() + "/facebook";
        AtomicInteger serial = new AtomicInteger();

        // YouTube: the login type is the web page, whose redirect (email) and client (id) come from here.
        s.on("GET /identity/google/login/info", ex -> StubServer.reply(ex, 200,
                "{\"code\":200,\"account\":{\"id\":\"stub-web-client\",\"email\":\"" + s.url()
                        + "/google/oauth2callback\",\"avatarUrl\":\"WEB_APPLICATION\"}}"));
        s.on("GET /google/o/oauth2/auth", ex -> {
            Map<String, String> p = StubServer.params(ex);
            // Unlike Google's authorization endpoint, which rejects a redirect_uri not registered
            // for the client_id and sends any state parameter back with the code, this stub
            // ignores client_id, scope and state and redirects to whatever redirect_uri it is
            // given. A request without redirect_uri gets the Location "null?code=…".
            redirect(ex, p.get("redirect_uri") + "?code=" + issue(s, "google-code", serial, "google"));
        });
        s.on("GET /identity/google/login", ex -> {
            if (!"google".equals(s.state.remove("account:" + StubServer.params(ex).get("code")))) {
                StubServer.reply(ex, 200, "{\"code\":401,\"message\":\"bad code\"}");
                return;
            }
            googleAccount(ex, issue(s, "google-token", serial, "google"));
        });
        s.on("GET /identity/google/refreshToken", ex -> googleAccount(ex, issue(s, "google-token", serial, "google")));

        // Facebook: the login dialog hands back a token; the backend trades it for a session (bduss).
        s.on("GET /facebook/dialog/oauth", ex -> redirect(ex, StubServer.params(ex).get("redirect_uri")
                + "#access_token=" + issue(s, "facebook-token", serial, "facebook") + "&user_id=10001&name=Stub%20User"));
        s.on("POST /user/login", ex -> {
            String token = StubServer.params(ex).get("accessToken");
            if (token == null || !"facebook".equals(s.state.get("account:" + token))) {
                StubServer.reply(ex, 200, "{\"code\":401,\"message\":\"bad token\"}");
                return;
            }
            StubServer.reply(ex, 200, "{\"code\":200,\"login\":{\"bduss\":\"" + issue(s, "bduss", serial, "bduss")
                    + "\",\"userInfo\":{\"userId\":\"20002\"}}}");
        });

        // Twitch: the authorize page hands the token back in the redirect's fragment.
        s.on("GET /twitch/oauth2/authorize", ex -> redirect(ex, StubServer.params(ex).get("redirect_uri")
                + "#access_token=" + issue(s, "twitch-token", serial, "twitch") + "&scope=user_read&token_type=bearer"));

        // Tamago: the login page hands back a code, which Tamago's token endpoint (TamagoEndpoints) trades for tokens.
        s.on("GET /tamago/oauth2-dialog/login", ex -> {
            Map<String, String> p = StubServer.params(ex);
            redirect(ex, p.get("redirect_uri") + "#code=" + issue(s, "tamago-code", serial, "tamago")
                    + "&state=" + p.get("state"));
        });
    }

    /** A new code or token of the platform, remembered in state. */
    private static String issue(StubServer s, String kind, AtomicInteger serial, String platform) {
        String value = kind + "-" + serial.incrementAndGet();
        s.state.put("account:" + value, platform);
        if (kind.endsWith("-token")) {
            s.state.put(platform + ".token", value);
        }
        return value;
    }

    /**
     * The signed-in Google account in the fields the app reads: id is the access token, email the
     * session (ssudb), nickname the open id, lastUpdateTime the token's lifetime, verification.token
     * the channel id and verification.secret its title.
     */
    private static void googleAccount(HttpExchange ex, String token) throws IOException {
        StubServer.reply(ex, 200, "{\"code\":200,\"account\":{\"id\":\"" + token + "\",\"email\":\"ssudb-" + token
                + "\",\"nickname\":\"open-1\",\"avatarUrl\":\"Stub User\",\"verified\":true,\"bound\":false,"
                + "\"lastUpdateTime\":3600000,\"profile\":{\"id\":\"\"},"
                + "\"verification\":{\"token\":\"" + CHANNEL_ID + "\",\"secret\":\"" + CHANNEL_TITLE + "\"}}}");
    }

    private static void redirect(HttpExchange ex, String location) throws IOException {
        ex.getResponseHeaders().set("Location", location);
        ex.sendResponseHeaders(302, -1);
    }
}
