/*
 * Exposes revenue totals as a LiveData derived from the revenue manager's stream, through one
 * shared instance created when the class loads. getRevenue asks the manager to refresh and then
 * returns the mapped stream. observeRevenue only attaches an observer to that same stream and does
 * not refresh, so data arrives only once some caller has triggered a load.
 */
package com.dorvito.capturefree.recorder.module.receivead.money.revenue.repository;

import android.arch.lifecycle.LifecycleOwner;
import android.arch.lifecycle.LiveData;
import android.arch.lifecycle.Observer;
import android.arch.lifecycle.Transformations;

import com.dorvito.capturefree.recorder.module.receivead.money.RevenueManager;
import com.dorvito.capturefree.recorder.module.receivead.money.revenue.model.PageCursor;

public class RevenueRepository {

    private LiveData<PageCursor> revenue;
    /**
     * Built eagerly, so the mapping onto the manager's LiveData is set up a single time for the
     * process.
     */
    private static RevenueRepository instance = new RevenueRepository();

    private RevenueRepository() {
        // Keeps only the total amount of each response in a fresh PageCursor. A null response maps to
        // null, so observers must accept null.
        revenue = Transformations.map(RevenueManager.getInstance().getRevenueLiveData(), revenueRecordListResponse -> {
            if (revenueRecordListResponse != null) {
                PageCursor pageCursor = new PageCursor();
                pageCursor.setOffset(revenueRecordListResponse.totalAmount);
                return pageCursor;
            } else {
                return null;
            }
        });
    }

    public static RevenueRepository getInstance() {
        return instance;
    }

    public LiveData<PageCursor> getRevenue() {
        RevenueManager.getInstance().refresh();
        return revenue;
    }

    public void observeRevenue(LifecycleOwner owner, Observer<PageCursor> observer) {
        revenue.observe(owner, observer);
    }

    /**
     * Passes the manager's isRequesting flag through unchanged, so the result reflects whether a
     * request is in progress.
     */
    public boolean isLoaded() {
        return RevenueManager.getInstance().isRequesting();
    }
}
