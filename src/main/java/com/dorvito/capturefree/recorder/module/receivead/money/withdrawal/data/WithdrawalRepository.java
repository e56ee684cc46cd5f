/*
 * Turns the revenue LiveData from RevenueManager into WithdrawalItem values, through one shared
 * instance. Each revenue item is copied field by field into a new WithdrawalItem. getWithdrawals
 * also asks RevenueManager to refresh, and the results arrive through the same mapped LiveData.
 */
package com.dorvito.capturefree.recorder.module.receivead.money.withdrawal.data;

import android.arch.lifecycle.LiveData;
import android.arch.lifecycle.LifecycleOwner;
import android.arch.lifecycle.Observer;
import android.arch.lifecycle.Transformations;

import com.dorvito.capturefree.recorder.module.receivead.money.RevenueManager;
import com.dorvito.capturefree.recorder.module.receivead.money.withdrawal.model.WithdrawalItem;

public class WithdrawalRepository {

    /**
     * Created eagerly when the class loads, so the mapping is set up before any caller asks for
     * it.
     */
    private static WithdrawalRepository instance = new WithdrawalRepository();
    private LiveData<WithdrawalItem> withdrawals;

    public static WithdrawalRepository getInstance() {
        return instance;
    }

    private WithdrawalRepository() {

        // Transformations.map runs this only while the result has active observers. A null revenue
        // item maps to null, so observers must handle a null WithdrawalItem.
        withdrawals = Transformations.map(RevenueManager.getInstance().getRevenueLiveData(),
                revenueItem -> {

                    if (revenueItem != null) {

                        WithdrawalItem withdrawalItem = new WithdrawalItem();
                        withdrawalItem.setBalance(revenueItem.availableAmount);
                        withdrawalItem.setPendingAmount(revenueItem.pendingAmount);
                        withdrawalItem.setWithdrawnAmount(revenueItem.withdrawnAmount);
                        withdrawalItem.setLimitTimes(revenueItem.limitTimes);
                        withdrawalItem.setAccount(revenueItem.account);
                        withdrawalItem.setMinWithdraw(revenueItem.minWithdraw);

                        return withdrawalItem;
                    }

                    return null;
                });
    }

    public LiveData<WithdrawalItem> getWithdrawals() {
        // Every call starts a refresh, including calls made only to refresh, as the view model
        // does after a successful submit.
        RevenueManager.getInstance().refresh();
        return withdrawals;
    }

    public void observe(LifecycleOwner owner, Observer<WithdrawalItem> observer) {
        withdrawals.observe(owner, observer);
    }

}
