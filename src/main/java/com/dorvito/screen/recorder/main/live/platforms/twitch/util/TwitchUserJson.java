package com.dorvito.screen.recorder.main.live.platforms.twitch.util;

import android.text.TextUtils;

import com.dorvito.screen.recorder.main.live.platforms.twitch.twitchgame.StreamInfo;
import com.dorvito.screen.recorder.utils.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Converts a category (name and picture) to and from a json string
 */
public class TwitchUserJson {

    /**
     * To json string
     *
     * @param info which we need as string
     * @return the string, or null if the name is empty
     */
    public static String toJson(StreamInfo info) {
        if(info==null){
            return null;
        }
        // An empty title yields null. The title is written under "name" and streamKey under
        // "picture", the same pair fromJson reads back.
        if(!TextUtils.isEmpty(info.title)) {
            JSONObject object = new JSONObject();
            try {
                object.put("name", info.title);
                object.put("picture", info.streamKey);
                Logger.d("twicategutl", "parse to string = " + object.toString());
                return object.toString();
            } catch (JSONException e) {
                return null;
            }
        }
        return null;
    }

    /**
     * From json string
     *
     * @param jsonStr the json str holding name and picture
     * @return the parsed info, or null
     */
    public static StreamInfo fromJson(String jsonStr) {
        if(TextUtils.isEmpty(jsonStr)) {
            Logger.d("twicategutl","twitch parse string is null");
            return null;
        } else {
            try {
                JSONObject object = new JSONObject(jsonStr);
                // "name" is required: if it is missing, getString throws and null is returned. A
                // missing "picture" becomes an empty string.
                String id = object.getString("name");
                String picUrl = object.optString("picture");
                return new StreamInfo(id, picUrl);
            } catch (JSONException e) {
                return null;
            }
        }
    }
}
