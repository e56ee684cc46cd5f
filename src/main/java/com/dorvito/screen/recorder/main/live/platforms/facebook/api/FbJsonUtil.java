/*
 * Converts the chosen live target, and a list of groups, to and from JSON that can be stored as
 * text. A target is a privacy String, a FacebookPage or a FacebookProfile, tagged by the integer
 * "which" and written with the keys id, name, avatarurl and pagetoken. parseTargetJson reads that
 * same shape back and applies the same required-field checks. Group lists go through groupsToJson
 * and parseGroupList as arrays of id, name and avatarurl wrapped in SubTarget. JSON errors are
 * caught, and the methods then return null, skip the entry or return what they have built so far.
 */
package com.dorvito.screen.recorder.main.live.platforms.facebook.api;

import android.text.TextUtils;

import com.dorvito.screen.recorder.main.live.platforms.facebook.model.FacebookPage;
import com.dorvito.screen.recorder.main.live.platforms.facebook.model.FacebookProfile;
import com.dorvito.screen.recorder.ui.target.SubTarget;
import com.dorvito.screen.recorder.utils.Logger;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FbJsonUtil {

    /**
     * A page needs an id, a name and a token, and a group needs an id and a name, or null is
     * returned. A privacy String is not checked here, though parseTargetJson rejects an empty one.
     * Privacy and group targets keep pagetoken as an empty string.
     */
    public static JSONObject toTargetJson(Object target) {
        if (target == null) {
            Logger.log("fbtutil", "target == null");
            return null;
        }
        int which;
        String myId = "";
        String myName = "";
        String myAvatarUrl = "";
        String myPageToken = "";
        // which: 1 = privacy (name holds the privacy value, id is empty), 2 = page, 4 = group
        if (target instanceof String) {
            String privacy = (String) target;
            Logger.log("fbtutil", "privacy == " + privacy);
            which = 1;
            myName = privacy;
        } else if (target instanceof FacebookPage) {
            which = 2;
            FacebookPage page = (FacebookPage) target;
            myId = page.id;
            myName = page.name;
            myAvatarUrl = page.avatarUrl;
            myPageToken = page.accessToken;
            if (TextUtils.isEmpty(myId) || TextUtils.isEmpty(myName) || TextUtils.isEmpty(myPageToken)) {
                return null;
            }
            Logger.log("fbtutil", "page info == " + page.toString());
        } else if (target instanceof FacebookProfile) {
            which = 4;
            FacebookProfile profile = (FacebookProfile) target;
            myId = profile.profileId;
            myName = profile.name;
            myAvatarUrl = profile.avatarUrl;
            if (TextUtils.isEmpty(myId) || TextUtils.isEmpty(myName)) {
                return null;
            }
            Logger.log("fbtutil", "group info == " + profile.toString());
        } else {
            Logger.log("fbtutil", "unknown target");
            return null;
        }
        // The keys mirror those read in parseTargetJson. The page token is written but left out of
        // the log line.
        JSONObject obj = new JSONObject();
        try {
            obj.put("which", which);
            obj.put("id", myId);
            obj.put("name", myName);
            obj.put("avatarurl", myAvatarUrl);
            obj.put("pagetoken", myPageToken);
            Logger.log("fbtutil", "target obj = which = " + which + " id = " + myId + " name = " + myName
                    + "  avatar = " + myAvatarUrl);
        } catch (JSONException ignored){
        }
        return obj;
    }

    /**
     * Takes the string form of toTargetJson's output. Absent keys read as 0 or as an empty string,
     * so a missing "which" matches no branch and falls to the final null, as does any value other
     * than 1, 2 or 4.
     */
    public static Object parseTargetJson(String livetarget) {
        if (TextUtils.isEmpty(livetarget)) {
            Logger.log("fbtutil", "json string is null");
            return null;
        }
        try {
            JSONObject obj = new JSONObject(livetarget);
            int which = obj.optInt("which");
            String id = obj.optString("id");
            String name = obj.optString("name");
            String avatarUrl = obj.optString("avatarurl");
            String pageToken = obj.optString("pagetoken");
            // The token is logged only as "***" or as empty, so its value does not reach the log.
            Logger.log("fbtutil", "which = " + which + " id = " + id + " name = " + name
            + "  avatar = " + avatarUrl + " token = " + (TextUtils.isEmpty(pageToken) ? "" : "***"));
            if (which == 1) {
                if (TextUtils.isEmpty(name)) return null;
                return name;
            } else if (which == 2) {
                if (TextUtils.isEmpty(id) ||
                        TextUtils.isEmpty(name) ||
                        TextUtils.isEmpty(pageToken)) return null;
                FacebookPage page = new FacebookPage();
                page.id = id;
                page.name = name;
                page.avatarUrl = avatarUrl;
                page.accessToken = pageToken;
                return page;
            } else if (which == 4) {
                if (TextUtils.isEmpty(id) ||
                        TextUtils.isEmpty(name)) return null;
                FacebookProfile target = new FacebookProfile();
                target.profileId = id;
                target.name = name;
                target.avatarUrl = avatarUrl;
                return target;
            }
        } catch (JSONException ignored){
        }
        return null;
    }

    /**
     * Null entries, non-profile entries and incomplete entries are skipped. If none remain the
     * result is "[]", while a null list gives null.
     */
    public static String groupsToJson(List<SubTarget> mGroups) {
        if (mGroups == null) return null;
        JSONArray groups = new JSONArray();
        for (SubTarget oj : mGroups) {
            if (oj != null) {
                if (oj.value instanceof FacebookProfile) {
                    FacebookProfile p = (FacebookProfile) oj.value;
                    if (TextUtils.isEmpty(p.profileId) || TextUtils.isEmpty(p.name)) continue;
                    JSONObject obj = new JSONObject();
                    try {
                        obj.put("id", p.profileId);
                        obj.put("name", p.name);
                        obj.put("avatarurl", p.avatarUrl);
                        groups.put(obj);
                    } catch (JSONException ignored){
                    }
                }
            }
        }
        Logger.log("fbtutil", "groups = " + groups.toString());
        return groups.toString();
    }

    /**
     * Null or empty input gives null. Text that fails to parse as an array gives an empty list,
     * since only the JSONArray constructor can throw here.
     */
    public static List<SubTarget> parseGroupList(String json) {
        if (TextUtils.isEmpty(json)) return null;
        List<SubTarget> groups = new ArrayList<>();
        try {
            JSONArray array = new JSONArray(json);
            int N = array.length();
            for (int i = 0; i < N; i++) {
                JSONObject obj = array.optJSONObject(i);
                if (obj != null) {
                    String id = obj.optString("id");
                    String name = obj.optString("name");
                    String avatar = obj.optString("avatarurl");
                    if (TextUtils.isEmpty(id) || TextUtils.isEmpty(name)) continue;
                    FacebookProfile p = new FacebookProfile(id, name, avatar);
                    // The 4 matches the "which" code that toTargetJson uses for a FacebookProfile.
                    SubTarget oj = new SubTarget(name, 4, p);
                    groups.add(oj);
                }
            }
        } catch (JSONException ignored){
        }
        return groups;
    }

    /**
     * Produces the same shape as toTargetJson for a privacy of "EVERYONE", which parseTargetJson
     * returns as that String. This matches the default of FbLivePrefs.getPrivacy.
     */
    public static String defaultTargetJson() {
        JSONObject obj = new JSONObject();
        try {
            obj.put("which", 1);
            obj.put("id", "");
            obj.put("name", "EVERYONE");
            obj.put("avatarurl", "");
            obj.put("pagetoken", "");
        } catch (JSONException ignored){
        }
        return obj.toString();
    }

}
