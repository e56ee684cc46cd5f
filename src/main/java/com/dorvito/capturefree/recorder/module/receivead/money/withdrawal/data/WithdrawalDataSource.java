/*
 * Loads withdrawal history from the ad API for the paging library, 20 records per call, keyed by
 * page number. loadInitial fetches page 0 and stores the server's total. loadAfter fetches the
 * requested page and hands back page + 1, until loadedCount reaches totalCount. Both methods add
 * to loadedCount, which is shared state for the life of one instance. A failed or unusable
 * response yields an empty page plus a network error toast, and the nested factory builds a fresh
 * source on each create call.
 */
package com.dorvito.capturefree.recorder.module.receivead.money.withdrawal.data;

import android.arch.paging.PageKeyedDataSource;
import android.arch.paging.DataSource;
import android.arch.lifecycle.MutableLiveData;

import com.dorvito.capturefree.recorder.R;
import com.dorvito.capturefree.recorder.base.api.ApiClient;
import com.dorvito.capturefree.recorder.donate.api.AdApi;
import com.dorvito.capturefree.recorder.api.model.reward.RewardRecordResponse;
import com.dorvito.screen.recorder.ui.ToastUtils;
import com.dorvito.screen.recorder.utils.ThreadUtils;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

public class WithdrawalDataSource extends PageKeyedDataSource<Integer, RewardRecordResponse.RewardRecord> {

    /**
     * Running count of records received by this instance. loadAfter compares it with totalCount to
     * decide whether to request more.
     */
    private int loadedCount;
    /**
     * Set only from the first response. If the initial load fails it stays 0, so loadAfter sees 0
     * >= 0 and returns nothing.
     */
    private int totalCount;

    @Override
    public void loadInitial(LoadInitialParams<Integer> params, final LoadInitialCallback<Integer, RewardRecordResponse.RewardRecord> callback) {

        try {
            // execute() blocks the calling thread until the response arrives or an IOException is
            // thrown.
            RewardRecordResponse statsResponse = ApiClient.create(AdApi.class)
                    .getWithdrawHistory(0, 20).execute().body();

            // A null body, an unsuccessful flag, isBadBduss or missing records are all treated
            // like a network failure.
            if (statsResponse == null || !statsResponse.isSuccess() || statsResponse.isBadBduss()
                    || statsResponse.records == null) {

                // Position 0 with total 0 gives an empty list. The toast goes through
                // runOnUiThread so it is shown on the main thread whatever thread this load runs
                // on.
                callback.onResult(Collections.<RewardRecordResponse.RewardRecord>emptyList(), 0, 0);
                ThreadUtils.runOnUiThread(() -> ToastUtils.show(R.string.durec_network_error));
            } else {
                totalCount = statsResponse.records.total;
                List<RewardRecordResponse.RewardRecord> records = statsResponse.records.items;
                if (records != null) {
                    // Counts the first page, then reports previous key -1 and next key 1. For
                    // example, with a total of 45, page 0 gives 20, page 1 gives 40 and page 2
                    // gives 45, after which loadAfter stops asking.
                    loadedCount += records.size();

                    // 页面数从0开始
                    callback.onResult(records, 0, totalCount, -1, 1);
                } else {

                    // A successful response with no item list gives an empty result and no toast.
                    callback.onResult(Collections.<RewardRecordResponse.RewardRecord>emptyList(), 0, 0);
                }
            }
        } catch (IOException e) {

            callback.onResult(Collections.<RewardRecordResponse.RewardRecord>emptyList(), 0, 0);
            ThreadUtils.runOnUiThread(() -> ToastUtils.show(R.string.durec_network_error));
        }
    }

    @Override
    public void loadAfter(LoadParams<Integer> params, final LoadCallback<Integer, RewardRecordResponse.RewardRecord> callback) {

        // The page number handed out by the previous onResult; 1 after the initial load.
        final int page = params.key;

        if (loadedCount >= totalCount) {

            // 全部加载完毕
            callback.onResult(Collections.<RewardRecordResponse.RewardRecord>emptyList(), page);
        } else {

            try {
                RewardRecordResponse response = ApiClient.create(AdApi.class)
                        .getWithdrawHistory(page, 20).execute().body();

                if (response == null || !response.isSuccess() || response.isBadBduss()
                        || response.records == null) {

                    // On failure the same page is passed as the next key instead of page + 1, so
                    // the key does not advance past records that never arrived.
                    callback.onResult(Collections.<RewardRecordResponse.RewardRecord>emptyList(), page);
                    ThreadUtils.runOnUiThread(() -> ToastUtils.show(R.string.durec_network_error));
                } else {
                    List<RewardRecordResponse.RewardRecord> records = response.records.items;
                    if (records != null) {
                        // Only a real list advances the count and the key.
                        loadedCount += records.size();
                        callback.onResult(records, page + 1);
                    } else {

                        callback.onResult(Collections.<RewardRecordResponse.RewardRecord>emptyList(), page);
                    }
                }
            } catch (IOException e) {
                callback.onResult(Collections.<RewardRecordResponse.RewardRecord>emptyList(), page);
                ThreadUtils.runOnUiThread(() -> ToastUtils.show(R.string.durec_network_error));
            }
        }
    }

    /**
     * Loading starts at page 0 and only moves forward, so backward loads do nothing and this
     * callback is never invoked.
     */
    @Override
    public void loadBefore(LoadParams<Integer> params, LoadCallback<Integer, RewardRecordResponse.RewardRecord> callback) {
        //no-op
    }

    public static class WithdrawalDataSourceFactory extends DataSource.Factory<Integer, RewardRecordResponse.RewardRecord> {

        /**
         * Every source created is posted here so observers can reach the current instance.
         * postValue delivers later on the main thread, so the value can lag behind the return from
         * create.
         */
        public MutableLiveData<WithdrawalDataSource> liveSource = new MutableLiveData<>();

        @Override
        public DataSource<Integer, RewardRecordResponse.RewardRecord> create() {
            // A new instance starts with loadedCount and totalCount at 0, so counting starts
            // afresh for each source.
            WithdrawalDataSource dataSource = new WithdrawalDataSource();
            liveSource.postValue(dataSource);
            return dataSource;
        }
    }

}
