/*
 * Shows the revenue screen: a toolbar with back and rules buttons, a total-income figure, a
 * withdraw link, and a two-tab pager with VideoRevenueFragment and OrderRevenueFragment. onCreate
 * builds the views first and only then observes the revenue LiveData of an activity-scoped
 * RevenueViewModel, so the income view exists before any update arrives. The income text starts at
 * a zero amount and is replaced by formatted stats when they come. Tab switches and the first
 * tab's setup are reported through RevenueReporter, and the page-change listener is removed in
 * onDestroy.
 */
package com.dorvito.capturefree.recorder.module.receivead.money.revenue;

import android.arch.lifecycle.ViewModelProviders;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dorvito.capturefree.recorder.R;
import com.dorvito.capturefree.recorder.base.activity.BaseActivity;
import com.dorvito.capturefree.recorder.base.activity.BaseFragment;
import com.dorvito.capturefree.recorder.module.receivead.money.revenue.repository.RevenueRepository;
import com.dorvito.capturefree.recorder.module.receivead.money.revenue.viewmodel.RevenueViewModel;
import com.dorvito.capturefree.recorder.module.receivead.money.withdrawal.WithdrawalActivity;
import com.dorvito.capturefree.recorder.module.receivead.rules.RulesActivity;
import com.dorvito.screen.recorder.main.account.youtube.YouTubeLoginManager;
import com.dorvito.screen.recorder.ui.DuRecorderViewPager;
import com.dorvito.screen.recorder.ui.DuTabLayout;
import com.dorvito.screen.recorder.ui.FontTextView;
import com.dorvito.screen.recorder.ui.ToastUtils;
import com.dorvito.screen.recorder.utils.FormatUtils;
import com.dorvito.screen.recorder.utils.NetworkUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Revenue 收益详情界面
 */

public class RevenueActivity extends BaseActivity implements View.OnClickListener {

    private DuRecorderViewPager viewPager;
    private DuTabLayout tabLayout;
    private TextView incomeView;
    private TextView withdrawView;
    private RevenueViewModel viewModel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.durec_ads_revenue_activity_layout);
        // resetView must run before applyStoredLocale, because the revenue observer writes into
        // incomeView, which resetView looks up.
        resetView();
        applyStoredLocale();
    }


    /**
     * Obtains the activity-scoped RevenueViewModel and observes its revenue stats into incomeView.
     */
    private void applyStoredLocale() {
        viewModel = ViewModelProviders.of(this, new RevenueViewModel.Factory(RevenueRepository.getInstance()))
                .get(RevenueViewModel.class);
        // Non-null stats show their offset formatted as an amount; null stats reset the text to
        // 0.00 only when isLoggedOut() returns false, otherwise the previous text stays.
        viewModel.getRevenue().observe(this, stats -> {
            if (stats != null) {
                String s = getString(R.string.durec_common_usd_string, FormatUtils.formatAmount(stats.getOffset()));
                incomeView.setText(s);
            } else {
                if (!YouTubeLoginManager.getInstance(this).isLoggedOut()) {
                    String s = getString(R.string.durec_common_usd_string, "0.00");
                    incomeView.setText(s);
                }
            }
        });
    }

    private void resetView() {
        // The toolbar is set up first; nothing below depends on it.
        showSettings();

        incomeView = (TextView) findViewById(R.id.durec_ads_revenue_total_income);
        // Fake bold draws heavier glyphs through the paint without needing a bold typeface.
        incomeView.getPaint().setFakeBoldText(true);
        withdrawView = (TextView) findViewById(R.id.durec_ads_revenue_text_withdraw);
        withdrawView.setOnClickListener(this);

        tabLayout = (DuTabLayout) findViewById(R.id.durec_revenue_tab);
        viewPager = (DuRecorderViewPager) findViewById(R.id.durec_revenue_view_pager);
        final List<BaseFragment> fragments = new ArrayList<>();
        // The order of this list fixes the page positions, 0 for video and 1 for orders, which
        // onPageSelected and the addTab calls rely on.
        fragments.add(new VideoRevenueFragment());
        fragments.add(new OrderRevenueFragment());
        RevenuePagerAdapter adapter = new RevenuePagerAdapter(getSupportFragmentManager(), fragments);
        viewPager.setAdapter(adapter);
        // With the limit equal to the page count, both fragments stay created, so each keeps its
        // views and observers while off screen.
        viewPager.setOffscreenPageLimit(fragments.size());
        // Extending TabLayoutOnPageChangeListener keeps the tab indicator in step with swipes, so
        // super.onPageSelected must stay before the reporting.
        viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout) {
            @Override
            public void onPageSelected(int position) {
                super.onPageSelected(position);
                if (position == 0) {
                    RevenueReporter.reportVideoTabClick();
                } else {
                    RevenueReporter.reportOrdersTabClick();
                }
            }
        });
        // The custom tab views are added after this call because setupWithViewPager rebuilds the
        // tabs from the pager adapter.
        tabLayout.setupWithViewPager(viewPager);
        // Treats the TabLayout's first child as the LinearLayout strip holding the tabs, so
        // dividers can be drawn before, between and after them.
        LinearLayout tabStrip = (LinearLayout) tabLayout.getChildAt(0);
        tabStrip.setDividerDrawable(ContextCompat.getDrawable(this, R.drawable.durec_revenue_tab_divider));
        tabStrip.setShowDividers(LinearLayout.SHOW_DIVIDER_BEGINNING
                | LinearLayout.SHOW_DIVIDER_MIDDLE | LinearLayout.SHOW_DIVIDER_END);
        // Both tabs share one custom layout; only the title and the selected flag differ.
        addTab(tabStrip, R.string.durec_common_video, 0);
        addTab(tabStrip, R.string.durec_promotion_orders, 1);

        // Starts at 0.00 before any stats arrive; the observer set up in applyStoredLocale
        // overwrites it later.
        String s = getString(R.string.durec_common_usd_string, "0.00");
        incomeView.setText(s);
        // A missing network only triggers a toast; the screen is still built either way.
        if (!NetworkUtils.isNetworkAvailable(this)) {
            ToastUtils.show(R.string.durec_network_error);
        }
    }

    private void showSettings() {
        View bar = findViewById(R.id.durec_ads_revenue_toolbar);
        bar.findViewById(R.id.durec_back).setOnClickListener(v -> {
            finish();
        });
        FontTextView title = (FontTextView) bar.findViewById(R.id.durec_title);
        title.setText(R.string.durec_common_revenue);

        ImageView ruleView = (ImageView) bar.findViewById(R.id.durec_fun);
        ruleView.setVisibility(View.VISIBLE);
        ruleView.setImageResource(R.drawable.durec_revenue_detail_toolbar_rule_icon);
        ruleView.setOnClickListener(v -> {
            RulesActivity.start(RevenueActivity.this);
        });

    }

    /**
     * Returns without changes when there is no tab at the position.
     */
    private void addTab(ViewGroup tabStrip, int resId, int position) {
        TabLayout.Tab tab = tabLayout.getTabAt(position);
        if (tab == null) {
            return;
        }
        View view = LayoutInflater.from(this).inflate(R.layout.durec_ads_revenue_tab_custom_layout, tabStrip, false);
        TextView title = view.findViewById(R.id.durec_tab_title);
        title.setText(resId);

        // The first tab's view is marked selected up front, and a video-tab click is reported at
        // setup, not only on a user tap.
        if (position == 0) {
            view.setSelected(true);
            RevenueReporter.reportVideoTabClick();
        }

        tab.setCustomView(view);
    }

    public static void start(Context context) {
        Intent starter = new Intent(context, RevenueActivity.class);
        context.startActivity(starter);
    }

    @Override
    public void onClick(View v) {
        if (v == withdrawView) {
            // Opens the withdrawal screen through its account-checking entry point, tagged with
            // the source "revenue_page".
            WithdrawalActivity.startWithAccountCheck(this, "revenue_page");
        }
    }

    /**
     * Serves the fragment list given by the activity; a page position is used directly as the list
     * index.
     */
    private class RevenuePagerAdapter extends android.support.v4.app.FragmentPagerAdapter {
        private List<BaseFragment> fragments;

        public RevenuePagerAdapter(FragmentManager fm, List<BaseFragment> fragmentList) {
            super(fm);
            fragments = fragmentList;
        }

        @Override
        public Fragment getItem(int position) {
            return fragments.get(position);
        }

        @Override
        public int getCount() {
            return fragments == null ? 0 : fragments.size();
        }
    }

    @Override
    protected void onDestroy() {
        if (viewPager != null) {
            // Removes the listener that refers to tabLayout before the base class teardown.
            viewPager.clearOnPageChangeListeners();
        }
        super.onDestroy();
    }

    @Override
    public String getActivityAlias() {
        return "RevenueActivity";
    }
}
