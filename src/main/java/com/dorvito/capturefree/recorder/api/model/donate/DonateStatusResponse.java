/*
 * Reply holding one enabled flag inside status, with no helpers, so callers must check status for
 * null.
 */
package com.dorvito.capturefree.recorder.api.model.donate;

import com.dorvito.capturefree.recorder.api.model.base.ApiResponse;

public class DonateStatusResponse extends ApiResponse {

    public DonateStatus status;

    public static class DonateStatus {
        public boolean enabled;
    }
}
