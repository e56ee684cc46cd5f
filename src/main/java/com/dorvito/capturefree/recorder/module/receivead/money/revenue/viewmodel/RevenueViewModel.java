/*
 * Holds two paged lists for the UI, one of revenue details and one of revenue records, and
 * forwards the revenue total from the shared repository. Each paged list is built lazily on first
 * access and then reused, so repeated getter calls return the same LiveData. The detail list also
 * yields a count LiveData that follows the load state of whichever data source its factory most
 * recently published.
 */
package com.dorvito.capturefree.recorder.module.receivead.money.revenue.viewmodel;

import android.arch.lifecycle.LifecycleOwner;
import android.arch.lifecycle.LiveData;
import android.arch.lifecycle.Observer;
import android.arch.lifecycle.Transformations;
import android.arch.lifecycle.ViewModel;
import android.arch.lifecycle.ViewModelProvider;
import android.arch.paging.LivePagedListBuilder;
import android.arch.paging.PagedList;

import com.dorvito.capturefree.recorder.module.receivead.money.revenue.datasource.FilteredRevenueDataSource;
import com.dorvito.capturefree.recorder.module.receivead.money.revenue.datasource.RevenueDataSource;
import com.dorvito.capturefree.recorder.module.receivead.money.revenue.model.PageCursor;
import com.dorvito.capturefree.recorder.module.receivead.money.revenue.model.RevenueDetail;
import com.dorvito.capturefree.recorder.module.receivead.money.revenue.model.RevenueRecord;
import com.dorvito.capturefree.recorder.module.receivead.money.revenue.repository.RevenueRepository;

public class RevenueViewModel extends ViewModel {

    private RevenueRepository repository;
    private LiveData<PagedList<RevenueDetail>> items;
    private LiveData<Integer> count;
    private LiveData<PagedList<RevenueRecord>> records;

    /**
     * Private, so instances come only from the nested Factory, which supplies the repository.
     */
    private RevenueViewModel(RevenueRepository repository) {
        this.repository = repository;
    }

    public LiveData<PageCursor> getRevenue() {
        return repository.getRevenue();
    }

    public void observeRevenue(LifecycleOwner owner, Observer<PageCursor> observer) {
        repository.observeRevenue(owner, observer);
    }

    public boolean isLoaded() {
        return repository.isLoaded();
    }

    private void initItems() {
        // Builds items and count together, once; getItems and getCount both call this, so either
        // getter may be used first.
        if (items == null) {
            // Page size, initial load and prefetch distance are all 15 rows, and placeholders are
            // off, so the list holds only rows that have already loaded.
            PagedList.Config config = new PagedList.Config.Builder()
                    .setPageSize(15)
                    .setInitialLoadSizeHint(15)
                    .setPrefetchDistance(15)
                    .setEnablePlaceholders(false)
                    .build();
            FilteredRevenueDataSource.Factory factory = new FilteredRevenueDataSource.Factory();
            items = new LivePagedListBuilder<>(factory, config).build();
            // switchMap rebinds to the load state of each new data source posted to
            // sourceLiveData, for example after an invalidation creates a fresh source, so count
            // does not stay tied to a replaced source.
            count = Transformations.switchMap(factory.sourceLiveData, dataSource-> {
                return dataSource.getLoadState();
            });
        }
    }

    public LiveData<PagedList<RevenueDetail>> getItems() {
        initItems();
        return items;
    }

    public LiveData<Integer> getCount() {
        initItems();
        return count;
    }

    public LiveData<PagedList<RevenueRecord>> getRecords() {
        initRecords();
        return records;
    }

    private void initRecords() {
        if (records == null) {
            // Same as the detail config, except that prefetching starts only 5 rows before the
            // end.
            PagedList.Config config = new PagedList.Config.Builder()
                    .setPageSize(15)
                    .setInitialLoadSizeHint(15)
                    .setPrefetchDistance(5)
                    .setEnablePlaceholders(false)
                    .build();
            RevenueDataSource.Factory factory = new RevenueDataSource.Factory();
            records = new LivePagedListBuilder<>(factory, config).build();
        }
    }

    public static class Factory extends ViewModelProvider.NewInstanceFactory {
        private final RevenueRepository repository;

        public Factory(RevenueRepository repository) {
            this.repository = repository;
        }

        @Override
        public <T extends ViewModel> T create(Class<T> modelClass) {
            // Ignores modelClass and always builds a RevenueViewModel, so the cast holds only when
            // that class is requested.
            return (T) new RevenueViewModel(repository);
        }
    }
}
