/*
 * Reply holding one enabled flag nested in config, with no helper that guards config against null.
 */
package com.dorvito.capturefree.recorder.api.model.donate;

import com.dorvito.capturefree.recorder.api.model.base.ApiResponse;

public class DonateConfigResponse extends ApiResponse {

    public DonateConfig config;

    public static class DonateConfig {
        public boolean enabled;
    }
}
