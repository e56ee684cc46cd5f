/*
 * Turns the "image" array of a JSON document from the data pipe into cloud image cards of type 2.
 * Each entry must have isShow set to true and at least one usable action. That is either a jump
 * action that parses and reports canResolve for this context, or a send action that parses as a
 * local action. Each surviving entry becomes an ImageCardInfo. Its describe() text is hashed and
 * checked with AppPreferences before the card is kept, and each kept card registers a source
 * string with LocalReporter. A malformed entry is skipped on its own and does not fail the rest of
 * the list.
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

public class CloudImageCardLoader {

    /**
     * Returns null when the pipe string is empty, is not valid JSON, has no "image" array, or
     * yields no kept card. It never returns an empty list, because the list is created only when
     * the first card is kept.
     */
    public ArrayList<CardItem> loadImageCards(Context context) {
        String cardString = DataPipeProvider.getInstance(context).getPipeId(3);
        Logger.log("CloudImageCard", "data pipe:" + cardString);
        if (TextUtils.isEmpty(cardString)) {
            return null;
        }
        JSONArray cardJsonArray = null;
        try {
            JSONObject obj = new JSONObject(cardString);
            cardJsonArray = obj.getJSONArray("image");
        } catch (JSONException e) {
        }
        // A parse failure or a missing "image" key leaves the array null, which ends the load
        // here.
        if (cardJsonArray == null) {
            return null;
        }
        ArrayList<CardItem> cardItems = null;
        int arraySize = cardJsonArray.length();
        if (arraySize > 0) {
            for (int i = 0; i < arraySize; i++) {
                // The try sits inside the loop, so a JSONException on one entry (for example a
                // missing thumbUrl) drops only that entry and the loop goes on.
                try {
                    JSONObject cardObj = cardJsonArray.getJSONObject(i);
                    boolean isShow = cardObj.getBoolean("isShow");
                    Logger.log("CloudImageCard", "get image card data isShow:" + isShow);
                    if (isShow) {
                        JSONObject actionObj = cardObj.getJSONObject("action");
                        // optJSONObject lets the jump block be absent. Jump counts as usable only
                        // when it parses and canResolve returns true.
                        JSONObject jumpActionObj = actionObj.optJSONObject("jump");
                        ActionIntentFactory.ActionData jumpActionData = null;
                        boolean canJump = false;
                        if (jumpActionObj != null) {
                            jumpActionData = ActionIntentFactory.parseAction(jumpActionObj);
                            if (jumpActionData != null) {
                                canJump = jumpActionData.canResolve(context);
                            }
                        }
                        JSONObject sendActionObj = actionObj.optJSONObject("send");
                        ActionIntentFactory.ActionData sendActionData = null;
                        boolean canSend = false;
                        if (sendActionObj != null) {
                            // A send action only has to parse. Unlike jump, it is not checked with
                            // canResolve.
                            sendActionData = ActionIntentFactory.parseLocalAction(sendActionObj);
                            if (sendActionData != null) {
                                canSend = true;
                            }

                        }
                        // The entry is dropped when neither action is usable; e.g. a jump that
                        // cannot resolve and no send block. When only send is usable, the parsed
                        // jump data is still stored even if it cannot resolve.
                        if (!canJump && !canSend) {
                            Logger.log("CloudImageCard", "jump and send are both invalid.");
                        } else {
                            // thumbUrl, location and isCanDelete are required and throw into the
                            // catch below when missing. installAppid is optional, and org.json's
                            // optString gives an empty string when it is absent.
                            String thumbUrl = cardObj.getString("thumbUrl");
                            int location = cardObj.getInt("location");
                            boolean isCanDelete = cardObj.getBoolean("isCanDelete");
                            String installApp = cardObj.optString("installAppid");
                            ImageCardInfo imageCardInfo = new ImageCardInfo();
                            imageCardInfo.thumbUrl = thumbUrl;
                            imageCardInfo.location = location;
                            imageCardInfo.canDelete = isCanDelete;
                            imageCardInfo.jumpAction = jumpActionData;
                            imageCardInfo.sendAction = sendActionData;
                            imageCardInfo.installAppId = installApp;
                            // The hash of describe() is the key for the preference check, so
                            // changing any field value, or the wording of describe(), produces a
                            // different key.
                            String version = DeviceIdentity.hash(imageCardInfo.describe());
                            if (AppPreferences.getInstance(context).isVersionChecked(version)) {
                                if (cardItems == null) {
                                    cardItems = new ArrayList<>();
                                }
                                CardItem card = new CardItem();
                                // type 2: cloud image card
                                card.setType(2);
                                card.setData(imageCardInfo);
                                cardItems.add(card);

                                StringBuilder sourceBuilder = new StringBuilder();
                                if (imageCardInfo.jumpAction != null) {
                                    // The source is the jump action's dataUri, or its action when
                                    // dataUri is empty. A card with only a send action records an
                                    // empty source, which reportCardSource later skips.
                                    sourceBuilder.append(TextUtils.isEmpty(imageCardInfo.jumpAction.dataUri) ? imageCardInfo.jumpAction.action : imageCardInfo.jumpAction.dataUri);
                                }
                                LocalReporter.putCardSource(card, sourceBuilder.toString());
                            }
                        }
                    }
                } catch (JSONException e) {
                }
            }
        }
        return cardItems;
    }

    /**
     * Data holder stored as the CardItem payload for type 2 cards; CardLoader reads location from
     * it to place the card at the front or the end.
     */
    public static class ImageCardInfo {

        public String thumbUrl;
        public int location;
        public boolean canDelete;
        public ActionIntentFactory.ActionData jumpAction;
        public ActionIntentFactory.ActionData sendAction;
        public String installAppId;

        /**
         * Builds the text that is hashed into the version key. sendAction is appended only when
         * present, so cards without it keep the shorter form.
         */
        public String describe() {
            StringBuilder builder = new StringBuilder();
            builder.append("thumbUrl:").append(thumbUrl)
                    .append(", location:").append(location)
                    .append(", isCanDelete:").append(canDelete)
                    .append(", installApp:").append(installAppId)
                    .append(", action:").append(jumpAction != null ? jumpAction.toString() : "null")
                    .append(sendAction == null ? "" : (", sendAction:" + sendAction.toString()))
            ;
            return builder.toString();
        }

        @Override
        public String toString() {
            return describe();
        }
    }
}
