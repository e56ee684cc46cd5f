/*
 * Turns the platform's JSON replies into model objects and serializes a category back to JSON.
 * Every method swallows JSONException and returns null instead of throwing, so callers such as
 * TamagoApi treat null as the only failure signal. Required keys are read with get methods, which
 * throw when the key is absent. Optional keys use opt methods, which yield a default instead.
 */
package com.dorvito.screen.recorder.main.live.platforms.tamago.util;

import android.text.TextUtils;

import com.dorvito.screen.recorder.main.live.platforms.tamago.model.ErrorInfo;
import com.dorvito.screen.recorder.main.live.platforms.tamago.model.StreamInfo;
import com.dorvito.screen.recorder.main.live.platforms.tamago.model.UserInfo;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TamagoJsonParser {

    /**
     * access_token is required, and its absence or malformed JSON yields null. The other fields
     * are optional and default to 0 or an empty string.
     */
    public static StreamInfo parseToken(String jsonStr) {
        if (TextUtils.isEmpty(jsonStr)) {
            return null;
        }

        StreamInfo info = null;
        JSONObject jsonObject;
        try {
            jsonObject = new JSONObject(jsonStr);
            // getString throws when access_token is absent, so the constructor call is skipped and
            // info stays null.
            String ccsToken = jsonObject.getString("access_token");
            long endTime = jsonObject.optLong("expires_in");
            String rtmpUrl = jsonObject.optString("refresh_token");
            long startTime = jsonObject.optLong("issued_at");
            // Constructor order is access_token, expires_in, refresh_token, issued_at, held in the
            // locals ccsToken, endTime, rtmpUrl and startTime.
            info = new StreamInfo(ccsToken, endTime, rtmpUrl, startTime);
        } catch (JSONException ignore) {
        }
        return info;
    }

    /**
     * Returns null for empty input, malformed JSON or a missing stream_url key. A stream_url whose
     * value is empty comes back as an empty string, not null.
     */
    public static String parseStreamUrl(String jsonStr) {
        if (TextUtils.isEmpty(jsonStr)) {
            return null;
        }

        JSONObject jsonObject;
        String streamUrl = null;
        try {
            jsonObject = new JSONObject(jsonStr);
            streamUrl = jsonObject.getString("stream_url");
        } catch (JSONException ignore) {
        }
        return streamUrl;
    }

    public static UserInfo parseUser(String jsonStr){
        // Only null is checked here; an empty string fails to parse and also yields null. All four
        // fields are required.
        if(jsonStr == null) {
            return null;
        }

        UserInfo info = null;
        JSONObject jsonObject;
        try {
            jsonObject = new JSONObject(jsonStr);
            String uid = jsonObject.getString("uid");
            String name = jsonObject.getString("username");
            String avatar = jsonObject.getString("avatar");
            String roomUrl = jsonObject.getString("room_url");
            info = new UserInfo(uid, name, avatar, roomUrl);
        } catch (JSONException ignore) {
        }

        return info;
    }

    /**
     * An empty array gives an empty list. An element missing gid or name is skipped, but a
     * non-object element or a malformed array discards the whole result as null.
     */
    public static List<ErrorInfo> parseGroups(String jsonStr) {
        if (TextUtils.isEmpty(jsonStr)) {
            return null;
        }

        List<ErrorInfo> list;
        JSONArray jsonArray;
        try {
            jsonArray = new JSONArray(jsonStr);
            list = new ArrayList<ErrorInfo>();
            int len = jsonArray.length();
            for (int i=0; i<len; i++) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                // This inner try limits a missing or non-integer gid, or a missing name, to
                // skipping that element. Example: [{"gid":1,"name":"A"},{"name":"B"}] gives a list
                // of one ErrorInfo, for gid 1.
                try {
                    int gid = jsonObject.getInt("gid");
                    String name = jsonObject.getString("name");
                    ErrorInfo group = new ErrorInfo(gid, name);
                    list.add(group);
                } catch (JSONException ignore) {
                }
            }
        } catch (JSONException ignore) {
            return null;
        }
        return list;
    }

    /**
     * Reads the gid and name keys that toJson writes, so the two round-trip.
     */
    public static ErrorInfo parseGroup(String jsonStr) {
        if(TextUtils.isEmpty(jsonStr)) {
            return null;
        }

        ErrorInfo group = null;
        JSONObject jsonObject;
        try {
            jsonObject = new JSONObject(jsonStr);
            // gid and name fill ErrorInfo's code and message, the same fields toJson reads back.
            int code = jsonObject.getInt("gid");
            String message = jsonObject.getString("name");
            group = new ErrorInfo(code, message);
        } catch (JSONException ignore) {
        }
        return group;
    }

    /**
     * Writes the same gid and name keys that parseGroup reads.
     */
    public static String toJson(ErrorInfo info) {
        if (info == null) {
            return null;
        }

        String jsonStr = null;
        JSONObject jsonObject;
        try {
            jsonObject = new JSONObject();
            jsonObject.put("gid", info.code);
            // A null message removes the name key instead of storing it, and parseGroup then
            // returns null for that text.
            jsonObject.put("name", info.message);
            jsonStr = jsonObject.toString();
        } catch (JSONException ignore) {
        }
        return jsonStr;
    }
}
