/*
 * Turns Twitch JSON responses into app objects: a profile, the first available ingest URL
 * template, a viewer count, chat messages pulled out of raw message lines, and a game list. Each
 * method returns null on null input, except the viewer count, which returns 0. Fields are read
 * with optString and similar calls, so missing keys become empty strings or zero instead of
 * throwing. Chat and game entries that lack a required part are dropped from the lists.
 */
package com.dorvito.screen.recorder.main.live.platforms.twitch.util;

import android.text.TextUtils;

import com.dorvito.screen.recorder.main.live.platforms.twitch.chat.ChatMessage;
import com.dorvito.screen.recorder.main.live.platforms.twitch.twitchgame.StreamInfo;
import com.dorvito.screen.recorder.main.live.platforms.twitch.twitchgame.TwitchProfile;
import com.dorvito.screen.recorder.utils.Logger;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Parses twitch json responses
 */
public class TwitchResponseParser {

    /**
     * Parse user tw profile.
     *
     * @param json the json representing profile info
     * @return the tw profile
     */
    public static TwitchProfile parseUser(JSONObject json){
        if(json==null){
            return null;
        }
        // Missing keys come back as empty strings, so a partial profile is still built.
        String id = json.optString("_id");
        String displayName = json.optString("display_name");
        String name = json.optString("name");
        String email = json.optString("email");
        String logo = json.optString("logo");
        String url = json.optString("url");
        String key = json.optString("stream_key");
        return new TwitchProfile(id, displayName, name, email, logo,url,
                key);
    }

    /**
     * Url template of the first available ingest
     *
     * @param json the json
     * @return the string
     */
    public static String parseIngestUrl(JSONObject json){
        if(json==null){
            return null;
        }
        JSONArray array = json.optJSONArray("ingests");
        if(array!=null && array.length()>0){
            int len = array.length();
            for(int i=0;i<len;i++){
                JSONObject obj = array.optJSONObject(i);
                // Only an availability of exactly 1 counts. For ingests with availability 0 then
                // 1, the second entry's url_template is returned, and null is returned when none
                // match.
                if(obj!=null && obj.optInt("availability")==1){
                   return obj.optString("url_template");
                }
            }
        }
        return null;
    }

    /**
     * Viewer count
     *
     * @param json the json
     * @return the viewer count from stream
     */
    public static int parseViewerCount(JSONObject json){
        if(json == null){
            return 0;
        }
        // A missing or non-object stream, as when it is JSON null, gives 0 viewers.
        JSONObject stream = json.optJSONObject("stream");
        int viewers = 0;
        if(stream!=null){
            return stream.optInt("viewers");
        }
        return viewers;
    }

    /**
     * To chat messages
     *
     * @param object the object
     * @return the list of chat messages from the given json response
     */
    public static List<ChatMessage> parseChatMessages(JSONObject object) {
        if(object == null) {
            return null;
        }
        JSONArray jsonArray = object.optJSONArray("messages");
        List<ChatMessage> messages = new ArrayList<>();

        if(jsonArray != null) {
            int len = jsonArray.length();

            for(int i = 0; i < len; i++) {
                String msgInfo = jsonArray.optString(i);
                if(!TextUtils.isEmpty(msgInfo)) {
                    String name = null;
                    // The index must be above 0, so a line that begins with display-name= yields
                    // no name and its message is dropped; the value runs up to the next semicolon.
                    int nameStart = msgInfo.indexOf("display-name=");
                    if(nameStart > 0) {
                        int nameEnd = msgInfo.indexOf(";", nameStart);
                        if(nameEnd > nameStart && nameEnd < msgInfo.length()) {
                            name = msgInfo.substring(nameStart + "display-name=".length(), nameEnd);
                        }
                    }

                    String time = null;
                    int timeStart = msgInfo.indexOf("sent-ts=");
                    if(timeStart > 0) {
                        int timeEnd = msgInfo.indexOf(";", timeStart);
                        if(timeEnd > timeStart && timeEnd < msgInfo.length()) {
                            time = msgInfo.substring(timeStart + "sent-ts=".length(), timeEnd);
                        }
                    }

                    String message = null;
                    // The message is everything after the first " :" that follows the prefix, so
                    // colons inside the message text are kept.
                    int prefixStart = msgInfo.indexOf(" :");
                    // Example: for "@x;display-name=Bob;sent-ts=1500;y :bob!b@h PRIVMSG #c :hi:
                    // there", name is Bob and time is 1500. prefixStart finds " :bob" and msgStart
                    // finds " :hi", which gives the message "hi: there".
                    int msgStart = msgInfo.indexOf(" :", prefixStart + 2);
                    if(prefixStart > 0 && msgStart > 0) {
                        message = msgInfo.substring(msgStart + 2);
                    }
                    if(!TextUtils.isEmpty(name) && !TextUtils.isEmpty(time) && !TextUtils.isEmpty(message)) {
                        Logger.d("twiresponejsonparser", "name = " + name + "  msg = " + message + " time = " + time);
                        ChatMessage tsMessage = new ChatMessage();
                        tsMessage.name = name;
                        tsMessage.message = message;
                        // A sent-ts value that is not a whole number makes Long.parseLong throw
                        // NumberFormatException out of this method.
                        tsMessage.timestamp = Long.parseLong(time);
                        messages.add(tsMessage);
                    }
                }
            }
        }
        // For non-null input the list is never null; it is empty when messages is missing or no
        // line has all three parts.
        return messages;
    }


    /**
     * Parse game list
     *
     * @param json the json which has game list
     * @return the list of games
     */
    public static List<StreamInfo> parseGameList(JSONObject json) {
        if(json == null) {
            return null;
        }
        List<StreamInfo> gameList = new ArrayList<>();
        JSONArray jsonArray = json.optJSONArray("games");
        if(jsonArray != null) {
            int len = jsonArray.length();
            for(int i = 0; i < len; i++) {
                JSONObject gameObj = jsonArray.optJSONObject(i);
                if(gameObj != null) {
                    String game = gameObj.optString("name");
                    // artUrl starts empty, so a game without a box object, or whose box has no
                    // medium image, fails the check below and is left out.
                    String artUrl = "";
                    JSONObject boxRes = gameObj.optJSONObject("box");
                    if(boxRes != null) {
                        artUrl = boxRes.optString("medium");
                    }
                    if(!TextUtils.isEmpty(game) && !TextUtils.isEmpty(artUrl)) {
                        StreamInfo streamInfo = new StreamInfo(game, artUrl);
                        gameList.add(streamInfo);
                    }
                }
            }
        }
        return gameList;
    }
}
