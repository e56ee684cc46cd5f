/*
 * Stacks a loading view, an empty-state view and a retry view, all inflated from one layout, and
 * shows only one of the three at a time through showLoading, showEmpty and showRetry. Callers set
 * the empty message and icon and the retry title, and register a refresh listener. A click on the
 * retry view is forwarded to that listener.
 */
package com.dorvito.screen.recorder.main.videos.feed.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import com.dorvito.capturefree.recorder.R;
import com.dorvito.screen.recorder.ui.DuEmptyView;
import com.dorvito.screen.recorder.ui.DuReTryView;

/**
 * The empty view to show loading, retry or some important tips.
 */
public class FeedEmptyView extends FrameLayout {
    private DuEmptyView emptyView;
    private DuReTryView retryView;
    private View loadingView;
    /**
     * Held apart from retryView so the listener can be set or replaced at any time, because the
     * wrapper installed in initView reads this field on every click.
     */
    private DuReTryView.OnRefreshListener retryListener;

    public FeedEmptyView(Context context) {
        this(context, null);
    }

    public FeedEmptyView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FeedEmptyView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        initView();
    }

    private void initView() {
        inflate(getContext(), R.layout.durec_feed_empty_view, this);
        loadingView = findViewById(R.id.loading_view);
        emptyView = (DuEmptyView) findViewById(R.id.empty_view);
        retryView = (DuReTryView) findViewById(R.id.try_view);
        // The inner listener is attached once and delegates to retryListener. A click before
        // setOnRetryClickListener is called, or after it is set to null, does nothing.
        retryView.setOnRefreshClickListener(new DuReTryView.OnRefreshListener() {
            @Override
            public void onRefresh() {
                if (retryListener != null) {
                    retryListener.onRefresh();
                }
            }
        });
    }

    public void setEmptyTip(int messageId) {
        emptyView.setMessage(messageId);
    }

    public void setEmptyIcon(int iconId) {
        emptyView.setIcon(iconId);
    }

    public void setRetryMsg(String title) {
        retryView.setTitle(title);
    }

    /**
     * Each show method sets all three children, so any order of calls leaves only one of them
     * visible.
     */
    public void showLoading() {
        loadingView.setVisibility(VISIBLE);
        emptyView.setVisibility(GONE);
        retryView.setVisibility(GONE);
    }

    public void showRetry() {
        loadingView.setVisibility(GONE);
        emptyView.setVisibility(GONE);
        retryView.setVisibility(VISIBLE);
    }

    public void showEmpty() {
        loadingView.setVisibility(GONE);
        emptyView.setVisibility(VISIBLE);
        retryView.setVisibility(GONE);
    }

    public void setOnRetryClickListener(DuReTryView.OnRefreshListener listener) {
        this.retryListener = listener;
    }
}
