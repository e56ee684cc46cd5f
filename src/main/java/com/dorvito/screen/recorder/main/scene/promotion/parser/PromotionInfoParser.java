/*
 * Turns a promotion JSON object into a PromotionInfo by copying the header fields and handing each
 * entry of the "cards" array to PromotionCardParser, so only video cards that parse end up in the
 * videos list.
 */
package com.dorvito.screen.recorder.main.scene.promotion.parser;

import com.dorvito.screen.recorder.main.scene.promotion.model.PromotionInfo;
import com.dorvito.screen.recorder.main.scene.promotion.model.PromotionVideoInfo;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PromotionInfoParser {

    /**
     * Returns null if promotion_name, imgsrc, title, rules_text or rules_expand is missing. id
     * defaults to -1 and submitEnable to true. videos stays unset when the array is absent.
     */
    public static PromotionInfo parsePromotion(JSONObject jsonObject) {
        try {
            int id = jsonObject.optInt("id", -1);
            String name = jsonObject.getString("promotion_name");
            String imgSrc = jsonObject.getString("imgsrc");
            String title = jsonObject.getString("title");
            String rulesText = jsonObject.getString("rules_text");
            // org.json getBoolean also accepts the strings "true" and "false", so a quoted flag
            // still parses; any other value throws, and the whole promotion is rejected.
            boolean rulesExpand = jsonObject.getBoolean("rules_expand");
            boolean submitEnable = jsonObject.optBoolean("submit_enable", true);
            // optString yields an empty string, not null, when h5Url or titleInclusion is absent,
            // so shareUrl and keyword are non-null here.
            String h5Url = jsonObject.optString("h5Url");
            String titleInclusion = jsonObject.optString("titleInclusion");

            PromotionInfo info = new PromotionInfo();
            info.id = id;
            info.name = name;
            info.imgSrc = imgSrc;
            info.title = title;
            info.rulesText = rulesText;
            info.rulesExpand = rulesExpand;
            info.canSubmit = submitEnable;
            info.shareUrl = h5Url;
            info.keyword = titleInclusion;

            JSONArray cardsJson = jsonObject.optJSONArray("cards");
            if (cardsJson != null) {
                info.videos = parseCards(cardsJson);
            }
            return info;
        } catch (JSONException ignore) {
            return null;
        }
    }

    /**
     * Keeps the array order and skips entries the card parser rejects; an empty array yields an
     * empty list rather than leaving videos unset.
     */
    private static List<PromotionVideoInfo> parseCards(JSONArray jsonArray) {
        int length = jsonArray.length();
        List<PromotionVideoInfo> infos = new ArrayList<>();
        for (int i = 0; i < length; ++i) {
            JSONObject jsonObject = jsonArray.optJSONObject(i);
            PromotionVideoInfo info = PromotionCardParser.parseVideoCard(jsonObject);
            if (info != null) {
                infos.add(info);
            }
        }
        return infos;
    }
}
