/*
 * Plain data holder with public fields and no behaviour. Every field starts at its Java default,
 * so videos is null and canSubmit is false until something fills them.
 */
package com.dorvito.screen.recorder.main.scene.promotion.model;

import java.util.List;

/**
 * One promotion page: its banner, title and rules, whether videos can be submitted (and the
 * keyword their link must hold), the link to share, and the video cards.
 */
public class PromotionInfo {
    public int id;
    public String name;
    public String imgSrc;
    public String title;
    public String rulesText;
    public boolean rulesExpand;
    public boolean canSubmit;
    public String shareUrl;
    public String keyword;
    public List<PromotionVideoInfo> videos;
}
