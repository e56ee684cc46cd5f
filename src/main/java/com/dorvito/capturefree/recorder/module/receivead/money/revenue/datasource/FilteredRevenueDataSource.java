/*
 * Pages revenue detail rows from the ad API into the Android Paging library, 15 per request. Each
 * row is copied into a fresh RevenueDetail marked as an item, and its visibility is set from a
 * list of record ids read from ReceiveAdConfig. One separator row is inserted before the first
 * unsettled, offline or hidden row. loadInitial reads the id list and fetches the first page, and
 * loadAfter keeps fetching by key until `loaded` reaches `total`. loadState reports 16 while a
 * page loads, 32 when it ends or fails, and 48 once nothing remains. Factory publishes each new
 * source so observers can reach its load state.
 */
package com.dorvito.capturefree.recorder.module.receivead.money.revenue.datasource;

import android.arch.paging.PageKeyedDataSource;
import android.arch.paging.DataSource;
import android.arch.lifecycle.MutableLiveData;
import android.text.TextUtils;

import com.dorvito.capturefree.recorder.R;
import com.dorvito.capturefree.recorder.base.api.ApiClient;
import com.dorvito.capturefree.recorder.donate.api.AdApi;
import com.dorvito.capturefree.recorder.api.model.base.ListResponse;
import com.dorvito.capturefree.recorder.api.model.reward.RevenueSummaryResponse;
import com.dorvito.capturefree.recorder.module.receivead.ReceiveAdConfig;
import com.dorvito.capturefree.recorder.module.receivead.money.revenue.model.RevenueDetail;
import com.dorvito.screen.recorder.DuRecorderApplication;
import com.dorvito.screen.recorder.ui.ToastUtils;
import com.dorvito.screen.recorder.utils.ThreadUtils;

import retrofit2.Response;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class FilteredRevenueDataSource extends PageKeyedDataSource<Integer, RevenueDetail> {
    /**
     * Count reported by the server on the first page, plus one once toItems adds the separator;
     * loadAfter stops when loaded reaches it.
     */
    private int total;
    /**
     * Rows delivered so far, separator included. Example: server total 20, first page of 15 with
     * separator gives 16 rows, so total 21 and loaded 16; a second page of 5 gives loaded 21 and
     * stops paging.
     */
    private int loaded;
    private MutableLiveData<Integer> loadState = new MutableLiveData<>();
    /**
     * Record ids as strings; a row whose id is in this list gets visible set to false.
     */
    private List<String> pnc;


    // parses a bracketed, comma-separated list such as "[1, 2, 3]"
    private void loadBlockedIds () {
        // An empty or null value skips parsing and leaves the list empty below.
        String blockedIds = ReceiveAdConfig.getInstance(DuRecorderApplication.getAppContext()).getPncInfo();
        if (!TextUtils.isEmpty(blockedIds)) {
            try {
                // Strips the first and last characters, drops spaces and splits on commas: "[1, 2,
                // 3]" gives "1", "2", "3". A one-character value makes substring throw, which is
                // swallowed.
                pnc = Arrays.asList(blockedIds.substring(1, blockedIds.length() - 1).replace(" ", "").split(","));
            } catch (Exception ignored) {

            }
        }
        // Ensures toItems can call contains without a null check.
        if(pnc==null) {
            pnc = new ArrayList<>();
        }
    }

    @Override
    public void loadInitial(LoadInitialParams<Integer> params, LoadInitialCallback<Integer, RevenueDetail> callback) {
        // Must run before toItems, which reads pnc.
        loadBlockedIds();
        Response<RevenueSummaryResponse> rsp = null;
        try {
            // execute() blocks until the response arrives; an IOException leaves rsp null and
            // falls into the failure branch.
            rsp = ApiClient.create(AdApi.class).getRevenueDetails(0, 15).execute();
        } catch (IOException ignored) {}
        if (rsp != null && rsp.body() != null
                && rsp.body().hasSummary() && !rsp.body().hasError()) {
            ListResponse<RevenueDetail> response = rsp.body().summary;
            // Read before toItems, because toItems may add one for the separator.
            total = response.total;
            List<RevenueDetail> result = toItems(response);
            if (result != null) {
                loaded += result.size();
                // Reports position 0 and total as the full count, which already includes any
                // separator, with 1 as the key loadAfter receives first.
                callback.onResult(result, 0, total, -1, 1);
            } else {
                callback.onResult(Collections.<RevenueDetail>emptyList(), 0, 0);
            }
        } else {
            // On failure an empty first page is delivered and a toast is shown through the UI
            // thread.
            callback.onResult(Collections.<RevenueDetail>emptyList(), 0, 0);
            ThreadUtils.runOnUiThread(() -> ToastUtils.showLong(R.string.durec_failed_update_revenue_data));
        }
    }

    /**
     * Left empty; rows are only appended after the first page.
     */
    @Override
    public void loadBefore(LoadParams<Integer> params, LoadCallback<Integer, RevenueDetail> callback) {
    }

    @Override
    public void loadAfter(LoadParams<Integer> params, LoadCallback<Integer, RevenueDetail> callback) {
        int key = params.key;
        // Once every counted row has been delivered, an empty page ends paging without another
        // request.
        if (loaded >= total) {
            callback.onResult(Collections.<RevenueDetail>emptyList(), key);
            // nothing more to load
            loadState.postValue(48);
            return;
        }

        // loading the next page
        loadState.postValue(16);

        Response<RevenueSummaryResponse> rsp = null;
        try {
            // Requests the page for the current key, 15 rows.
            rsp = ApiClient.create(AdApi.class).getRevenueDetails(key, 15).execute();
        } catch (IOException ignored) {}
        if (rsp != null && rsp.body() != null
                && rsp.body().hasSummary() && !rsp.body().hasError()) {
            ListResponse<RevenueDetail> response = rsp.body().summary;
            List<RevenueDetail> result = toItems(response);
            if (result == null) {
                callback.onResult(Collections.<RevenueDetail>emptyList(), key);
            } else {
                loaded += result.size();
                // Passes key + 1 as the next key: after page 1 the next load asks for 2.
                callback.onResult(result, ++key);
            }

            // page received
            loadState.postValue(32);
        } else {
            // A failed request reports the error and moves loadState to 32 so the indicator clears.
            callback.onResult(Collections.<RevenueDetail>emptyList(), key);
            loadState.postValue(32);
            ThreadUtils.runOnUiThread(() -> ToastUtils.showLong(R.string.durec_failed_update_revenue_data));
        }
    }

    /**
     * One flag per source, so only one separator appears across all pages; a new source from
     * Factory starts over.
     */
    private boolean headerInserted = false;
    /**
     * Returns an empty list when the page reports itself empty; otherwise copies each server row
     * into a new object rather than reusing it.
     */
    private List<RevenueDetail> toItems(ListResponse<RevenueDetail> page) {
        List<RevenueDetail> list = new ArrayList<>();
        if (page.isEmpty()) {
            return list;
        }

        for (RevenueDetail iter : page.items) {
            RevenueDetail item = new RevenueDetail();
            item.setType(RevenueDetail.VIEW_TYPE_ITEM);
            item.setRecordId(iter.getRecordId());
            item.setCreatedAt(iter.getCreatedAt());
            item.setTitle(iter.getTitle());
            item.setAmount(iter.getAmount());
            item.setUpdatedAt(iter.getUpdatedAt());
            item.setStatus(iter.getStatus());
            item.setSettled(iter.isSettled());
            item.setViewCount(iter.getViewCount());
            // Compares the id as text: id 2 becomes "2" and matches "2" parsed from "[1, 2, 3]".
            item.setVisible(!pnc.contains(String.valueOf(item.getRecordId())));

            // The separator goes before the first row that is unsettled, offline or hidden (the
            // rows the adapter draws grey). Settled, online, visible rows ahead of it get none.
            if (!headerInserted && needsHeader(item)) {
                RevenueDetail dummy = new RevenueDetail();
                dummy.setType(RevenueDetail.VIEW_TYPE_DUMMY_HEADER);
                list.add(dummy);
                headerInserted = true;
                // Keeps total in step with the extra row so loaded can still reach it.
                total++;
            }

            list.add(item);
        }

        return list;
    }

    /**
     * Example: a settled, visible row with status "OFFLINE" returns true.
     */
    private boolean needsHeader(RevenueDetail item) {
        return !item.isSettled() || item.isOffline() || !item.isVisible();
    }

    /**
     * Each create() builds a new source; postValue hands it to observers asynchronously so they
     * can switch to its load state.
     */
    public static class Factory extends DataSource.Factory<Integer, RevenueDetail> {
        public MutableLiveData<FilteredRevenueDataSource> sourceLiveData = new MutableLiveData<>();

        @Override
        public DataSource<Integer, RevenueDetail> create() {
            FilteredRevenueDataSource dataSource = new FilteredRevenueDataSource();
            sourceLiveData.postValue(dataSource);
            return dataSource;
        }
    }

    public MutableLiveData<Integer> getLoadState() {
        return loadState;
    }
}
