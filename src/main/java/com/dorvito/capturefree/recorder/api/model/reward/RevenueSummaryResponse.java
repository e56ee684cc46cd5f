/*
 * Summary reply of RevenueDetail items; hasSummary needs a 200 code and a present list object, but
 * an empty list still passes, so use summary.isEmpty for that case.
 */
package com.dorvito.capturefree.recorder.api.model.reward;

import com.dorvito.capturefree.recorder.api.model.base.ApiResponse;
import com.dorvito.capturefree.recorder.api.model.base.ListResponse;
import com.dorvito.capturefree.recorder.module.receivead.money.revenue.model.RevenueDetail;

public class RevenueSummaryResponse extends ApiResponse {

    public ListResponse<RevenueDetail> summary;

    public boolean hasSummary() {
        return isSuccess() && summary != null;
    }
}
