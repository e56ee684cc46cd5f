/*
 * Donation reply: isDonatable requires a 200 code, a present donate object and a non-empty url,
 * and it ignores status, which isEnabled reads separately.
 */
package com.dorvito.capturefree.recorder.api.model.donate;

import android.text.TextUtils;
import com.dorvito.capturefree.recorder.api.model.base.ApiResponse;

public class DonateResponse extends ApiResponse {

    public DonateInfo donate;

    public boolean isDonatable() {
        return isSuccess() && donate != null && donate.hasUrl();
    }

    public static class DonateInfo extends ApiResponse.Payload {
        public int status;
        public String url;

        public boolean isEnabled() {
            // Only status 1 counts as enabled; 0 or any other value does not.
            return status == 1;
        }

        @Override
        public String toString() {
            return "DonatableResult{"
                + "donate='" + status
                + ", url=" + url
                + '}';
        }

        public boolean hasUrl() {
            // TextUtils.isEmpty treats both null and "" as empty.
            return !TextUtils.isEmpty(url);
        }
    }
}
