/*
 * Shows the list of order revenue records on one tab of the revenue screen. After the view is
 * inflated it attaches an OrderRecordAdapter to a RecyclerView. It then gets a RevenueViewModel
 * built by its Factory around the shared RevenueRepository and observes its records. Each emission
 * goes to the adapter and hides the loading view. It then shows either the content group or the
 * empty group, depending on whether the list has entries.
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
import com.dorvito.capturefree.recorder.module.receivead.money.revenue.adapter.OrderRecordAdapter;
import com.dorvito.capturefree.recorder.module.receivead.money.revenue.repository.RevenueRepository;
import com.dorvito.capturefree.recorder.module.receivead.money.revenue.viewmodel.RevenueViewModel;

public class OrderRevenueFragment extends BaseFragment {
    private View loadingView;
    private Group emptyGroup;
    private RecyclerView recyclerView;
    private Group contentGroup;
    private RevenueViewModel viewModel;
    private OrderRecordAdapter adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent, so the root's layout parameters from the XML are not applied
        // to the returned view.
        return LayoutInflater.from(getContext()).inflate(R.layout.durec_fragment_order_revenue, null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        recyclerView = (RecyclerView) view.findViewById(R.id.durec_order_record_recycler);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        adapter = new OrderRecordAdapter(getContext());
        recyclerView.setAdapter(adapter);
        loadingView = view.findViewById(R.id.durec_order_record_loading_view);
        contentGroup = (Group) view.findViewById(R.id.durec_order_content_group);
        emptyGroup = (Group) view.findViewById(R.id.durec_order_empty_group);
        // Observation starts only after all views are found, since the observer touches the
        // adapter, the loading view and both groups.
        observeOrders();
    }

    private void observeOrders() {
        // ViewModelProviders.of(this) scopes the ViewModel to this fragment, so it is not shared
        // with the activity or the video tab.
        viewModel = ViewModelProviders.of(this, new RevenueViewModel.Factory(RevenueRepository.getInstance()))
                .get(RevenueViewModel.class);
        // With the fragment as lifecycle owner, updates stop once the fragment is destroyed.
        viewModel.getRecords().observe(this, items -> {
            adapter.submitList(items);
            loadingView.setVisibility(View.GONE);
            // Null and empty lists are treated alike and show the empty group.
            if (items != null && !items.isEmpty()) {
                contentGroup.setVisibility(View.VISIBLE);
                emptyGroup.setVisibility(View.GONE);
            } else {
                contentGroup.setVisibility(View.GONE);
                emptyGroup.setVisibility(View.VISIBLE);
            }
        });
    }

    @Override
    public String getPageName() {
        // Fixed page name supplied to the base fragment.
        return "OrderRevenueFragment";
    }
}
