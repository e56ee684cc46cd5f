/*
 * Shows the list of promotions the user can pick from. It wires a RecyclerView to
 * PromotionContentAdapter, gets its data from PromotionContentViewModel and copies the view
 * model's selected id into the adapter. Items are requested only when the network is available.
 * Otherwise, and whenever the result is null or empty, a lazily inflated empty view replaces the
 * list. On back, the activity reports through its result whether a selection is stored.
 */
package com.dorvito.capturefree.recorder.module.receivead.content;

import android.arch.lifecycle.ViewModelProviders;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewStub;
import android.widget.TextView;

import com.dorvito.capturefree.recorder.R;
import com.dorvito.capturefree.recorder.base.activity.BaseActivity;
import com.dorvito.capturefree.recorder.module.receivead.ReceiveAdConfig;
import com.dorvito.capturefree.recorder.module.receivead.content.promotion.PromotionContentAdapter;
import com.dorvito.capturefree.recorder.module.receivead.content.viewmodel.PromotionContentViewModel;
import com.dorvito.screen.recorder.ui.DuEmptyView;
import com.dorvito.screen.recorder.ui.ToastUtils;
import com.dorvito.screen.recorder.utils.NetworkUtils;

public class PromotionContentActivity extends BaseActivity {
    private TextView titleView;
    private View backView;
    private RecyclerView recyclerView;
    private PromotionContentAdapter adapter;
    private View loadingView;
    private DuEmptyView emptyView;

    private PromotionContentViewModel viewModel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.durec_record_result_dialog_video_recommend);

        titleView = findViewById(R.id.durec_title);
        titleView.setText(R.string.durec_promotion_content_title);

        backView = findViewById(R.id.durec_back);
        backView.setOnClickListener(v -> onBackPressed());

        loadingView = findViewById(R.id.ad_receive_content_loading);
        recyclerView = findViewById(R.id.ad_receive_content_recyclerview);
        adapter = new PromotionContentAdapter();
        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(this, RecyclerView.VERTICAL, false));

        viewModel = ViewModelProviders.of(this).get(PromotionContentViewModel.class);
        // Null values are ignored, so the adapter keeps its previous selection instead of being
        // cleared.
        viewModel.getSelectedIdLiveData().observe(this, selectedId -> {
            if (selectedId == null) return;
            adapter.setSelectedId(selectedId);
        });
        // When offline, the items LiveData is never observed and the loading view is never shown,
        // so the screen stays on the empty view.
        if (!NetworkUtils.isNetworkAvailable(this)) {
            ToastUtils.showLong(R.string.durec_network_error);
            showEmptyView(true);
        } else {
            loadingView.setVisibility(View.VISIBLE);
            // A null result and an empty list both end on the empty view. Along with the items,
            // the adapter receives the value stored through setAdCheckInterval, which is the id
            // the repository persists as the current selection.
            viewModel.getItems().observe(this, items -> {
                loadingView.setVisibility(View.GONE);
                if (items != null) {
                    adapter.setData(items, ReceiveAdConfig.getInstance(this).getAdCheckInterval());
                    showEmptyView(adapter.getItemCount() == 0);
                } else {
                    showEmptyView(true);
                }
            });

        }
    }

    /**
     * A ViewStub can be inflated only once, so the inflated view is cached in emptyView and later
     * calls just toggle its visibility. A freshly inflated view is already visible. Hiding before
     * the first inflation does nothing.
     */
    private void showEmptyView(boolean show) {
        if (show) {
            if (emptyView == null) {
                emptyView = (DuEmptyView) ((ViewStub) findViewById(R.id.durec_empty_view)).inflate();
                emptyView.setIcon(R.drawable.durec_no_screenshots);
                emptyView.setMessage(R.string.durec_no_promotion_content);
            } else {
                emptyView.setVisibility(View.VISIBLE);
            }
        } else {
            if (emptyView != null) {
                emptyView.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onBackPressed() {
        // The result is RESULT_OK when a positive id is stored and RESULT_CANCELED when it is 0,
        // as after clearCurrent. It must be set before super.onBackPressed finishes the activity,
        // or the caller would not receive it.
        setResult(ReceiveAdConfig.getInstance(this).getAdCheckInterval() > 0 ? RESULT_OK : RESULT_CANCELED);
        super.onBackPressed();
    }

    @Override
    public String getActivityAlias() {
        return "PromotionContentActivity";
    }
}
