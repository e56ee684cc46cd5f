/*
 * Reads the same data pipe id as the image loader but takes its "video" array, producing cloud
 * video cards of type 3. Each shown entry needs a jump action that parses and resolves; there is
 * no send fallback. Each valid entry becomes a VideoCardInfo. Its toString() text is hashed and
 * checked with AppPreferences before the card is kept, and each kept card records its jump target
 * with LocalReporter. Bad entries are skipped one at a time.
 */
package com.dorvito.screen.recorder.main.videos.loader;

import android.content.Context;
import android.text.TextUtils;

import com.dorvito.screen.recorder.prefs.AppPreferences;
import com.dorvito.screen.recorder.main.misc.ActionIntentFactory;
import com.dorvito.screen.recorder.main.datapipe.DataPipeProvider;
import com.dorvito.screen.recorder.main.videos.local.LocalReporter;
import com.dorvito.screen.recorder.utils.DeviceIdentity;
import com.dorvito.screen.recorder.utils.Logger;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CloudVideoCardLoader {

    /**
     * Returns null when the pipe is empty, the JSON or its "video" array is missing, or no entry
     * is kept. A non-null result always holds at least one card.
     */
    public ArrayList<CardItem> loadVideoCards(Context context) {
        String cardString = DataPipeProvider.getInstance(context).getPipeId(3);
        Logger.log("CloudVideoCard", "data pipe:" + cardString);
        if (TextUtils.isEmpty(cardString)) {
            return null;
        }
        JSONArray cardJsonArray = null;
        try {
            JSONObject obj = new JSONObject(cardString);
            cardJsonArray = obj.getJSONArray("video");
        } catch (JSONException e) {
        }
        if (cardJsonArray == null) {
            return null;
        }
        ArrayList<CardItem> items = null;
        int arraySize = cardJsonArray.length();
        if (arraySize > 0) {
            for (int i = 0; i < arraySize; i++) {
                // A JSONException on one entry drops only that entry, because the catch is inside
                // the loop.
                try {
                    JSONObject cardObj = cardJsonArray.getJSONObject(i);
                    boolean isShow = cardObj.getBoolean("isShow");
                    Logger.log("CloudVideoCard", "get video card data isShow:" + isShow);
                    if (isShow) {
                        JSONObject actionObj = cardObj.getJSONObject("action");
                        // getJSONObject makes the jump block mandatory. An entry without
                        // action.jump throws and is skipped, unlike the image loader's optional
                        // lookup.
                        JSONObject jumpActionObj = actionObj.getJSONObject("jump");
                        ActionIntentFactory.ActionData jumpActionData = ActionIntentFactory.parseAction(jumpActionObj);
                        boolean canJump = false;
                        if (jumpActionData != null) {
                            canJump = jumpActionData.canResolve(context);
                        }
                        if (canJump) {
                            // title is required here in addition to thumbUrl, location and
                            // isCanDelete; a missing one drops the entry through the catch.
                            String thumbUrl = cardObj.getString("thumbUrl");
                            String title = cardObj.getString("title");
                            int location = cardObj.getInt("location");
                            boolean isCanDelete = cardObj.getBoolean("isCanDelete");
                            // installAppid is optional and becomes an empty string when absent.
                            String installApp = cardObj.optString("installAppid");
                            VideoCardInfo videoCardInfo = new VideoCardInfo();
                            videoCardInfo.thumbUrl = thumbUrl;
                            videoCardInfo.title = title;
                            videoCardInfo.location = location;
                            videoCardInfo.canDelete = isCanDelete;
                            videoCardInfo.installAppId = installApp;
                            videoCardInfo.jumpAction = jumpActionData;
                            // toString() is the input to the version hash, so changing its format
                            // changes every key.
                            String version = DeviceIdentity.hash(videoCardInfo.toString());
                            if (AppPreferences.getInstance(context).isVersionChecked(version)) {
                                if (items == null) {
                                    items = new ArrayList<>();
                                }
                                CardItem card = new CardItem();
                                // type 3: cloud video card
                                card.setType(3);
                                card.setData(videoCardInfo);
                                items.add(card);

                                // jumpAction cannot be null here because canJump was true. The
                                // source is its dataUri, or its action when dataUri is empty.
                                LocalReporter.putCardSource(card, TextUtils.isEmpty(videoCardInfo.jumpAction.dataUri) ? videoCardInfo.jumpAction.action : videoCardInfo.jumpAction.dataUri);
                            }
                        }
                    }
                } catch (JSONException e) {
                }
            }
        }
        return items;
    }

    /**
     * Payload for type 3 cards; CardLoader reads location from it to choose front or end
     * placement.
     */
    public static class VideoCardInfo {

        public String thumbUrl;
        public String title;
        public int location;
        public boolean canDelete;
        public String installAppId;
        public ActionIntentFactory.ActionData jumpAction;

        /**
         * Also the hash input for the version key, so the field order and labels here are part of
         * that key.
         */
        @Override
        public String toString() {
            StringBuilder builder = new StringBuilder();
            builder.append("thumbUrl:").append(thumbUrl)
                    .append(", title:").append(title)
                    .append(", location:").append(location)
                    .append(", isCanDelete:").append(canDelete)
                    .append(", installApp:").append(installAppId)
                    .append(", action:").append(jumpAction != null ? jumpAction.toString() : "null");
            return builder.toString();
        }

    }
}
