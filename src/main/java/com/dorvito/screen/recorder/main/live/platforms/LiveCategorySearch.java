/*
 * Shows a dialog listing live-game categories for the user to pick from. Opening it loads the game
 * feed, drops the entries that ViewerFilter marks as all-viewers, turns the rest into PlaylistItem
 * rows and puts a header row on top. Typing a keyword sets the searching flag and starts two
 * lookups: a PathFileRequest whose result replaces the list through searchCallback, and the
 * subclass's searchGames hook. Tapping a row hands the item to resultCallback, calls performSearch
 * or onSelectCategory depending on the searching flag, and then dismisses the dialog. Subclasses
 * supply the four abstract hooks.
 */
package com.dorvito.screen.recorder.main.live.platforms;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.dorvito.capturefree.recorder.R;
import com.dorvito.capturefree.recorder.api.playlist.Playlist;
import com.dorvito.capturefree.recorder.api.playlist.Playlist.PlaylistItem;
import com.dorvito.capturefree.recorder.request.core.BaseRequest;
import com.dorvito.capturefree.recorder.file.PathFileRequest;
import com.dorvito.screen.recorder.main.live.common.ui.dialog.LiveSearchDialog;
import com.dorvito.screen.recorder.main.live.platforms.youtube.tools.ViewerFilter;
import com.dorvito.screen.recorder.main.videos.live.LiveFeedRepository;
import com.dorvito.screen.recorder.main.videos.live.model.RankedItem;
import com.dorvito.screen.recorder.ui.ToastUtils;
import com.dorvito.screen.recorder.utils.Logger;
import com.dorvito.screen.recorder.utils.NetworkUtils;

import java.util.ArrayList;
import java.util.List;

public abstract class LiveCategorySearch extends LiveSearchDialog {
    /**
     * Backing list that the adapter reads on every call. The feed path appends to it, while the
     * search path swaps in the result list, so both paths show through the same adapter.
     */
    private List<PlaylistItem> categories = new ArrayList<>();
    /**
     * Created on the first non-empty result from either path and attached to resultList; after
     * that, each new result only notifies it.
     */
    private CategoryAdapter categoryAdapter;
    /**
     * Set by search() and cleared when the feed is loaded again, so while a search is under way,
     * late game-feed callbacks leave the list and state alone.
     */
    private boolean searching;

    public LiveCategorySearch(Context context) {
        super(context);
    }

    @Override
    protected void initContext(Context context) {
        titleRes = R.string.durec_live_search_category;
        promptRes = R.string.durec_twitch_search_no_result_prompt;
        searchHintRes = R.string.durec_twitch_search_hint;
        emptyIconRes = R.drawable.durec_no_category_icon;
    }

    @Override
    public void show() {
        super.show();
        // Each call to show() starts a new feed load after the base dialog is shown.
        loadCategories();
    }

    private void loadCategories() {
        // Without a network the method returns before any state change, so searching keeps its old
        // value and a toast is the only feedback.
        if (!NetworkUtils.isNetworkAvailable(context, true)) {
            ToastUtils.showLong(R.string.durec_network_error);
            return;
        }
        // Clearing the flag here lets this load's callbacks fill the list. A search started before
        // they arrive sets the flag again and mutes them.
        searching = false;
        showState(LiveSearchDialog.SearchState.LOADING);

        LiveFeedRepository.fetchGameList(new LiveFeedRepository.GameListCallback() {
            @Override
            public void onLoaded(List<RankedItem> feedList) {
                // A search started while the feed was loading takes priority, so the feed result
                // is thrown away.
                if (searching) return;
                if (feedList == null || feedList.isEmpty()) {
                    showState(LiveSearchDialog.SearchState.EMPTY);
                } else {
                    for (RankedItem item : feedList) {
                        // Entries the filter marks as all-viewers never become rows.
                        if (ViewerFilter.isAllViewers(item.getLabel())) {
                            continue;
                        }
                        PlaylistItem categoryItem = new PlaylistItem();
                        categoryItem.id = String.valueOf(item.getId());
                        categoryItem.title = item.getName();
                        categories.add(categoryItem);
                    }
                    // The "-1" id marks the header row shown by HeaderViewHolder
                    PlaylistItem headerItem = new PlaylistItem();
                    headerItem.id = "-1";
                    headerItem.title = "head";
                    // Inserted at index 0 after the loop so the header stays first. For example, a
                    // feed with three kept games gives four rows: the header at position 0 and the
                    // games at positions 1 to 3.
                    categories.add(0, headerItem);
                    if (categoryAdapter == null) {
                        categoryAdapter = new CategoryAdapter();
                        resultList.setAdapter(categoryAdapter);
                    } else {
                        categoryAdapter.notifyDataSetChanged();
                    }
                    showState(LiveSearchDialog.SearchState.NORMAL);
                }
            }

            @Override
            public void onError(VolleyError error) {
                Logger.log("liveGameSearch", "loading category error");
                ToastUtils.showLong(context.getResources().getString(R.string.durec_server_connection_lost
                        , context.getResources().getString(appstacks.message.R.string.Base_TextAppearance_AppCompat_Widget_TextView_SpinnerItem)));
                // The error toast is shown even during a search, but the state is reset to NORMAL
                // only when no search owns the list.
                if (searching) return;
                showState(LiveSearchDialog.SearchState.NORMAL);
            }
        });
    }

    @Override
    protected void beforeSearch() {

    }

    @Override
    protected void search(String keyword) {
        if (!NetworkUtils.isNetworkAvailable(context, true)) {
            ToastUtils.showLong(R.string.durec_network_error);
            showState(LiveSearchDialog.SearchState.EMPTY);
            return;
        }
        searching = true;
        // The request reports back to searchCallback, which replaces the list; searchGames lets
        // the subclass run its own lookup for the same keyword.
        new PathFileRequest(searchCallback, keyword).retry();
        searchGames(keyword);
    }

    @Override
    protected void onSearchTextCleared() {
        Logger.log("liveGameSearch", "twitch onSearchContentChanged");
    }

    /**
     * Called from search() right after the request is issued.
     */
    public abstract void searchGames(String keyword);

    /**
     * Called when a row is tapped while searching is true.
     */
    public abstract void performSearch();

    /**
     * Called when a row is tapped while the list holds feed results.
     */
    public abstract void onSelectCategory();

    /**
     * Called by searchCallback when the search returns exactly one item whose description
     * ViewerFilter marks as other-viewers.
     */
    public abstract void onAutoSelect();

    @Override
    protected void onDialogDismissed(DialogInterface dialog) {

    }

    /**
     * Header row that reuses the category item layout. Its text and colour are fixed in the
     * constructor and the add icon is hidden, so the adapter never binds it.
     */
    private class HeaderViewHolder extends RecyclerView.ViewHolder {
        private TextView nameView;

        HeaderViewHolder(View view) {
            super(view);
            nameView = view.findViewById(R.id.category_name);
            nameView.setText(appstacks.message.R.string.TextAppearance_AppCompat_Widget_ActionMode_Subtitle);
            nameView.setTextColor(view.getResources().getColor(com.calrevel.R.color.tooltip_frame_dark));
            view.findViewById(R.id.category_add_icon).setVisibility(View.GONE);
        }
    }

    private class CategoryViewHolder extends RecyclerView.ViewHolder {
        private TextView nameView;
        /**
         * Set by bind, so a tap reports the item most recently bound to this recycled holder.
         */
        private PlaylistItem selectedCategory;
        private View container;

        CategoryViewHolder(View view) {
            super(view);
            container = view.findViewById(R.id.search_category_container);
            nameView = view.findViewById(R.id.category_name);
            container.setOnClickListener(v -> {
                hideKeyboard();
                if (resultCallback != null) {
                    Logger.log("liveGameSearch", "select game = " + selectedCategory.title);
                    resultCallback.onResult(selectedCategory);
                }
                // The callback receives the item first. The hook that runs next depends on whether
                // the rows came from a search or from the feed.
                if (searching) {
                    performSearch();
                } else {
                    onSelectCategory();
                }
                dialog.dismiss();
            });
        }

        public void bind(PlaylistItem playItem) {
            // While the dialog is hidden, binding is skipped and the holder keeps the item it last
            // held.
            if (!dialog.isShowing()) {
                return;
            }
            selectedCategory = playItem;
            nameView.setText(playItem.title);
        }
    }

    private class CategoryAdapter extends RecyclerView.Adapter {
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            View view = LayoutInflater.from(context).inflate(R.layout.durec_live_search_category_item_layout, viewGroup, false);
            // View type 0 is the header produced by getItemViewType; every other type gets a
            // clickable category holder.
            if (viewType == 0) {
                return new HeaderViewHolder(view);
            } else {
                return new CategoryViewHolder(view);
            }
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // Header holders are skipped because their content never changes.
            if (getItemViewType(position) == 1) {
                ((CategoryViewHolder) holder).bind(categories.get(position));
            }
        }

        @Override
        public int getItemViewType(int position) {
            // Every item needs a non-null id, since equals is called on it; search results count
            // as well.
            return categories.get(position).id.equals("-1") ? 0 : 1;
        }

        @Override
        public int getItemCount() {
            return categories.size();
        }
    }

    private final BaseRequest.Callback<Playlist> searchCallback = new BaseRequest.Callback<Playlist>() {
        @Override
        public void onSuccess(Playlist data) {
            // Results that arrive after the dialog has closed are ignored.
            if (!dialog.isShowing()) {
                return;
            }
            List<PlaylistItem> categoryItems = data.items;
            if (categoryItems != null && categoryItems.size() > 0) {
                // Replacing the reference drops the feed's header row, so every search result
                // binds as a category unless one of them has the id "-1".
                categories = categoryItems;
                if (categoryAdapter == null) {
                    categoryAdapter = new CategoryAdapter();
                    resultList.setAdapter(categoryAdapter);
                } else {
                    categoryAdapter.notifyDataSetChanged();
                }
                showState(LiveSearchDialog.SearchState.NORMAL);
                // The list is shown first. Then a single result that passes isOtherViewers
                // triggers onAutoSelect without a tap.
                if (categories.size() == 1 && ViewerFilter.isOtherViewers(categories.get(0).description)) {
                    onAutoSelect();
                }
            } else {
                showState(LiveSearchDialog.SearchState.EMPTY);
            }
            // Runs after both a non-empty and an empty result, but not on failure.
            hideKeyboard();
        }

        @Override
        public void onFailure(String message) {
            // A failed search shows the empty state and the same connection-lost toast used by the
            // feed load.
            showState(LiveSearchDialog.SearchState.EMPTY);
            ToastUtils.showLong(context.getResources().getString(R.string.durec_server_connection_lost
                    , context.getResources().getString(appstacks.message.R.string.Base_TextAppearance_AppCompat_Widget_TextView_SpinnerItem)));
        }
    };
}
