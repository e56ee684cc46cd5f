/*
 * Reply carrying one double amount inside a nested object, which callers must null-check before
 * reading value.
 */
package com.dorvito.capturefree.recorder.api.model.donate;

import com.dorvito.capturefree.recorder.api.model.base.ApiResponse;

public class AmountResponse extends ApiResponse {

    public Amount amount;

    public static final class Amount {
        public double value;
    }
}
