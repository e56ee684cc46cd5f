package com.dorvito.capturefree.recorder.module.receivead.money.revenue.datasource;

import android.arch.b.f_2;
import android.arch.lifecycle.p;

import com.dorvito.capturefree.recorder.R;
import com.dorvito.capturefree.recorder.base.api.ApiClient;
import com.dorvito.capturefree.recorder.donate.api.AdApi;
import com.dorvito.capturefree.recorder.api.model.base.ListResponse;
import com.dorvito.capturefree.recorder.api.model.reward.RevenueResponse;
import com.dorvito.capturefree.recorder.module.receivead.money.revenue.model.RevenueRecord;
import com.dorvito.screen.recorder.utils.ThreadUtils;
import com.dorvito.screen.recorder.ui.ToastUtils;

import f.l;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Pages revenue records 15 at a time. Both total and loaded count rows, including the one
 * separator row toItems may add.
 */
public class RevenueDataSource extends f_2<Integer, RevenueRecord> {
    private int total;
    private int loaded;

    public static class Factory extends android.arch.b.d_2.a_2<Integer, RevenueRecord> {
        public p<RevenueDataSource> sourceLiveData = new p<>();

        @Override
        public android.arch.b.d_2<Integer, RevenueRecord> a() {
            // Each call builds a fresh source, so total, loaded and the separator flag start again
            // from zero.
            RevenueDataSource dataSource = new RevenueDataSource();
            sourceLiveData.a(dataSource);
            return dataSource;
        }
    }

    @Override
    public void a(e_2<Integer> params, c_2<Integer, RevenueRecord> callback) {
        l<RevenueResponse> rsp = null;
        try {
            // An IOException leaves rsp null, which falls through to the failure branch.
            rsp = ApiClient.create(AdApi.class).getRevenueRecords(0, 15).a();
        } catch (IOException ignored) {}
        if (rsp != null && rsp.d() != null
                && rsp.d().isSuccess() && !rsp.d().hasError()) {
            ListResponse<RevenueRecord> response = rsp.d().data;
            // Must be assigned before toItems, which adds one for the separator row. Assigning it
            // afterwards would drop that one.
            total = response.total;
            List<RevenueRecord> result = toItems(response);
            if (result != null) {
                loaded += result.size();
                callback.a(result, 0, total, -1, 1);
            } else {
                callback.a(Collections.<RevenueRecord>emptyList(), 0, 0);
            }
        } else {
            callback.a(Collections.<RevenueRecord>emptyList(), 0, 0);
            // Only the first load warns the user. Later failed pages return an empty list without
            // a message.
            ThreadUtils.runOnUiThread(() -> ToastUtils.showLong(R.string.durec_failed_update_revenue_data));
        }
    }

    @Override
    public void a(f_3<Integer> params, a_2<Integer, RevenueRecord> callback) {
    }

    @Override
    public void b(f_3<Integer> params, a_2<Integer, RevenueRecord> callback) {
        int key = params.a;
        // Both counters include the separator row. For example, 14 records plus one separator give
        // loaded 15 against a total of 15, and paging stops.
        if (loaded >= total) {
            callback.a(Collections.<RevenueRecord>emptyList(), key);
            return;
        }

        l<RevenueResponse> rsp = null;
        try {
            rsp = ApiClient.create(AdApi.class).getRevenueRecords(key, 15).a();
        } catch (IOException ignored) {}
        if (rsp != null && rsp.d() != null
                && rsp.d().isSuccess() && !rsp.d().hasError()) {
            ListResponse<RevenueRecord> response = rsp.d().data;
            List<RevenueRecord> result = toItems(response);
            if (result != null) {
                loaded += result.size();
                // The key rises by one per page, so it is a page number sent to getRevenueRecords,
                // not a row offset.
                callback.a(result, ++key);
            } else {
                callback.a(Collections.<RevenueRecord>emptyList(), key);
            }
        } else {
            callback.a(Collections.<RevenueRecord>emptyList(), key);
        }
    }

    /**
     * This flag is held by the instance across pages, so each source adds at most one separator
     * row.
     */
    private boolean headerInserted = false;
    private List<RevenueRecord> toItems(ListResponse<RevenueRecord> page) {
        List<RevenueRecord> list = new ArrayList<>();
        if (page.isEmpty()) {
            return list;
        }

        for (RevenueRecord item : page.items) {
            // a single separator row goes before the first item that is not a header
            if (!headerInserted && !item.isHeader()) {
                RevenueRecord dummy = new RevenueRecord();
                dummy.setViewType(RevenueRecord.VIEW_TYPE_DUMMY_HEADER);
                list.add(dummy);
                headerInserted = true;
                total++;
            }

            item.setViewType(RevenueRecord.VIEW_TYPE_ITEM);
            list.add(item);
        }

        return list;
    }
}
