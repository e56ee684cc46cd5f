/*
 * Lists past withdrawals in a paged list, shows the total withdrawn amount above it, and switches
 * to an empty-state view when the list has no rows. A loading spinner stays visible from creation
 * until the first paged list arrives. The activity also watches a separate validity status. For
 * the first violated video that the config still allows, it shows a warning dialog, and dismissing
 * that dialog tells the config to disable the notice for that video.
 */
package com.dorvito.capturefree.recorder.module.receivead.money.withdrawal;

import android.arch.lifecycle.ViewModelProviders;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewStub;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dorvito.capturefree.recorder.R;
import com.dorvito.capturefree.recorder.api.model.reward.ListingResponse;
import com.dorvito.capturefree.recorder.base.activity.BaseActivity;
import com.dorvito.capturefree.recorder.module.receivead.ReceiveAdConfig;
import com.dorvito.capturefree.recorder.module.receivead.money.withdrawal.adapter.WithdrawalAdapter;
import com.dorvito.capturefree.recorder.module.receivead.money.withdrawal.data.WithdrawalRepository;
import com.dorvito.capturefree.recorder.module.receivead.money.withdrawal.viewmodel.WithdrawalViewModel;
import com.dorvito.capturefree.recorder.module.receivead.validity.repository.ValidityRepository;
import com.dorvito.capturefree.recorder.module.receivead.validity.viewmodel.ValidityViewModel;
import com.dorvito.screen.recorder.ui.CustomDialog;
import com.dorvito.screen.recorder.ui.DuEmptyView;
import com.dorvito.screen.recorder.ui.ToastUtils;
import com.dorvito.screen.recorder.utils.FormatUtils;
import com.dorvito.screen.recorder.utils.NetworkUtils;

import java.util.List;

public class WithdrawalHistoryActivity extends BaseActivity implements View.OnClickListener {

    private WithdrawalViewModel viewModel;
    private WithdrawalAdapter adapter;
    private RecyclerView recyclerView;
    private TextView amountView;
    private DuEmptyView emptyView;
    private ProgressBar loadingView;

    public static void start(Context context) {
        context.startActivity(new Intent(context, WithdrawalHistoryActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.durec_withdraw_history_layout);
        TextView titleView = findViewById(R.id.durec_title);
        titleView.setText(R.string.durec_common_withdraw);
        findViewById(R.id.durec_back).setOnClickListener(this);
        loadingView = findViewById(R.id.withdraw_history_loading);
        loadingView.setVisibility(View.VISIBLE);
        amountView = findViewById(R.id.durec_withdraw_amount);
        amountView.getPaint().setFakeBoldText(true);
        recyclerView = findViewById(R.id.durec_recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        adapter = new WithdrawalAdapter(this);
        recyclerView.setAdapter(adapter);
        String amount = getString(R.string.durec_common_usd_string, "0.00");
        amountView.setText(amount);
        // Must follow the view setup above, because its observers use adapter, loadingView and
        // amountView.
        applyStoredLocale();
        if (!NetworkUtils.isNetworkConnected(this)) {
            ToastUtils.show(R.string.durec_network_error);
        }
    }

    private void applyStoredLocale() {
        viewModel = ViewModelProviders.of(this, new WithdrawalViewModel.WithdrawalViewModelFactory(WithdrawalRepository.getInstance())).get(WithdrawalViewModel.class);
        // A null info shows the zero amount; otherwise the total is treated as cents.
        viewModel.observe(this, info -> {
            String amount;
            if (info != null) {
                amount = getString(R.string.durec_common_usd_string, FormatUtils.formatCents(info.getTotalAmount()));
            } else {
                amount = getString(R.string.durec_common_usd_string, "0.00");
            }
            amountView.setText(amount);
        });
        // Every emission hides the spinner and decides afresh from the adapter's item count
        // whether to show the empty view.
        viewModel.getPagedList().observe(this, pagedList -> {
            adapter.submitList(pagedList);
            loadingView.setVisibility(View.GONE);
            showEmptyView(adapter.getItemCount() == 0);
        });
        resetView();
    }

    private void resetView() {
        ViewModelProviders.of(this, new ValidityViewModel.ValidityViewModelFactory(ValidityRepository.getInstance()))
                .get(ValidityViewModel.class)
                .observeStatus(this, status-> {
                    // The break means at most one dialog is shown per status update, for the first
                    // listed video the config reports as shown.
                    if (status != null && status.violatedVideos != null && !status.violatedVideos.isEmpty()) {
                        List<ListingResponse.ListingItem> items = status.violatedVideos;
                        for (ListingResponse.ListingItem item : items) {
                            if (ReceiveAdConfig.getInstance(this).isYtbAdSvsShown(item.url)) {
                                showViolationDialog(item.title, item.url);
                                break;
                            }
                        }
                    }
                });
    }

    /**
     * The empty view sits in a ViewStub that is inflated the first time it is needed; later calls
     * only toggle its visibility, and hiding it before that first inflation does nothing.
     */
    private void showEmptyView(boolean show) {
        if (show) {
            if (emptyView == null) {
                // A ViewStub can be inflated only once because it replaces itself in the
                // hierarchy, so emptyView keeps the inflated view for later calls.
                emptyView = (DuEmptyView) ((ViewStub) findViewById(R.id.durec_empty_view)).inflate();
                emptyView.setIcon(R.drawable.durec_ytb_ads_revenue_record_empty_icon);
                emptyView.setMessage(R.string.durec_no_withdraw_history);
            } else {
                emptyView.setVisibility(View.VISIBLE);
            }
        } else {
            if (emptyView != null) {
                emptyView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * id receives the video url from the caller and is used as the key for disabling the notice.
     */
    private void showViolationDialog(String title, String id) {
        String message = getString(R.string.durec_video_violates_wanning, title);
        new CustomDialog.DialogBuilder(this).setTitle(null)
                .setMessage(message)
                .setCancelable(true)
                .setPositiveButton(R.string.durec_common_confirm, null)
                .setOnDismissListener((DialogInterface.OnDismissListener) dialog-> {
                    ReceiveAdConfig.getInstance(this).disableYtbAdSvs(id);
                }).show();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // Only the back button is handled; any other id falls through with no action.
        switch (id) {
            case R.id.durec_back:
                finish();
                break;
        }
    }

    @Override
    public String getActivityAlias() {
        return "WithdrawalHistoryActivity";
    }
}
