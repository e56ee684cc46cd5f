/*
 * Reads a single JSON object from another data pipe id. When isShow is true, it wraps the object's
 * thumbUrl and location into one feed entrance card of type 4.
 */
package com.dorvito.screen.recorder.main.videos.loader;

import android.content.Context;
import android.text.TextUtils;

import com.dorvito.screen.recorder.main.datapipe.DataPipeProvider;
import com.dorvito.screen.recorder.utils.Logger;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class FeedEntranceCardLoader {

    /**
     * Returns a one-item list or null. Null covers an empty pipe, isShow false, invalid JSON, or a
     * missing isShow or thumbUrl, since JSONException is swallowed.
     */
    public ArrayList<CardItem> loadFeedCards(Context context) {
        String cardString = DataPipeProvider.getInstance(context).getPipeId(12);
        Logger.log("FeedEntranceCard", "data pipe:" + cardString);
        if (TextUtils.isEmpty(cardString)) {
            return null;
        }
        try {
            JSONObject obj = new JSONObject(cardString);
            boolean isShow = obj.getBoolean("isShow");
            if (isShow) {
                String thumbUrl = obj.getString("thumbUrl");
                // location is optional and defaults to 0 when absent, which CardLoader treats as
                // insert at the front.
                int location = obj.optInt("location");
                FeedCardInfo cardInfo = new FeedCardInfo();
                cardInfo.thumbUrl = thumbUrl;
                cardInfo.location = location;
                ArrayList<CardItem> results = new ArrayList<>();
                CardItem card = new CardItem();
                // type 4: feed entrance card
                card.setType(4);
                card.setData(cardInfo);
                results.add(card);
                return results;
            }
        } catch (JSONException e) {
        }
        return null;
    }

    /**
     * Payload for type 4 cards. Unlike the cloud cards, it carries no action and is not hashed or
     * checked against preferences.
     */
    public static class FeedCardInfo {

        public String thumbUrl;
        public int location;

        @Override
        public String toString() {
            StringBuilder builder = new StringBuilder();
            builder.append("thumbUrl:").append(thumbUrl)
                    .append(", location:").append(location);
            return builder.toString();
        }
    }
}
