/*
 * Reply listing payment methods, each a name with a float rate; methods stays null when unset, so
 * callers check it first.
 */
package com.dorvito.capturefree.recorder.api.model.donate;

import com.dorvito.capturefree.recorder.api.model.base.ApiResponse;
import java.util.List;

public class PaymentMethodsResponse extends ApiResponse {

    public List<PaymentMethod> methods;

    public static class PaymentMethod extends ApiResponse.Payload {
        public String name;
        public float rate;
    }
}
