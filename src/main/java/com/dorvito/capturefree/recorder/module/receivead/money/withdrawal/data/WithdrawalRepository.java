package com.dorvito.capturefree.recorder.module.receivead.money.withdrawal.data;

import android.arch.lifecycle.LiveData;
import android.arch.lifecycle.i;
import android.arch.lifecycle.q;
import android.arch.lifecycle.v;

import com.dorvito.capturefree.recorder.module.receivead.money.RevenueManager;
import com.dorvito.capturefree.recorder.module.receivead.money.withdrawal.model.WithdrawalItem;

/**
 * A single instance is created eagerly. The mapping from RevenueManager's revenue data is built
 * once, in the constructor.
 */
public class WithdrawalRepository {

    private static WithdrawalRepository instance = new WithdrawalRepository();
    private LiveData<WithdrawalItem> withdrawals;

    public static WithdrawalRepository getInstance() {
        return instance;
    }

    private WithdrawalRepository() {

        withdrawals = v.a(RevenueManager.getInstance().getRevenueLiveData(),
                revenueItem -> {

                    // A null revenue item maps to a null WithdrawalItem, so observers must handle
                    // null.
                    if (revenueItem != null) {

                        WithdrawalItem withdrawalItem = new WithdrawalItem();
                        withdrawalItem.setBalance(revenueItem.balance);
                        withdrawalItem.setPendingAmount(revenueItem.pendingAmount);
                        withdrawalItem.setWithdrawnAmount(revenueItem.withdrawnAmount);
                        withdrawalItem.setLimitTimes(revenueItem.limitTimes);
                        withdrawalItem.setAccount(revenueItem.account);

                        return withdrawalItem;
                    }

                    return null;
                });
    }

    public LiveData<WithdrawalItem> getWithdrawals() {
        // Every call asks RevenueManager to refresh before handing back the same LiveData
        // instance.
        RevenueManager.getInstance().refresh();
        return withdrawals;
    }

    public void observe(i owner, q<WithdrawalItem> observer) {
        withdrawals.a(owner, observer);
    }

}
