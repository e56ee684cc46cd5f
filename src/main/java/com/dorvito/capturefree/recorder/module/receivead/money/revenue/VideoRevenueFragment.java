/*
 * Shows the video revenue records on the first tab of the revenue screen. Once the view is created
 * it attaches a RevenueRecordAdapter to the RecyclerView and finds the empty, loading and content
 * views. It then observes two LiveData values of a fragment-scoped RevenueViewModel. The record
 * list drives the adapter and switches between the empty view and the content group, and a count
 * is passed to the adapter's setState. The add-video button on the empty view opens
 * MyPromotionVideoActivity and reports the click.
 */
package com.dorvito.capturefree.recorder.module.receivead.money.revenue;

import android.arch.lifecycle.ViewModelProviders;
import android.os.Bundle;
import android.support.constraint.Group;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dorvito.capturefree.recorder.R;
import com.dorvito.capturefree.recorder.base.activity.BaseFragment;
import com.dorvito.capturefree.recorder.module.receivead.money.revenue.adapter.RevenueRecordAdapter;
import com.dorvito.capturefree.recorder.module.receivead.money.revenue.repository.RevenueRepository;
import com.dorvito.capturefree.recorder.module.receivead.money.revenue.viewmodel.RevenueViewModel;
import com.dorvito.capturefree.recorder.module.receivead.myvideo.MyPromotionVideoActivity;

/**
 * Video tab
 */
public class VideoRevenueFragment extends BaseFragment implements View.OnClickListener {
    private View loadingView;
    private View emptyView;
    private View addVideoButton;
    private RecyclerView recyclerView;
    private Group contentGroup;
    private RevenueRecordAdapter adapter;
    private RevenueViewModel viewModel;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with no parent, like the orders tab, so layout parameters on the XML root are
        // not applied.
        return LayoutInflater.from(getContext()).inflate(R.layout.durec_fragment_video_revenue, null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        recyclerView = view.findViewById(R.id.durec_ads_revenue_record_recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        adapter = new RevenueRecordAdapter(getContext());
        recyclerView.setAdapter(adapter);
        emptyView = view.findViewById(R.id.durec_ads_revenue_record_empty_view);
        addVideoButton = view.findViewById(R.id.durec_ads_revenue_record_empty_view_add_video);
        // The fragment itself is the click listener; onClick filters by view identity.
        addVideoButton.setOnClickListener(this);
        loadingView = view.findViewById(R.id.durec_ads_revenue_record_loading_view);
        contentGroup = (Group) view.findViewById(R.id.durec_ads_revenue_content_group);
        // Called last so that every view the observers touch has already been found.
        observeVideos();
    }

    private void observeVideos() {
        // Scoped to this fragment; the orders tab gets its own RevenueViewModel instance over the
        // same repository.
        viewModel = ViewModelProviders.of(this, new RevenueViewModel.Factory(RevenueRepository.getInstance()))
                .get(RevenueViewModel.class);
        viewModel.getItems().observe(this, items -> {
            adapter.submitList(items);
            loadingView.setVisibility(View.GONE);
            // Null and empty lists both show the empty view with its add-video button.
            if (items != null && items.isEmpty() == false) {
                emptyView.setVisibility(View.GONE);
                contentGroup.setVisibility(View.VISIBLE);
            } else {
                emptyView.setVisibility(View.VISIBLE);
                contentGroup.setVisibility(View.GONE);
            }
        });
        viewModel.getCount().observe(this, count -> {
            // A null count is replaced by 32 before reaching setState; otherwise the boxed count
            // is unboxed and passed on.
            adapter.setState(count == null ? 32 : count.intValue());
        });
    }

    @Override
    public void onClick(View v) {
        if (v == addVideoButton) {
            // The activity is started before the click is reported.
            MyPromotionVideoActivity.start(getContext());
            RevenueReporter.reportAddVideoClick();
        }
    }

    @Override
    public String getPageName() {
        return "VideoRevenueFragment";
    }
}
