/*
 * Paged revenue reply of RevenueRecord items with a total; data may be null, so check it before
 * calling isEmpty.
 */
package com.dorvito.capturefree.recorder.api.model.reward;

import com.dorvito.capturefree.recorder.api.model.base.ApiResponse;
import com.dorvito.capturefree.recorder.api.model.base.ListResponse;
import com.dorvito.capturefree.recorder.module.receivead.money.revenue.model.RevenueRecord;

public class RevenueResponse extends ApiResponse {

    public ListResponse<RevenueRecord> data;
}
