/*
 * Wraps the platform's HTTP endpoints as static calls. Each call builds a TamagoRequest, queues it
 * through RequestManager and answers on a listener. Replies are read by TamagoJsonParser. A reply
 * it can't read becomes a ParseError, and like any network error it goes through
 * ErrorHandler.handle to the listener's onError. Both token calls share requestToken, which writes
 * the new StreamInfo into TamagoPrefs before the listener hears of it. refreshAccessToken then
 * reads the refresh token that an earlier exchange stored there. The other calls add the auth
 * header and are queued under the caller's tag.
 */
package com.dorvito.screen.recorder.main.live.platforms.tamago;

import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.dorvito.capturefree.recorder.base.api.BaseUrls;
import com.dorvito.screen.recorder.DuRecorderApplication;
import com.dorvito.screen.recorder.main.live.platforms.tamago.model.ErrorInfo;
import com.dorvito.screen.recorder.main.live.platforms.tamago.model.StreamInfo;
import com.dorvito.screen.recorder.main.live.platforms.tamago.model.UserInfo;
import com.dorvito.screen.recorder.main.live.platforms.tamago.request.RequestManager;
import com.dorvito.screen.recorder.main.live.platforms.tamago.request.TamagoRequest;
import com.dorvito.screen.recorder.main.live.platforms.tamago.util.ErrorHandler;
import com.dorvito.screen.recorder.main.live.platforms.tamago.util.TamagoJsonParser;
import com.dorvito.screen.recorder.main.live.platforms.tamago.util.TamagoPrefs;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Tamago's web API (host BaseUrls.TAMAGO): OAuth token exchange and refresh, the signed-in user,
 * the game categories and the RTMP push address of a new live. Errors reach the listeners through
 * ErrorHandler's codes.
 */
public class TamagoApi {
    /**
     * Sent only with the authorization-code exchange; the refresh form carries no redirect_uri.
     */
    private static final String REDIRECT_URI = "https://www.app.example/login";

    /**
     * Every listener below extends this, so a single ErrorHandler.handle call can report a failure
     * for any request type.
     */
    public interface ErrorListener {
        void onError(int code, VolleyError error);
    }

    public interface AccessTokenListener extends ErrorListener {
        void onSuccess(StreamInfo streamInfo);
    }

    public interface UserInfoListener extends ErrorListener {
        void onUserInfo(UserInfo userInfo);
    }

    public interface GameTypesListener extends ErrorListener {
        void onGameTypes(List<ErrorInfo> list);
    }

    public interface RtmpAddressListener extends ErrorListener {
        void onRtmpAddress(String rtmpAddress);
    }

    /** Trades the code from the login page for tokens, which are stored in TamagoPrefs. */
    public static void requestAccessToken(String authCode, final AccessTokenListener listener) {
        Map<String, String> form = new HashMap<>();
        form.put("grant_type", "authorization_code");
        form.put("code", authCode);
        form.put("redirect_uri", REDIRECT_URI);
        requestToken(form, listener);
    }

    /** Gets new tokens with the stored refresh token. */
    public static void refreshAccessToken(final AccessTokenListener listener) {
        Map<String, String> form = new HashMap<>();
        form.put("grant_type", "refresh_token");
        // Read when the call is made, so it relies on requestAccessToken or an earlier refresh
        // having stored tokens through requestToken.
        form.put("refresh_token", TamagoPrefs.getInstance(DuRecorderApplication.getAppContext()).getRefreshToken());
        requestToken(form, listener);
    }

    /**
     * Shared POST to /oauth2/token for both grant types; the form map is attached through
     * setHeaders. On success the parsed StreamInfo is saved before the listener runs, so a
     * listener that reads TamagoPrefs already sees the new tokens.
     */
    private static void requestToken(Map<String, String> form, final AccessTokenListener listener) {
        TamagoRequest request = new TamagoRequest(Request.Method.POST, BaseUrls.TAMAGO + "/oauth2/token",
                response -> {
                    StreamInfo info = TamagoJsonParser.parseToken(response);
                    // Null means access_token was missing or the JSON was unreadable. Nothing is
                    // stored, and the listener gets onError instead of onSuccess.
                    if (info == null) {
                        ErrorHandler.handle(new ParseError(), listener);
                        return;
                    }
                    TamagoPrefs.getInstance(DuRecorderApplication.getAppContext()).setStreamInfo(info);
                    // A null listener is allowed here, and the tokens are still stored.
                    if (listener != null) {
                        listener.onSuccess(info);
                    }
                }, error -> ErrorHandler.handle(error, listener));
        request.setHeaders(form);
        RequestManager.addRequest(request);
    }

    /**
     * Authenticated GET of the signed-in user. A reply that lacks any of uid, username, avatar or
     * room_url arrives as a ParseError, never as a partial UserInfo.
     */
    public static void requestUserInfo(String tag, final UserInfoListener listener) {
        TamagoRequest request = new TamagoRequest(Request.Method.GET, BaseUrls.TAMAGO + "/v1/user",
                response -> {
                    UserInfo info = TamagoJsonParser.parseUser(response);
                    if (info == null) {
                        ErrorHandler.handle(new ParseError(), listener);
                    } else if (listener != null) {
                        listener.onUserInfo(info);
                    }
                }, error -> ErrorHandler.handle(error, listener));
        request.addAuthHeader();
        RequestManager.addRequestWithTag(request, tag);
    }

    /** A reply that is no category list reaches the listener as null. */
    public static void requestGameTypes(String tag, final GameTypesListener listener) {
        TamagoRequest request = new TamagoRequest(Request.Method.GET, BaseUrls.TAMAGO + "/v1/games",
                response -> {
                    if (listener != null) {
                        // Unlike the other calls, a null parse is passed through instead of
                        // becoming a ParseError, so onGameTypes must cope with null.
                        listener.onGameTypes(TamagoJsonParser.parseGroups(response));
                    }
                }, error -> ErrorHandler.handle(error, listener));
        request.addAuthHeader();
        RequestManager.addRequestWithTag(request, tag);
    }

    /**
     * Opens a live with this title, category (room) and languages and hands back its RTMP push
     * address.
     */
    public static void requestRtmpAddress(String tag, String title, String roomId, String languages,
                                          final RtmpAddressListener listener) {
        TamagoRequest request = new TamagoRequest(Request.Method.POST, BaseUrls.TAMAGO + "/v1/live",
                response -> {
                    String streamUrl = TamagoJsonParser.parseStreamUrl(response);
                    // A reply without stream_url ends in onError rather than onRtmpAddress.
                    if (streamUrl == null) {
                        ErrorHandler.handle(new ParseError(), listener);
                    } else if (listener != null) {
                        listener.onRtmpAddress(streamUrl);
                    }
                }, error -> ErrorHandler.handle(error, listener));
        Map<String, String> form = new HashMap<>();
        // Null arguments become empty strings, so all three keys are always present in the form.
        form.put("title", title == null ? "" : title);
        form.put("room_id", roomId == null ? "" : roomId);
        form.put("languages", languages == null ? "" : languages);
        request.setHeaders(form);
        request.addAuthHeader();
        RequestManager.addRequestWithTag(request, tag);
    }
}
