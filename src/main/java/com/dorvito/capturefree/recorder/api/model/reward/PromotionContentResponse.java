/*
 * Response of the promotion ad set request: a list of content items, each with the counts, price
 * and commission rates the server sends.
 */
package com.dorvito.capturefree.recorder.api.model.reward;

import com.dorvito.capturefree.recorder.api.model.base.ApiResponse;
import com.dorvito.capturefree.recorder.api.model.base.ListResponse;
import com.dorvito.capturefree.recorder.module.receivead.content.model.ContentItem;

/**
 * The ad sets offered for promotion (AdApi.getAdSets): the fields of a ContentItem as the server
 * sends them, with the numbers that PromotionContentRepository formats into its texts.
 */
public class PromotionContentResponse extends ApiResponse {

    /**
     * The paged list of ad set items.
     */
    public ListResponse<Item> data;

    public static class Item extends ContentItem {
        public long impressionCount;
        public long price;
        /**
         * Commission rates in hundredths of a percent.
         */
        public long maxRate;
        /**
         * Same unit as maxRate: a value of 1500 means 15%.
         */
        public long minRate;
    }
}
