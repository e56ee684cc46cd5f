/*
 * Pages order revenue records from the ad API into the Android Paging library, 15 per request,
 * using the same key scheme as the filtered source. A response counts only with a non-null body
 * that reports success and no error. Records are passed through unchanged except for their view
 * type. One separator goes before the first record not flagged as header, and total grows by one
 * to count it. On failure an empty page is delivered and a toast is shown; no load state is
 * published.
 */
package com.dorvito.capturefree.recorder.module.receivead.money.revenue.datasource;

import android.arch.paging.PageKeyedDataSource;
import android.arch.paging.DataSource;
import android.arch.lifecycle.MutableLiveData;

import com.dorvito.capturefree.recorder.R;
import com.dorvito.capturefree.recorder.base.api.ApiClient;
import com.dorvito.capturefree.recorder.donate.api.AdApi;
import com.dorvito.capturefree.recorder.api.model.base.ListResponse;
import com.dorvito.capturefree.recorder.api.model.reward.RevenueResponse;
import com.dorvito.capturefree.recorder.module.receivead.money.revenue.model.RevenueRecord;
import com.dorvito.screen.recorder.utils.ThreadUtils;
import com.dorvito.screen.recorder.ui.ToastUtils;

import retrofit2.Response;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class RevenueDataSource extends PageKeyedDataSource<Integer, RevenueRecord> {
    /**
     * Server count from the first page plus one once a separator is added.
     */
    private int total;
    /**
     * Rows delivered so far, separator included, compared with total to end paging.
     */
    private int loaded;

    /**
     * Each create() builds a new source and posts it to sourceLiveData for observers.
     */
    public static class Factory extends DataSource.Factory<Integer, RevenueRecord> {
        public MutableLiveData<RevenueDataSource> sourceLiveData = new MutableLiveData<>();

        @Override
        public DataSource<Integer, RevenueRecord> create() {
            RevenueDataSource dataSource = new RevenueDataSource();
            sourceLiveData.postValue(dataSource);
            return dataSource;
        }
    }

    @Override
    public void loadInitial(LoadInitialParams<Integer> params, LoadInitialCallback<Integer, RevenueRecord> callback) {
        Response<RevenueResponse> rsp = null;
        try {
            // execute() blocks; an IOException leaves rsp null and is handled as failure.
            rsp = ApiClient.create(AdApi.class).getOrderRevenueDetails(0, 15).execute();
        } catch (IOException ignored) {}
        if (rsp != null && rsp.body() != null
                && rsp.body().isSuccess() && !rsp.body().hasError()) {
            ListResponse<RevenueRecord> response = rsp.body().data;
            // Read before toItems, which may increment it for the separator.
            total = response.total;
            List<RevenueRecord> result = toItems(response);
            if (result != null) {
                loaded += result.size();
                // total already counts any separator; loadAfter's first key is 1.
                callback.onResult(result, 0, total, -1, 1);
            } else {
                callback.onResult(Collections.<RevenueRecord>emptyList(), 0, 0);
            }
        } else {
            callback.onResult(Collections.<RevenueRecord>emptyList(), 0, 0);
            ThreadUtils.runOnUiThread(() -> ToastUtils.showLong(R.string.durec_failed_update_revenue_data));
        }
    }

    @Override
    public void loadBefore(LoadParams<Integer> params, LoadCallback<Integer, RevenueRecord> callback) {
    }

    @Override
    public void loadAfter(LoadParams<Integer> params, LoadCallback<Integer, RevenueRecord> callback) {
        int key = params.key;
        // All counted rows delivered: return an empty page without a request.
        if (loaded >= total) {
            callback.onResult(Collections.<RevenueRecord>emptyList(), key);
            return;
        }

        Response<RevenueResponse> rsp = null;
        try {
            rsp = ApiClient.create(AdApi.class).getOrderRevenueDetails(key, 15).execute();
        } catch (IOException ignored) {}
        if (rsp != null && rsp.body() != null
                && rsp.body().isSuccess() && !rsp.body().hasError()) {
            ListResponse<RevenueRecord> response = rsp.body().data;
            List<RevenueRecord> result = toItems(response);
            if (result != null) {
                loaded += result.size();
                // Advances the key by one for the next request.
                callback.onResult(result, ++key);
            } else {
                callback.onResult(Collections.<RevenueRecord>emptyList(), key);
            }
        } else {
            callback.onResult(Collections.<RevenueRecord>emptyList(), key);
            ThreadUtils.runOnUiThread(() -> ToastUtils.showLong(R.string.durec_failed_update_revenue_data));
        }
    }

    /**
     * Per-source flag, so a single separator spans all pages.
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
                // Counts the separator so loaded and total stay comparable.
                total++;
            }

            // The server objects are modified in place, not copied. Example: page [header, header,
            // x] becomes [header, header, separator, x].
            item.setViewType(RevenueRecord.VIEW_TYPE_ITEM);
            list.add(item);
        }

        return list;
    }
}
