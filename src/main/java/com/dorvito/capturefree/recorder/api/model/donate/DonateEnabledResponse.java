/*
 * Reply with an integer amount; hasDonateInfo is true only when the code is 200 and info is
 * present, whatever its amount, including zero.
 */
package com.dorvito.capturefree.recorder.api.model.donate;

import com.dorvito.capturefree.recorder.api.model.base.ApiResponse;

public class DonateEnabledResponse extends ApiResponse {

    public DonateEnabledInfo info;

    public boolean hasDonateInfo() {
        return isSuccess() && info != null;
    }

    public static class DonateEnabledInfo extends ApiResponse.Payload {
        public int amount;
    }
}
