/*
 * Reward list reply with two levels of nesting, rewardList and then rewards, and either can be
 * null. Each RewardDetail is a flat record of ids, amounts, times, links and text, with no derived
 * helpers.
 */
package com.dorvito.capturefree.recorder.api.model.reward;

import com.dorvito.capturefree.recorder.api.model.base.ApiResponse;
import java.util.List;

public class RewardResponse extends ApiResponse {

    public RewardListWrapper rewardList;

    public static class RewardListWrapper {
        public List<RewardDetail> rewards;
    }

    public static class RewardDetail {
        public long id;
        public String title;
        public boolean settled;
        public long amount;
        public String currency;
        public long createTime;
        public String statusText;
        public String description;
        public String orderNo;
        public long updateTime;
        public String imageUrl;
        public long expireTime;
        public String linkUrl;
        public String channel;
        public String source;
        public String remark;
    }
}
