/*
 * A plain holder with public fields that are filled directly. The fields for the other type stay
 * null, and nothing here checks that type matches the filled fields.
 */
package com.dorvito.capturefree.recorder.module.receivead.content.model;

/**
 * One piece of promotion content as the list shows it: built by PromotionContentRepository from an
 * ad set of the server. The texts are formatted for display.
 */
public class ContentItem {
    public long id;
    /**
     * "SALE" or "IMPRESSION".
     */
    public String type;
    public String title;
    public String imageUrl;
    /**
     * Epoch milliseconds.
     */
    public long startTime;
    public long endTime;
    public String rewardText;
    public String extraInfo;
    /**
     * IMPRESSION only: the formatted impression count.
     */
    public String impressionText;
    /**
     * SALE only: the product keyword, its formatted price and commission rate.
     */
    public String keyword;
    public String priceText;
    public String rateText;
}
