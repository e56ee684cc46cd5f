/*
 * Shows a card-style dialog that loads the category list from TamagoApi and hands the row the user
 * taps to a LiveSearchDialog.ResultCallback. showDialog inflates and binds the views, shows the
 * dialog in the loading state and starts a request tagged "tmggsdialog"; the callback then
 * switches the view to the list or to the empty state. Dismissing cancels all requests with that
 * tag, and both the callback and holder binding return early once the dialog is no longer showing.
 * Without a listener set via setOnCategorySelectListener, a tap only closes the dialog.
 */
package com.dorvito.screen.recorder.main.live.platforms.tamago.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.dorvito.capturefree.recorder.R;
import com.dorvito.screen.recorder.main.live.common.ui.dialog.LiveSearchDialog;
import com.dorvito.screen.recorder.main.live.platforms.tamago.TamagoApi;
import com.dorvito.screen.recorder.main.live.platforms.tamago.activity.TamagoLiveEvents;
import com.dorvito.screen.recorder.main.live.platforms.tamago.model.ErrorInfo;
import com.dorvito.screen.recorder.main.live.platforms.tamago.request.RequestManager;
import com.dorvito.screen.recorder.ui.CustomDialog;
import com.dorvito.screen.recorder.utils.Logger;

import java.util.List;

public class TamagoCategoryDialog {

    protected Context context;

    protected CustomDialog dialog;

    protected View emptyView;
    protected TextView emptyPromptText;
    protected ProgressBar progressBar;
    protected RecyclerView recyclerView;
    private CategoryAdapter adapter;
    /**
     * Holds the last non-empty list delivered; the adapter reads it directly and is created only
     * after it is set, so getItemCount never sees null.
     */
    private List<ErrorInfo> categories;

    protected LiveSearchDialog.ResultCallback selectListener;

    public TamagoCategoryDialog(Context context) {
        this.context = context;
    }

    public void showDialog() {
        View contentView = LayoutInflater.from(context).inflate(R.layout.durec_live_tamago_game_type_dialog, null);
        bindViews(contentView);
        dialog = new CustomDialog(context);
        dialog.setTitle(R.string.durec_live_choose_category);
        dialog.setCustomView(contentView);
        dialog.setPadding(0, 0, 0, 0);
        dialog.setCardStyle(true);
        dialog.setCanceledOnTouchOutside(true);
        dialog.setCancelable(true);
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                TamagoCategoryDialog.this.dialog.dismiss();
                // The tag must match the one passed to requestGameTypes below so that closing the
                // dialog cancels that request.
                RequestManager.cancelAll("tmggsdialog");
            }
        });

        dialog.show();

        // The loading state is set after show and before the request, so the spinner is visible
        // while it runs.
        setViewState(LiveSearchDialog.SearchState.LOADING);

        TamagoApi.requestGameTypes("tmggsdialog",callback);
    }

    private void bindViews(final View contentView) {
        progressBar = (ProgressBar) contentView.findViewById(R.id.add_group_loading);
        recyclerView = (RecyclerView) contentView.findViewById(R.id.add_group_recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        emptyView = contentView.findViewById(R.id.add_group_empty_view);
        emptyPromptText = (TextView) contentView.findViewById(R.id.search_empty_prompt_text);
    }

    protected void setViewState(LiveSearchDialog.SearchState state) {
        // Each view is visible only for its own state, so any one state shows at most one of the
        // three.
        recyclerView.setVisibility(state == LiveSearchDialog.SearchState.NORMAL ? View.VISIBLE : View.GONE);
        progressBar.setVisibility(state == LiveSearchDialog.SearchState.LOADING ? View.VISIBLE : View.GONE);
        emptyView.setVisibility(state == LiveSearchDialog.SearchState.EMPTY ? View.VISIBLE : View.GONE);
    }

    public void setOnCategorySelectListener(LiveSearchDialog.ResultCallback listener) {
        selectListener = listener;
    }

    private TamagoApi.GameTypesListener callback = new TamagoApi.GameTypesListener() {
        @Override
        public void onGameTypes(List<ErrorInfo> list) {
            // A response arriving after the dialog closed is dropped.
            if (!dialog.isShowing()) {
                return;
            }
            // A null or empty list shows the empty view. The first non-empty list creates and
            // attaches the adapter; a later one only notifies it, since the adapter reads
            // categories directly.
            if (list != null && list.size() > 0) {
                categories = list;
                if (adapter == null) {
                    adapter = new CategoryAdapter();
                    recyclerView.setAdapter(adapter);
                } else {
                    adapter.notifyDataSetChanged();
                }
                setViewState(LiveSearchDialog.SearchState.NORMAL);
            } else {
                setViewState(LiveSearchDialog.SearchState.EMPTY);
            }
        }

        @Override
        public void onError(int code, VolleyError error) {
            // Any request error also shows the empty view; the code and error are not displayed.
            setViewState(LiveSearchDialog.SearchState.EMPTY);
            TamagoLiveEvents.logGameCategoryLoadFail();
        }
    };

    private class CategoryViewHolder extends RecyclerView.ViewHolder {

        private View container;
        private TextView nameText;
        private ErrorInfo category;

        public CategoryViewHolder(View itemView) {
            super(itemView);
            container = itemView.findViewById(R.id.search_category_container);
            nameText = (TextView) itemView.findViewById(R.id.category_name);
            container.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The bound category is reported only when both it and a listener are set, and
                    // the dialog is closed in every case.
                    if (category != null && selectListener != null) {
                        Logger.log("tmggsdialog","select game = " + category.message);
                        selectListener.onResult(category);
                    }
                    dialog.dismiss();
                }
            });
        }

        public void bind(ErrorInfo category) {
            // When the dialog is no longer showing, binding is skipped and the holder keeps its
            // previous category and text.
            if (!dialog.isShowing()) {
                return;
            }
            this.category = category;
            nameText.setText(category.message);
        }
    }

    private class CategoryAdapter extends RecyclerView.Adapter {

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View contentView = LayoutInflater.from(context).inflate(R.layout.durec_live_search_category_item_layout, parent, false);
            return new CategoryViewHolder(contentView);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            ((CategoryViewHolder) holder).bind(categories.get(position));
        }

        @Override
        public int getItemCount() {
            return categories.size();
        }


    }

}
