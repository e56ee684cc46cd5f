/*
 * Plain holder for one video card of a promotion, filled by the card parser, with an optional
 * nested app recommendation and a jump action.
 */
package com.dorvito.screen.recorder.main.scene.promotion.model;

import android.text.TextUtils;

import com.dorvito.screen.recorder.main.misc.ActionIntentFactory;

public class PromotionVideoInfo {
    /**
     * The text fields start as "video" or an empty string, so they are non-null on a fresh
     * instance; appRecommend and jump stay null until set.
     */
    public String type = "video";
    public String name = "";
    public String imgSrc = "";
    public String shortDesc = "";
    public AppRecommendInfo appRecommend;
    public ActionIntentFactory.ActionData jump;

    @Override
    public String toString() {
        return TextUtils
                .concat(
                        "type:", this.type,
                        "imgSrc:", this.imgSrc,
                        "shortDesc:", this.shortDesc,
                        "appRecommendInfo:", this.appRecommend == null ? "null" : this.appRecommend.toString(),
                        "jump:", this.jump == null ? "null" : this.jump.toString()
                )
                .toString();
    }
}
