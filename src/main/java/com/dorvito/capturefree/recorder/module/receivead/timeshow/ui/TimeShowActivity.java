/*
 * Shows the ad placement options for one ad set, fetched through TimeShowViewModel, together with
 * an optional product row built from the launching intent. start packs the extras and onCreate
 * reads them back, finishing at once if the id or ad set type is missing. onCreate then checks the
 * network and observes the view model's list, adding a spacer and product link row and sorting by
 * previewType before handing the rows to TimeShowAdapter. The adapter drives the progress view
 * through setDownloading and setDownloadProgress. Every way out goes through handleBack, which
 * cancels a running download first and otherwise saves the switch states through the view model
 * before finishing.
 */
package com.dorvito.capturefree.recorder.module.receivead.timeshow.ui;

import android.arch.lifecycle.ViewModelProviders;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewStub;
import android.widget.TextView;

import com.dorvito.capturefree.recorder.R;
import com.dorvito.capturefree.recorder.base.activity.BaseActivity;
import com.dorvito.capturefree.recorder.module.receivead.timeshow.model.TimeShowAdInfoEntity;
import com.dorvito.capturefree.recorder.module.receivead.timeshow.model.TimeShowItem;
import com.dorvito.capturefree.recorder.module.receivead.timeshow.viewmodel.TimeShowViewModel;
import com.dorvito.screen.recorder.main.videos.ui.VideoEditProgressView;
import com.dorvito.screen.recorder.ui.DuEmptyView;
import com.dorvito.screen.recorder.ui.ToastUtils;
import com.dorvito.screen.recorder.utils.NetworkUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class TimeShowActivity extends BaseActivity {

    /**
     * Stores each argument as an extra under the key onCreate reads back. The id is a long and the
     * rest are strings, so on the reading side a missing id comes back as 0 and a missing string
     * as null.
     */
    public static void start(Context context, long id, String adsetType, String adName,
                             String unitPrice, String orderRevenue, String productLink,
                             String adDesc) {
        Intent topIntent = new Intent(context, TimeShowActivity.class);
        topIntent.putExtra("id", id);
        topIntent.putExtra("adset_type", adsetType);
        topIntent.putExtra("ad_name", adName);
        topIntent.putExtra("ad_desc", adDesc);
        topIntent.putExtra("unitPrice", unitPrice);
        topIntent.putExtra("orderRevenue", orderRevenue);
        topIntent.putExtra("productLink", productLink);
        context.startActivity(topIntent);
    }

    private TextView titleView;
    private View backButton;
    private RecyclerView recyclerView;
    private TimeShowAdapter adapter;

    /**
     * Copied from the launching intent in onCreate. productLink, unitPrice and orderRevenue decide
     * whether the product rows are added, and adId and adsetType go into every entity built in
     * handleBack.
     */
    private long adId;
    private String adsetType;
    private String adName;
    private String adDesc;
    private String productLink;
    private String unitPrice;
    private String orderRevenue;

    private TimeShowViewModel viewModel;
    private View loadingView;
    private DuEmptyView emptyView;

    private VideoEditProgressView progressView;
    /**
     * Set when the list request starts and cleared only when a non-empty list arrives. While it is
     * true, handleBack finishes without saving anything.
     */
    private boolean loading = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before initProgressView and the findViewById calls below, since they look
        // views up in this layout.
        setContentView(R.layout.durec_youtube_player_controller_layout);
        Intent topIntent = getIntent();
        if (topIntent == null) {
            finish();
            return;
        }
        adId = topIntent.getLongExtra("id", 0);
        adsetType = topIntent.getStringExtra("adset_type");
        adName = topIntent.getStringExtra("ad_name");
        adDesc = topIntent.getStringExtra("ad_desc");
        productLink = topIntent.getStringExtra("productLink");
        unitPrice = topIntent.getStringExtra("unitPrice");
        orderRevenue = topIntent.getStringExtra("orderRevenue");
        // An id of 0, which is also what a missing extra gives, or an empty ad set type ends the
        // screen before any view is wired up.
        if (adId == 0 || TextUtils.isEmpty(adsetType)) {
            finish();
            return;
        }

        // The cancel listener set here uses adapter, which is assigned a few lines further down.
        // This only works because the listener runs on a later click, not during onCreate.
        initProgressView();

        titleView = (TextView) findViewById(R.id.durec_title);
        titleView.setText(R.string.durec_time_to_show_promotion);
        backButton = findViewById(R.id.durec_back);
        backButton.setOnClickListener(v -> handleBack());

        loadingView = findViewById(R.id.receive_ad_showtime_loading);
        recyclerView = (RecyclerView) findViewById(R.id.durec_receive_ad_showtime_recyclerview);
        adapter = new TimeShowAdapter(this);

        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));

        // ViewModelProviders scopes the view model to this activity, so the same instance comes
        // back after a configuration change.
        viewModel = ViewModelProviders.of(this).get(TimeShowViewModel.class);

        // With no network no request is made and loading stays false. Back then saves the
        // adapter's still-empty item list through applyTimeShowSelection.
        if (!NetworkUtils.isNetworkAvailable(this, false)) {
            ToastUtils.showLong(R.string.durec_network_error);
            setEmptyVisible(true);
        } else {
            loadingView.setVisibility(View.VISIBLE);
            loading = true;
            // The product rows are appended to the list the view model delivers. setItems then
            // copies the whole list into the adapter.
            viewModel.getTimeShowItems(adId, adsetType).observe(this, items -> {
                loadingView.setVisibility(View.GONE);
                if (items != null && !items.isEmpty()) {
                    // The product rows need a link plus a price or a revenue. For example, with a
                    // link, unitPrice "5" and no revenue, the row's title is the price string with
                    // "5USD" coloured, and its profit stays null.
                    if (productLink != null && (unitPrice != null || orderRevenue != null)) {
                        // spacer row ahead of the product link row
                        TimeShowItem item = new TimeShowItem();
                        // previewType 1 maps to the adapter's spacer view type and 2 to its
                        // product link view type.
                        item.previewType = 1;
                        items.add(item);

                        item = new TimeShowItem();
                        item.id = adId;
                        item.type = "SALE";
                        item.previewType = 2;
                        item.subtitle = productLink;
                        if (unitPrice != null) {
                            // content is both the format argument and the text searched for, so
                            // highlightSpan always finds it in the formatted string.
                            String content = unitPrice + "USD";
                            item.title = highlightSpan(getResources().getString(R.string.durec_timeshow_item_price, content), content, getResources().getColor(R.color.durec_withdraw_history_status_rejected));
                        }
                        if (orderRevenue != null) {
                            String content = orderRevenue;
                            item.profit = highlightSpan(getResources().getString(R.string.durec_timeshow_profit, orderRevenue), content, getResources().getColor(R.color.durec_withdraw_history_status_rejected));
                        }
                        items.add(item);
                    }
                    // Sorting by ascending previewType puts the spacer (1) and product link (2)
                    // rows above the option rows 100–103. A pair with a null item compares as
                    // equal, and the sort is stable, so equal types keep the order they arrived
                    // in.
                    Collections.sort(items, (o1, o2) -> {
                        if (o1 != null && o2 != null) {
                            return o1.previewType - o2.previewType;
                        }
                        return 0;
                    });

                    adapter.setItems(items);
                    setEmptyVisible(false);
                    loading = false;
                } else {
                    setEmptyVisible(true);
                }
            });
        }
    }

    /**
     * Colours the first occurrence of part inside text. part must occur in text, because indexOf
     * gives -1 otherwise and setSpan rejects a negative start. Text later appended at the span
     * end takes the colour too.
     */
    public static Spannable highlightSpan(String text, String part, int color) {
        int start = text.indexOf(part);
        int end = start + part.length();
        SpannableStringBuilder spanText = new SpannableStringBuilder(text);
        // For example, with text "Price: 5USD" and part "5USD", start is 7 and end is 11, so only
        // those four characters are coloured.
        spanText.setSpan(new ForegroundColorSpan(color), start, end, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        return spanText;
    }

    /**
     * A cancel click stops the downloader and hides the progress view at once, without waiting for
     * any callback.
     */
    private void initProgressView() {
        progressView = (VideoEditProgressView) findViewById(R.id.durec_time_show_progress_view);
        progressView.setProgressText("");
        progressView.setOnCancelClickListener(v -> {
            adapter.cancelDownload();
            setDownloading(false);
        });
    }

    /**
     * Called from the adapter's download listener. Each show sets the downloading prompt again, so
     * the empty text set in initProgressView only lasts until the first download.
     */
    public void setDownloading(boolean isDownloading) {
        if (progressView != null) {
            if (isDownloading) {
                progressView.setProgressText(R.string.durec_product_introduction_video_downloading_prompt);
                progressView.show();
            } else {
                progressView.hide();
            }
        }
    }

    public void setDownloadProgress(int progress) {
        if (progressView != null) {
            progressView.setProgress(progress);
        }
    }

    /**
     * The empty view is a ViewStub that is inflated the first time it is needed. inflate already
     * makes it visible, so only later calls toggle its visibility. Hiding it before it has ever
     * been inflated does nothing.
     */
    private void setEmptyVisible(boolean visible) {
        if (visible) {
            if (emptyView == null) {
                ViewStub stub = (ViewStub) findViewById(R.id.durec_empty_view);
                emptyView = (DuEmptyView) stub.inflate();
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
        handleBack();
    }

    /**
     * The checks run in order. While the list is still loading, back just finishes. While a
     * download is showing, the first back press only cancels it and the screen stays open. Only
     * after that are the switch states saved.
     */
    private void handleBack() {
        if (loading) {
            finish();
            return;
        }
        if (adapter == null) {
            finish();
            return;
        }
        // This path only cancels the download. The progress view is hidden when the downloader's
        // listener calls setDownloading(false) from onCancel.
        if (progressView != null && progressView.isShowing() && adapter != null) {
            adapter.cancelDownload();
            return;
        }

        List<TimeShowAdInfoEntity> list = new ArrayList<>();
        // Every row with previewType 100–103 becomes an entity, whether it is switched on or off,
        // with its switch state as the enable flag. Spacer, product and any other rows are skipped
        // by continue.
        for (TimeShowItem item : adapter.getItems()) {
            TimeShowAdInfoEntity entity = new TimeShowAdInfoEntity();
            // The ad's own id is in createTime (item.id is the ad set's, shared by every row).
            entity.setAdInfoId(item.createTime);
            entity.setAdSetId(adId);
            entity.setAdInfoEnable(item.checked);
            entity.setAdSetType(adsetType);

            if (100 == item.previewType) {
                entity.setAdInfoType("intro_outro");
            } else if (101 == item.previewType) {
                entity.setAdInfoType("logo");
            } else if (102 == item.previewType) {
                entity.setAdInfoType("video_on_video");
            } else if (103 == item.previewType) {
                entity.setAdInfoType("live_pause");
            } else {
                continue;
            }
            list.add(entity);
        }

        // The selection is handed over before finish, with the activity as the context.
        viewModel.applyTimeShowSelection(this, list, adId, adName);
        finish();
    }

    /**
     * Read by the adapter for report calls, saved video details and the share dialog.
     */
    public String getAdName() {
        return adName;
    }

    public String getAdDesc() {
        return adDesc;
    }

    @Override
    public String getActivityAlias() {
        return "TimeShowActivity";
    }
}
