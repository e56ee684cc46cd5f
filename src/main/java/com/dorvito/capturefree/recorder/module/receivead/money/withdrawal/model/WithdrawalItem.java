/*
 * A settable holder whose getters rename its fields. The available amount is the balance and the
 * unavailable amount is the pending amount. The total is only what was already withdrawn, not a
 * sum of the three.
 */
package com.dorvito.capturefree.recorder.module.receivead.money.withdrawal.model;

/**
 * The withdrawal view of the revenue stats. All amounts are in cents.
 */
public class WithdrawalItem {
    private long balance;
    private long pendingAmount;
    private long withdrawnAmount;
    /**
     * Set only through setLimitTimes and read by two getters.
     */
    private int limitTimes;
    private String account;
    private long minWithdraw;

    /**
     * The amount is in cents, so 1250 is 12.50 in whole units.
     */
    public void setBalance(long balance) {
        this.balance = balance;
    }

    public void setPendingAmount(long pendingAmount) {
        this.pendingAmount = pendingAmount;
    }

    public void setWithdrawnAmount(long withdrawnAmount) {
        this.withdrawnAmount = withdrawnAmount;
    }

    public void setLimitTimes(int limitTimes) {
        this.limitTimes = limitTimes;
    }

    public void setAccount(String account) {
        this.account = account;
    }

    public void setMinWithdraw(long minWithdraw) {
        this.minWithdraw = minWithdraw;
    }

    /**
     * The balance that can be withdrawn now.
     */
    public long getAvailableAmount() {
        return balance;
    }

    /**
     * Revenue that is still pending and cannot be withdrawn yet.
     */
    public long getUnavailableAmount() {
        return pendingAmount;
    }

    /**
     * Everything withdrawn so far.
     */
    public long getTotalAmount() {
        return withdrawnAmount;
    }

    public long getMinWithdraw() {
        return minWithdraw;
    }

    /**
     * How many withdrawals are allowed in a period.
     */
    public int getLimitTimes() {
        return limitTimes;
    }

    /**
     * Returns the same count as getLimitTimes.
     */
    public int getTipCount() {
        return limitTimes;
    }
}
