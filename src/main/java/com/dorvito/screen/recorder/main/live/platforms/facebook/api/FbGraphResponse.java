/*
 * Reads fields out of one Graph API JSON response held in a single wrapped object. Every accessor
 * first checks for a null object and falls back to a fixed value: an empty string, zero, an empty
 * list, or null for getPageInfo, getGroupInfo and getGroups. Lookups use the opt methods of
 * org.json, so a missing key yields an empty string, zero or null instead of an exception. The
 * stream URL is split at its last slash into a base and a key, a comment page becomes a
 * SearchResult, and page and group lists become FacebookPage and FacebookProfile objects.
 */
package com.dorvito.screen.recorder.main.live.platforms.facebook.api;

import android.text.TextUtils;

import com.dorvito.screen.recorder.main.live.common.analytics.poll.ChatMessage;
import com.dorvito.screen.recorder.main.live.platforms.facebook.FacebookUtils;
import com.dorvito.screen.recorder.main.live.platforms.facebook.model.FacebookPage;
import com.dorvito.screen.recorder.main.live.platforms.facebook.model.FacebookProfile;
import com.dorvito.screen.recorder.utils.Logger;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class FbGraphResponse {
    private JSONObject json;

    public FbGraphResponse(JSONObject json) {
        this.json = json;
    }

    public String getId() {
        if (json == null) {
            return "";
        }
        return json.optString("id");
    }

    public String getStreamBaseUrl() {
        if (json == null) {
            return "";
        }
        String streamUrl = json.optString("stream_url");
        if (TextUtils.isEmpty(streamUrl)) {
            return "";
        }
        int indexOfSlash = streamUrl.lastIndexOf('/');
        return streamUrl.substring(0, indexOfSlash);
    }

    public String getStreamKey() {
        if (json == null) {
            return "";
        }
        String streamUrl = json.optString("stream_url");
        if (TextUtils.isEmpty(streamUrl)) {
            return "";
        }
        // With no slash, lastIndexOf gives -1 and the key becomes the whole URL.
        int indexOfSlash = streamUrl.lastIndexOf('/');
        return streamUrl.substring(indexOfSlash + 1);
    }

    /**
     * Builds a SearchResult from the "data" array of comments and from the paging cursor. With a
     * null object, the new result is returned untouched.
     */
    public FacebookUtils.SearchResult parseCommentPage() {
        FacebookUtils.SearchResult result = new FacebookUtils.SearchResult();
        if (json == null) {
            return result;
        }
        List<ChatMessage> msgs = new ArrayList<>();
        JSONArray arr = json.optJSONArray("data");
        if (arr != null) {
            int len = arr.length();
            // code holds the raw array length, which counts entries that are not objects even
            // though those are skipped below, so it can exceed results.size().
            result.code = len;  //  a trick: use code as length
            JSONObject  obj;
            for (int i = 0; i < len; i++) {
                obj = arr.optJSONObject(i);
                if (obj != null) {
                    ChatMessage msg = new ChatMessage();
                    msg.type = 2;
                    // A comment with no "from" object keeps the author left by ChatMessage's
                    // constructor.
                    msg.message = obj.optString("message");
                    JSONObject fromObj = obj.optJSONObject("from");
                    if (fromObj != null) {
                        msg.author = fromObj.optString("name");
                    }
                    msgs.add(msg);
                }


            }
        }
        result.results = msgs;

        JSONObject pages = json.optJSONObject("paging");
        if (pages != null) {
            JSONObject cursor = pages.optJSONObject("cursors");
            if (cursor != null) {
                // optString gives an empty string when "after" is absent, so callers see "" rather
                // than null when the cursors object exists without it. If "paging" or "cursors" is
                // missing, message is not set here.
                String after = cursor.optString("after");
                result.message = after;
            }
        }
        Logger.log("fbresponejsonparser", "result.totalResults = " + result.code +
                "  result.nextPageToken = " + result.message);

        for (int i = 0; i < msgs.size(); i++) {
            ChatMessage msg = msgs.get(i);
            Logger.log("fbresponejsonparser", "userName = " + msg.author + "  comment = " + msg.message);
        }
        return result;
    }

    /**
     * A missing or non-numeric "live_views" yields 0, the same as a null object.
     */
    public int getLiveViews() {
        if (json == null) {
            return 0;
        }
        return json.optInt("live_views");
    }

    public String getPermalinkUrl() {
        if (json == null) {
            return "";
        }
        return json.optString("permalink_url");
    }

    public String getVideoId() {
        if (json != null) {
            JSONObject obj = json.optJSONObject("video");
            if (obj != null) {
                return obj.optString("id");
            }
        }
        return "";
    }

    public String getPictureUrl() {
        if (json != null) {
            return json.optString("picture");
        }
        return "";
    }

    /**
     * Here "data" is read as an object holding "url", unlike getPages, which reads "data" as an
     * array.
     */
    public String getDataUrl() {
        if (json != null) {
            JSONObject obj = json.optJSONObject("data");
            if (obj != null) {
                return obj.optString("url");
            }
        }
        return "";
    }

    public String getName() {
        if (json != null) {
            return json.optString("name");
        }
        return "";
    }

    /**
     * Each object in "data" becomes a FacebookPage. Non-object entries are dropped, so the list
     * may be shorter than the array.
     */
    public List<FacebookPage> getPages() {
        List<FacebookPage> pages = new ArrayList<>();
        if (json == null) {
            return pages;
        }
        JSONArray array = json.optJSONArray("data");
        if (array != null) {
            int n = array.length();
            JSONObject obj;
            for (int i = 0; i < n; i++) {
                obj = array.optJSONObject(i);
                if (obj != null) {
                    FacebookPage page = new FacebookPage();
                    page.accessToken = obj.optString("access_token");
                    page.category = obj.optString("category");
                    page.name = obj.optString("name");
                    page.id = obj.optString("id");
                    JSONObject pictureObj = obj.optJSONObject("picture");
                    if (pictureObj != null) {
                        JSONObject dataObj = pictureObj.optJSONObject("data");
                        if (dataObj != null) {
                            String url = dataObj.optString("url");
                            page.avatarUrl = url;
                        }
                    }
                    // perms is assigned only when the array is present; otherwise the page keeps
                    // whatever its constructor set.
                    JSONArray perms = obj.optJSONArray("perms");
                    if (perms != null) {
                        List<String> permList = new ArrayList<>();
                        int N = perms.length();
                        String perm;
                        for (int j = 0; j < N; j++) {
                           perm = perms.optString(j);
                           permList.add(perm);
                        }
                        page.perms = permList;
                    }
                    pages.add(page);
                }
            }
        }
        return pages;
    }

    /**
     * Only id and avatarUrl are filled, so name, category and token stay at their defaults. The
     * avatar comes from "picture.data.url", or is an empty string.
     */
    public FacebookPage getPageInfo() {
        if (json != null) {
            String avatarUrl = "";
            JSONObject obj = json.optJSONObject("picture");
            if (obj != null) {
                obj = obj.optJSONObject("data");
                if (obj != null) {
                    avatarUrl = obj.optString("url");
                }
            }
            FacebookPage page = new FacebookPage();
            page.id = json.optString("id");
            page.avatarUrl = avatarUrl;
            return page;
        }
        return null;
    }

    /**
     * Same lookup as getPageInfo, but into a FacebookProfile, and it fills only profileId and
     * avatarUrl.
     */
    public FacebookProfile getGroupInfo() {
        if (json != null) {
            String avatarUrl = "";
            JSONObject obj = json.optJSONObject("picture");
            if (obj != null) {
                obj = obj.optJSONObject("data");
                if (obj != null) {
                    avatarUrl = obj.optString("url");
                }
            }
            FacebookProfile group = new FacebookProfile();
            group.profileId = json.optString("id");
            group.avatarUrl = avatarUrl;
            return group;
        }
        return null;
    }

    /**
     * Returns null for a null object but an empty list when "data" is missing, so callers can tell
     * the two cases apart.
     */
    public List<FacebookProfile> getGroups() {
        if (json == null) {
            return null;
        }
        List<FacebookProfile> groups = new ArrayList<>();
        JSONArray array = json.optJSONArray("data");
        if (array ==null) {
            return groups;
        }
        // At most the first 20 array slots are read: with 35 entries maxItems stays 20, and with 5
        // it becomes 5. Non-object slots among them are skipped, not replaced, so fewer than 20
        // groups can come back.
        int maxItems = 20;
        int N = array.length();
        if (N <= maxItems) {
            maxItems = array.length();
        }
        for (int i = 0; i < maxItems; i++) {
            JSONObject obj = array.optJSONObject(i);
            if (obj != null) {
                FacebookProfile group = new FacebookProfile();
                group.name = obj.optString("name");
                group.profileId = obj.optString("id");
                group.privacy = obj.optString("privacy");
                JSONObject picture = obj.optJSONObject("picture");
                if (picture != null) {
                    picture = picture.optJSONObject("data");
                    if (picture != null) {
                        group.avatarUrl = picture.optString("url");
                    }
                }
                groups.add(group);
            }
        }
        return groups;
    }
}
