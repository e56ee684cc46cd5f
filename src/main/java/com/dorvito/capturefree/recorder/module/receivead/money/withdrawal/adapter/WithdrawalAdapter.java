/*
 * Shows withdrawal records from a paged list as RecyclerView rows. Each new holder gets an
 * inflated item_withdrawal view. On bind, the holder fills the account, time, amount, status and
 * note views from one record. When a new paged list arrives, the item callback passed to the
 * superclass decides which rows are kept, moved or rebound.
 */
package com.dorvito.capturefree.recorder.module.receivead.money.withdrawal.adapter;

import android.arch.paging.PagedListAdapter;
import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v7.util.DiffUtil;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dorvito.capturefree.recorder.R;
import com.dorvito.capturefree.recorder.api.model.reward.RewardRecordResponse;
import com.dorvito.screen.recorder.utils.FormatUtils;
import com.dorvito.screen.recorder.utils.TimeUtil;

/**
 * Each row is bound by passing the record returned by getItem(position) to its holder. The inflater is
 * taken once from the constructor's context.
 */
public class WithdrawalAdapter extends PagedListAdapter<RewardRecordResponse.RewardRecord, WithdrawalAdapter.WithdrawalViewHolder> {
    /**
     * Assigned in the constructor, so it is ready before RecyclerView asks for the first holder.
     */
    private LayoutInflater inflater;

    @Override
    public void onBindViewHolder(WithdrawalViewHolder holder, int position) {
        // Goes through the public bindHolder, so binding can also be driven directly. The view
        // model builds its list with placeholders off, so getItem hands bind a loaded record
        // rather than null.
        bindHolder(holder, position);
    }

    @Override
    public WithdrawalViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    public WithdrawalAdapter(Context context) {
        // The two callbacks compare records differently. areContentsTheSame uses equals, while
        // areItemsTheSame uses reference identity.
        super(new DiffUtil.ItemCallback<RewardRecordResponse.RewardRecord>() {
            @Override
            public boolean areContentsTheSame(RewardRecordResponse.RewardRecord first, RewardRecordResponse.RewardRecord second) {
                // Decides whether a row already on screen for the same item must be rebound, so it
                // depends entirely on what RewardRecord.equals compares.
                return first.equals(second);
            }

            @Override
            public boolean areItemsTheSame(RewardRecordResponse.RewardRecord first, RewardRecordResponse.RewardRecord second) {
                // With identity, a record that arrives again as a new object counts as a different
                // item, so DiffUtil reports it as a removal plus an insertion rather than a
                // change.
                return first == second;
            }
        });
        inflater = LayoutInflater.from(context);
    }

    public WithdrawalViewHolder createHolder(ViewGroup parent, int viewType) {
        // Passing false lets the parent supply layout params while leaving the attaching to
        // RecyclerView, which adds the view itself.
        return new WithdrawalViewHolder(inflater.inflate(R.layout.item_withdrawal, parent, false));
    }

    public void bindHolder(WithdrawalViewHolder holder, int position) {
        holder.bind(getItem(position));
    }

    /**
     * Looks up its five text views once when the holder is created, so bind only sets text, colour
     * and visibility on recycled rows.
     */
    public static class WithdrawalViewHolder extends RecyclerView.ViewHolder {

        Context context;

        TextView accountView;
        TextView timeView;
        TextView amountView;
        TextView statusView;
        TextView reasonView;

        public WithdrawalViewHolder(View itemView) {
            super(itemView);
            // Kept from the row view so bind can resolve string and colour resources without
            // another lookup.
            context = itemView.getContext();
            accountView = itemView.findViewById(R.id.tv_withdraw_account);
            timeView = itemView.findViewById(R.id.tv_withdraw_time);
            amountView = itemView.findViewById(R.id.tv_withdraw_amount);
            statusView = itemView.findViewById(R.id.tv_withdraw_status);
            reasonView = itemView.findViewById(R.id.tv_withdraw_reason);
        }

        public void bind(RewardRecordResponse.RewardRecord record) {
            // The record's id, not an account field, is what fills the account text view.
            accountView.setText(record.id);
            timeView.setText(TimeUtil.formatDateTime(record.createTime));
            // The amount is formatted by FormatUtils first and then inserted into the dollar
            // format string.
            amountView.setText(context.getString(R.string.durec_common_dollar_string, FormatUtils.formatAmount(record.amount)));

            // The state checks run in this order and the first true one wins, so a record
            // reporting several states is shown by the earliest match; draft and approved share
            // the primary colour.
            if (record.isDraft()) {
                statusView.setText(R.string.durec_withdraw_state_waiting_review);
                statusView.setTextColor(ContextCompat.getColor(context, R.color.durec_colorPrimary));
            } else if (record.isPending()) {
                statusView.setText(R.string.durec_common_pending);
                statusView.setTextColor(ContextCompat.getColor(context, R.color.durec_withdraw_history_status_pending));
            } else if (record.isApproved()) {
                statusView.setText(R.string.durec_withdraw_state_waiting_payment);
                statusView.setTextColor(ContextCompat.getColor(context, R.color.durec_colorPrimary));
            } else if (record.isCompleted()) {
                statusView.setText(R.string.durec_common_completed);
                statusView.setTextColor(ContextCompat.getColor(context, R.color.durec_withdraw_history_status_completed));
            } else if (record.isRejected()) {
                statusView.setText(R.string.durec_common_rejected);
                statusView.setTextColor(ContextCompat.getColor(context, R.color.durec_withdraw_history_status_rejected));
            } else {
                // Holders are recycled, so the status text is cleared here; otherwise a previous
                // row's status would stay visible.
                statusView.setText("");
            }

            // The note is shown only when it is neither null nor empty. Otherwise it is cleared
            // and set to GONE, so the row collapses and cannot show a reason left over from a
            // recycled record.
            if(!TextUtils.isEmpty(record.note)){
                reasonView.setText(record.note);
                reasonView.setVisibility(View.VISIBLE);
            } else {
                reasonView.setText("");
                reasonView.setVisibility(View.GONE);
            }
        }

    }

}
