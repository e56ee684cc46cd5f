package com.dorvito.capturefree.recorder.api.model.reward;

import com.dorvito.capturefree.recorder.api.model.base.ApiResponse;

import java.util.List;

/**
 * The ad sets offered for promotion (AdApi.getAdSets).
 */
public class PromotionContentResponse extends ApiResponse {

    public Data data;

    public static class Data {
        public List<Item> items;
    }

    public static class Item {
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
        public long impressionCount;
        public String keyword;
        public long price;
        /**
         * Commission rates in hundredths of a percent.
         */
        public long maxRate;
        public long minRate;
    }
}
