/*
 * Reward scope reply: isEligible needs a 200 code, a present scope and a max strictly above the
 * min.
 */
package com.dorvito.capturefree.recorder.api.model.donate;

import com.dorvito.capturefree.recorder.api.model.base.ApiResponse;

public class PaypalRewardResponse extends ApiResponse {

    public PaypalRewardScope scope;

    public boolean isEligible() {
        return isSuccess() && scope != null && scope.hasRemainingScope();
    }

    public static class PaypalRewardScope extends ApiResponse.Payload {

        public long minScope;
        public long maxScope;

        public boolean hasRemainingScope() {
            // Equal bounds give false: minScope 5 and maxScope 5 leave no room, while 5 and 6 give
            // true.
            return maxScope > minScope;
        }

        @Override
        public String toString() {
            return "PaypalInfo{minRewardScopeLeft='" + minScope + "'minRewardScopeRight='" + maxScope + "'}";
        }

    }
}
