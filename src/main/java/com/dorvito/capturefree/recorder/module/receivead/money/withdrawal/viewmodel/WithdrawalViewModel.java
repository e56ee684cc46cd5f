/*
 * Backs the withdrawal screen with three things: balance details from the repository, a paged list
 * of withdrawal history built on first request, and a submitting flag. submitWithdraw sets the
 * flag and sends a RecordingByNameRequest. Either outcome clears the flag and shows a toast, and
 * success also asks the repository to refresh. The constructor is private, so instances come from
 * the nested factory, which supplies the repository.
 */
package com.dorvito.capturefree.recorder.module.receivead.money.withdrawal.viewmodel;

import android.arch.paging.LivePagedListBuilder;
import android.arch.paging.PagedList;
import android.arch.lifecycle.LiveData;
import android.arch.lifecycle.LifecycleOwner;
import android.arch.lifecycle.MutableLiveData;
import android.arch.lifecycle.Observer;
import android.arch.lifecycle.ViewModel;
import android.arch.lifecycle.ViewModelProvider;
import android.content.Context;
import android.text.TextUtils;

import com.dorvito.capturefree.recorder.R;
import com.dorvito.capturefree.recorder.module.receivead.money.withdrawal.WithdrawalTracker;
import com.dorvito.capturefree.recorder.module.receivead.money.withdrawal.data.WithdrawalDataSource;
import com.dorvito.capturefree.recorder.module.receivead.money.withdrawal.data.WithdrawalRepository;
import com.dorvito.capturefree.recorder.module.receivead.money.withdrawal.model.WithdrawalItem;
import com.dorvito.capturefree.recorder.api.model.base.ApiResponse;
import com.dorvito.capturefree.recorder.api.model.reward.RewardRecordResponse;
import com.dorvito.capturefree.recorder.request.core.BaseRequest;
import com.dorvito.capturefree.recorder.recording.RecordingByNameRequest;
import com.dorvito.screen.recorder.ui.ToastUtils;
import com.dorvito.screen.recorder.utils.Logger;

public class WithdrawalViewModel extends ViewModel {

    private WithdrawalRepository repository;

    private LiveData<PagedList<RewardRecordResponse.RewardRecord>> withdrawals;

    /**
     * Created by getSubmitting with false. It is updated with setValue, which LiveData only
     * accepts on the main thread.
     */
    private MutableLiveData<Boolean> submitting;

    private WithdrawalViewModel(WithdrawalRepository repository) {
        this.repository = repository;
    }

    public LiveData<WithdrawalItem> getWithdrawals() {
        // Goes through the repository, so each call also triggers a revenue refresh.
        return repository.getWithdrawals();
    }

    public void observe(LifecycleOwner owner, Observer<WithdrawalItem> observer) {
        repository.observe(owner, observer);
    }

    private void ensureList() {

        // Built once per view model, so observers that subscribe again reuse the same LiveData and
        // the pages already loaded.
        if (withdrawals == null) {

            // A page size of 20 matches the count WithdrawalDataSource requests per call. With a
            // prefetch distance of 10, the next page is requested once the list is within 10 items
            // of its end.
            PagedList.Config config = new PagedList.Config.Builder()
                    .setPageSize(20)
                    .setInitialLoadSizeHint(20)
                    .setPrefetchDistance(10)
                    .setEnablePlaceholders(false) //是否在RecyclerView中设置占位项

                    .build();

            WithdrawalDataSource.WithdrawalDataSourceFactory factory
                    = new WithdrawalDataSource.WithdrawalDataSourceFactory();

            LivePagedListBuilder<Integer, RewardRecordResponse.RewardRecord> pagedListBuilder = new LivePagedListBuilder<>(factory, config);

            // The built LiveData runs loads on the builder's default background executor, which is
            // why the data source can make blocking network calls.
            withdrawals = pagedListBuilder.build();
        }
    }

    public LiveData<PagedList<RewardRecordResponse.RewardRecord>> getPagedList() {
        ensureList();
        return withdrawals;
    }

    public MutableLiveData<Boolean> getSubmitting() {
        if (submitting == null) {
            submitting = new MutableLiveData<>();
            submitting.setValue(false);
        }
        return submitting;
    }

    public void submitWithdraw(String bduss, final Context context) {

        // Set before the request is sent, so observers see true for the whole time it is in
        // flight.
        getSubmitting().setValue(true);

        new RecordingByNameRequest(bduss, new BaseRequest.Callback<ApiResponse>() {

            @Override
            public void onSuccess(ApiResponse data) {
                getSubmitting().setValue(false);
                ToastUtils.show(R.string.durec_common_submit_success);
                WithdrawalTracker.logWithdrawSuccess();

                // The call is made only for its refresh side effect; the returned LiveData is
                // ignored.
                if(repository!=null){
                    // 更新收益状态
                    repository.getWithdrawals();
                }

            }

            @Override
            public void onFailure(String cause) {
                Logger.d("withdraw", "WithdrawRequest onFailed, message = " + cause);

                // Only a failure message containing this phrase gets the limit toast. Its count
                // comes from the current WithdrawalItem, or 2 when none has been loaded yet.
                if (!TextUtils.isEmpty(cause) && cause.contains("exceed withdraw time limit")) {

                    WithdrawalItem item = getWithdrawals().getValue();
                    int limitTimes = item != null ? item.getLimitTimes() : 2;

                    ToastUtils.show(context.getString(R.string.durec_withdraw_submit_fail_by_limit_times, limitTimes));
                } else {

                    ToastUtils.show(R.string.durec_withdraw_submit_fail);
                }

                // Cleared after the toast on both failure branches, so the flag returns to false
                // whichever message was shown.
                getSubmitting().setValue(false);
            }
        }).retry();

    }


    public static class WithdrawalViewModelFactory extends ViewModelProvider.NewInstanceFactory {

        private final WithdrawalRepository repository;

        public WithdrawalViewModelFactory(WithdrawalRepository repository) {
            this.repository = repository;
        }

        /**
         * The cast is unchecked: whatever modelClass is asked for, a WithdrawalViewModel is built
         * with the stored repository.
         */
        @SuppressWarnings("unchecked")
        @Override
        public <T extends ViewModel> T create(Class<T> modelClass) {
            return (T) new WithdrawalViewModel(repository);
        }

    }
}
