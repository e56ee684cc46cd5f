package com.dorvito.capturefree.recorder.api.model.reward;

import com.dorvito.capturefree.recorder.api.model.base.ApiResponse;

public class RewardStatsResponse extends ApiResponse {

    public RewardStats stats;

    /**
     * False on any non-200 code, even if stats was filled in.
     */
    public boolean hasStats() {
        return isSuccess() && stats != null;
    }

    public static class RewardStats {
        public long totalAmount;
        public long pendingAmount;
        public long approvedAmount;
        public long withdrawnAmount;
        public long availableAmount;
        public int count;
        /**
         * Withdrawals allowed per period, the PayPal account they go to and the smallest amount
         * (cents) that can be withdrawn.
         */
        public int limitTimes;
        public String account;
        public long minWithdraw;
    }
}
