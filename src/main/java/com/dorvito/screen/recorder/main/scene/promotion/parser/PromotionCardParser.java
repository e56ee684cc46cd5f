/*
 * Converts card JSON into model objects. parseVideoCard reads a video card and, when its extra
 * block is typed AppRecommend, hands that block to parseAppRecommend; both methods turn an
 * optional action.jump object into an ActionData through ActionIntentFactory. A missing required
 * key makes a method return null or a partly filled object rather than throw.
 */
package com.dorvito.screen.recorder.main.scene.promotion.parser;

import com.dorvito.screen.recorder.config.DebugConfig;
import com.dorvito.screen.recorder.main.misc.ActionIntentFactory;
import com.dorvito.screen.recorder.main.scene.promotion.model.AppRecommendInfo;
import com.dorvito.screen.recorder.main.scene.promotion.model.PromotionVideoInfo;
import com.dorvito.screen.recorder.utils.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class PromotionCardParser {

    /**
     * The object must be non-null. A missing "type", "imgsrc" or "shortDesc" is caught and yields
     * null, while "name" is optional and becomes an empty string when absent.
     */
    public static PromotionVideoInfo parseVideoCard(JSONObject jsonObject) {
        PromotionVideoInfo info = null;
        try {
            String type = jsonObject.getString("type");
            // Cards of any other type yield null, which the promotion parser drops from its list.
            if (!type.equals("video")) {
                return null;
            }
            String name = jsonObject.optString("name");
            String imgSrc = jsonObject.getString("imgsrc");
            String shortDesc = jsonObject.getString("shortDesc");

            info = new PromotionVideoInfo();
            info.name = name;
            info.type = type;
            info.imgSrc = imgSrc;
            info.shortDesc = shortDesc;

            // A JSONException after this point leaves info already built, so a card whose extra
            // block lacks "type" comes back with name, image and description but without
            // appRecommend or jump.
            JSONObject extra = jsonObject.optJSONObject("extra");
            if (extra != null && ("AppRecommend").equals(extra.getString("type"))) {
                AppRecommendInfo recommendInfo = parseAppRecommend(extra);
                info.appRecommend = recommendInfo;
            }
            JSONObject action = jsonObject.optJSONObject("action");
            if (action != null) {
                JSONObject jump = action.optJSONObject("jump");
                info.jump = ActionIntentFactory.parseAction(jump);
            }
        } catch (JSONException ignore) {
        }
        return info;
    }

    /**
     * Returns null for a null object. It also returns null, after logging the error, when icon,
     * title, shortDesc, pkgName or showAdMark is missing. The action block is optional; without
     * it, jump stays null.
     */
    public static AppRecommendInfo parseAppRecommend(JSONObject jsonObject) {
        if (jsonObject == null) {
            return null;
        }
        AppRecommendInfo info = null;
        try {
            String icon = jsonObject.getString("icon");
            String title = jsonObject.getString("title");
            String shortDesc = jsonObject.getString("shortDesc");
            String pkgName = jsonObject.getString("pkgName");
            boolean showAdMark = jsonObject.getBoolean("showAdMark");

            info = new AppRecommendInfo();
            info.icon = icon;
            info.title = title;
            info.shortDesc = shortDesc;
            info.pkgName = pkgName;
            info.showAdMark = showAdMark;

            JSONObject action = jsonObject.optJSONObject("action");
            if (action != null) {
                JSONObject jump = action.optJSONObject("jump");
                info.jump = ActionIntentFactory.parseAction(jump);
            }
            if (DebugConfig.DEBUG) {
                Logger.debug("PromotionCardParser", "info:" + info);
            }
        } catch (JSONException e) {
            Logger.error("PromotionCardParser", "parseAppRecommend error" + e);
        }

        return info;
    }
}
