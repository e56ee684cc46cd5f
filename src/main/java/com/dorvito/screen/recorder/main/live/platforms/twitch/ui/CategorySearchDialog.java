/*
 * Lets the user search categories by text and pick one from a list. search sends a
 * TwitchApi.searchGame request tagged "twigaseadialog". searchCallback then fills the games field
 * and the RecyclerView. A tap on a row passes that row's StreamInfo to the base dialog's
 * resultCallback and closes the dialog. Requests under the tag are cancelled before each new
 * search and when the dialog is dismissed. The adapter reads the games field directly, so
 * replacing that list and notifying is what refreshes the rows.
 */
package com.dorvito.screen.recorder.main.live.platforms.twitch.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.dorvito.capturefree.recorder.R;
import com.dorvito.screen.recorder.main.live.common.analytics.LiveReport;
import com.dorvito.screen.recorder.main.live.common.ui.dialog.LiveSearchDialog;
import com.dorvito.screen.recorder.main.live.platforms.twitch.TwitchApi;
import com.dorvito.screen.recorder.main.live.platforms.twitch.twitchconfig.LiveRequestQueue;
import com.dorvito.screen.recorder.main.live.platforms.twitch.twitchgame.StreamInfo;
import com.dorvito.screen.recorder.utils.Logger;

import java.util.List;

public class CategorySearchDialog extends LiveSearchDialog {
    /**
     * Replaced only by a non-empty search result; an empty or failed search leaves the previous
     * list in place.
     */
    private List<StreamInfo> games;
    private CategoryAdapter adapter;

    public CategorySearchDialog(Context context) {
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
    protected void onDialogDismissed(DialogInterface dialog) {
        Logger.log("twigaseadialog", "twitch search dialog dismiss");
        // Cancels requests still pending under this tag once the dialog closes.
        LiveRequestQueue.cancelAll("twigaseadialog");
    }

    @Override
    protected void beforeSearch() {
        Logger.log("twigaseadialog", "facebook prepareSearch");
        LiveReport.reportLiveCategorySearch("Twitch");
    }

    private TwitchApi.SearchGameCallback searchCallback = new TwitchApi.SearchGameCallback() {
        @Override
        public void onGamesLoaded(List<StreamInfo> gameList) {
            // Results that arrive after the dialog has closed are dropped.
            if (!dialog.isShowing()) {
                return;
            }

            if (gameList != null && gameList.size() > 0) {
                games = gameList;
                // The adapter is created and attached on the first non-empty result. Later results
                // only need a refresh, because the adapter reads games directly.
                if (adapter == null) {
                    adapter = new CategoryAdapter();
                    resultList.setAdapter(adapter);
                } else {
                    adapter.notifyDataSetChanged();
                }
                showState(SearchState.NORMAL);
            } else {
                // A null or empty list switches to the EMPTY state without clearing the old rows.
                showState(SearchState.EMPTY);
            }
            hideKeyboard();
        }

        @Override
        public void onError(int code, VolleyError error) {
            // On an error the NORMAL state is shown, so any earlier results stay visible.
            showState(SearchState.NORMAL);
        }
    };

    @Override
    protected void search(String query) {
        // Cancels the previous query's request first, so only the latest query is left pending
        // under the tag.
        LiveRequestQueue.cancelAll("twigaseadialog");
        TwitchApi.searchGame(query, "twigaseadialog", searchCallback);
    }

    @Override
    protected void onSearchTextCleared() {
        Logger.log("twigaseadialog", "twitch onSearchContentChanged");
    }

    private class CategoryViewHolder extends RecyclerView.ViewHolder {
        private StreamInfo game;
        private View container;
        private TextView nameView;

        public CategoryViewHolder(View itemView) {
            super(itemView);
            container = itemView.findViewById(R.id.search_category_container);
            nameView = (TextView) itemView.findViewById(R.id.category_name);

            container.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The pick is reported and passed on only when a game is bound and a result
                    // callback is set, but the dialog closes on every tap.
                    if (CategoryViewHolder.this.game != null && resultCallback != null) {
                        Logger.log("twigaseadialog", "select game = " + CategoryViewHolder.this.game.title);
                        LiveReport.reportLiveCategoryAdd("Twitch");
                        resultCallback.onResult(CategoryViewHolder.this.game);
                    }
                    dialog.dismiss();
                }
            });
        }

        public void bind(StreamInfo game) {
            // When the dialog is no longer showing, binding is skipped and the holder keeps its
            // previous game and text.
            if (!dialog.isShowing()) {
                return;
            }
            this.game = game;
            nameView.setText(game.title);
        }
    }

    private class CategoryAdapter extends RecyclerView.Adapter<CategoryViewHolder> {

        @Override
        public CategoryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(context).inflate(R.layout.durec_live_search_category_item_layout, parent, false);
            return new CategoryViewHolder(itemView);
        }

        @Override
        public void onBindViewHolder(CategoryViewHolder holder, int position) {
            // games is non-null here, because the adapter is only created after a non-empty list
            // has been stored.
            holder.bind(games.get(position));
        }

        @Override
        public int getItemCount() {
            return games.size();
        }
    }
}
