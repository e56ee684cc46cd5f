/*
 * PayPal info reply; the login reply reuses its PaypalInfo payload, so changing these fields
 * affects both.
 */
package com.dorvito.capturefree.recorder.api.model.donate;

import com.dorvito.capturefree.recorder.api.model.base.ApiResponse;

public class PaypalInfoResponse extends ApiResponse {

    public PaypalInfo info;

    public static class PaypalInfo extends ApiResponse.Payload {

        public int accountStatus;
        public String accountType;
        public String donateUrl;
        public String email;
        public long minRewardAmount;
        public String userId;

        public boolean isEnabled() {
            // Only accountStatus 1 means enabled.
            return accountStatus == 1;
        }

        @Override
        public String toString() {
            // A null string prints as the word null inside its quotes, and accountStatus is not
            // included in the text.
            return "PaypalInfo{"
                + "userId='" + userId
                + "', accountType='" + accountType
                + "', email='" + email
                + "', minRewardAmount=" + minRewardAmount
                + ", donateUrl='" + donateUrl
                + "'}";
        }
    }
}
