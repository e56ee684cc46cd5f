/*
 * PayPal account reply with nested verification and profile records. isAccountValid needs a 200
 * code, an account object, and a non-empty id and email; bound, verified and the verification
 * state are left for the caller to inspect.
 */
package com.dorvito.capturefree.recorder.api.model.donate;

import android.text.TextUtils;
import com.dorvito.capturefree.recorder.api.model.base.ApiResponse;

public class PaypalAccountResponse extends ApiResponse {

    public PaypalAccount account;

    public boolean isAccountValid() {
        // The null check on account must come before the TextUtils checks, because those
        // dereference it.
        return isSuccess() && account != null && !TextUtils.isEmpty(account.id) && !TextUtils.isEmpty(account.email);
    }

    public static final class PaypalAccount extends ApiResponse.Payload {
        public String id;
        public boolean bound;
        public String email;
        public String nickname;
        public String avatarUrl;
        public boolean verified;
        public PaypalVerification verification;
        public long lastUpdateTime;
        public PaypalProfile profile;

        public static final class PaypalVerification {
            public String token;
            public String message;
            public String description;
            public String redirectUrl;
            public int state;
            public String returnUrl;
            public int type;
            public String cancelUrl;
            public String secret;
            public boolean isApproved() {
                // Only state 1 is approved; this value is independent of the outer verified flag.
                return state == 1;
            }
        }

        public static final class PaypalProfile {
            public String id;
            public String profileUrl;
        }
    }

}
