/*
 * Lets the user search Facebook groups by keyword and pick one, checking the pick with an auth
 * request before handing it to resultCallback. search stores each non-empty list of
 * FacebookProfile in groups, which the adapter and its view holders render directly. Tapping a row
 * sets the shared joining flag and marks that profile enabled to show its spinner, until the auth
 * reply either dismisses the dialog or calls clearSelection. Every async callback first checks
 * dialog.isShowing, so replies that arrive after the dialog closes change nothing.
 */
package com.dorvito.screen.recorder.main.live.platforms.facebook.target;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import appstacks.message.R;

import com.dorvito.capturefree.recorder.ImageLoader;
import com.dorvito.screen.recorder.main.live.common.analytics.LiveReport;
import com.dorvito.screen.recorder.main.live.common.ui.dialog.LiveSearchDialog;
import com.dorvito.screen.recorder.main.live.platforms.facebook.FacebookUtils;
import com.dorvito.screen.recorder.main.live.platforms.facebook.model.FacebookProfile;
import com.dorvito.screen.recorder.main.live.platforms.facebook.request.PendingRequest;
import com.dorvito.screen.recorder.ui.ToastUtils;
import com.dorvito.screen.recorder.utils.Logger;

import java.util.List;

public class GroupPickerDialog extends LiveSearchDialog {

    /**
     * Set while one auth request is in flight; the click handler ignores taps while it is true, so
     * at most one row is joining at a time across the whole list.
     */
    private boolean joining;

    /**
     * Latest non-empty search result, shared by the adapter, the holders and the lookup helpers;
     * null until the first results arrive, and an empty or null result leaves the previous list in
     * place.
     */
    private List<FacebookProfile> groups;
    /**
     * Created on the first non-empty result, so clearSelection and the click handler can only run
     * once results have been shown.
     */
    private GroupAdapter adapter;

    /**
     * Handle of the newest search; only this one is reachable from performSearch, because each
     * search overwrites it.
     */
    private PendingRequest searchRequest;
    /**
     * Handle of the newest join request; the click handler passes the previous one to
     * FacebookUtils.runCallback before replacing it.
     */
    private PendingRequest joinRequest;

    public GroupPickerDialog(Context context) {
        super(context);
    }

    @Override
    protected void initContext(Context context) {
        // Assigns the four resource fields inherited from LiveSearchDialog: title, empty-state
        // prompt, search hint and empty-state icon.
        titleRes = R.string.Base_Widget_AppCompat_Button_Borderless;
        promptRes = com.dorvito.capturefree.recorder.R.string.durec_no_group;
        searchHintRes = R.string.Widget_AppCompat_Button_ButtonBar_AlertDialog;
        emptyIconRes = com.dorvito.capturefree.recorder.R.drawable.durec_no_group_icon;
    }

    @Override
    protected void onDialogDismissed(DialogInterface dialog){
        // On close, both pending handles go to FacebookUtils.runCallback; the callbacks' own
        // isShowing checks also keep late replies away from the views.
        performSearch();
    }

    @Override
    protected void beforeSearch() {
        Logger.log("fbagdialog", "facebook prepareSearch");
        // Reports the search, then passes any earlier search and join handles, either of which may
        // be null, to runCallback.
        LiveReport.reportGroupSearch();
        performSearch();
    }

    @Override
    protected void search(String keyword) {
        Logger.log("fbagdialog", "facebook startSearch:" + keyword);
        // Results arrive through onVideoList as a list of profiles; the returned handle replaces
        // searchRequest.
        searchRequest = FacebookUtils.wrapVideoListCallback(keyword, new FacebookUtils.VideoListCallback() {
            @Override
            public void onVideoList(List<FacebookProfile> videos) {
                // A reply that arrives after the dialog closed is dropped, so no views of a
                // dismissed dialog are touched.
                if (!dialog.isShowing()) {
                    return;
                }

                // A null or empty list shows the empty state but keeps the old groups; for
                // example, a keyword with zero matches reports no result while the adapter still
                // holds the earlier profiles.
                if (videos != null && videos.size() > 0) {
                    groups = videos;

                    // The first result creates and attaches the adapter; later results only notify
                    // it, since it reads groups directly.
                    if (adapter == null) {
                        adapter = new GroupAdapter();
                        resultList.setAdapter(adapter);
                    } else {
                        adapter.notifyDataSetChanged();
                    }

                    showState(SearchState.NORMAL);
                } else {
                    showState(SearchState.EMPTY);
                    LiveReport.reportGroupSearchNoResult();
                }

                hideKeyboard();
            }

            @Override
            public void onDone() {
                if (!dialog.isShowing()) {
                    return;
                }

                // onDone always ends in the empty state, the same as a reply with no profiles.
                showState(SearchState.EMPTY);

                hideKeyboard();
            }

            @Override
            public void onFinish() {
            }
        });
    }

    @Override
    protected void onSearchTextCleared() {
        Logger.log("fbagdialog", "facebook onSearchContentChanged");
        LiveReport.reportGroupNameEnter();
    }

    /**
     * Starts no request itself; it only hands searchRequest and joinRequest, either of which may
     * be null, to FacebookUtils.runCallback.
     */
    private void performSearch() {
        FacebookUtils.runCallback(searchRequest);
        FacebookUtils.runCallback(joinRequest);
    }

    /**
     * Releases the joining lock and clears enabled on every profile so each row shows its add icon
     * again; it needs groups and adapter to be set, which holds once any row could be tapped.
     */
    private void clearSelection() {
        joining = false;

        for (FacebookProfile video : groups) {
            video.enabled = false;
        }

        adapter.notifyDataSetChanged();
    }

    /**
     * Linear scan by profileId with TextUtils.equals, so two null ids match; for id b in the list
     * [a, b, c] it returns 1, and for an id not in the list it returns -1.
     */
    private int indexOfGroup(String profileId) {
        for (int i = 0; i < groups.size(); i++) {
            if (TextUtils.equals(profileId, groups.get(i).profileId)) {
                return i;
            }
        }

        return -1;
    }

    /**
     * Same scan as indexOfGroup but returns the profile itself, or null when the id is not in the
     * current list; that null is what resultCallback then receives.
     */
    private FacebookProfile findGroup(String profileId) {
        for (FacebookProfile video : groups) {
            if (TextUtils.equals(video.profileId, profileId)) {
                return video;
            }
        }

        return null;
    }

    private class GroupAdapter extends RecyclerView.Adapter {
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Inflated against parent for its layout params but not attached, because RecyclerView
            // attaches the row itself.
            View view = LayoutInflater.from(context).inflate(com.dorvito.capturefree.recorder.R.layout.durec_live_add_group_item_layout, parent, false);
            return new GroupViewHolder(view);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            ((GroupViewHolder) holder).bind(groups.get(position));
        }

        @Override
        public int getItemCount() {
            // groups is non-null here because the adapter is only created after a non-empty result
            // has been stored.
            return groups.size();
        }
    }

    private class GroupViewHolder extends RecyclerView.ViewHolder {

        private View addContainer;
        private ImageView avatarView;
        private TextView nameView;
        private ImageView addIcon;
        private ProgressBar loadingView;

        /**
         * Profile last bound to this recycled holder; the click handler reads it at click time, so
         * it acts on whichever row the holder shows now.
         */
        private FacebookProfile item;

        public GroupViewHolder(View itemView) {
            super(itemView);

            addContainer = itemView.findViewById(com.dorvito.capturefree.recorder.R.id.add_group_container);
            avatarView = (ImageView) itemView.findViewById(com.dorvito.capturefree.recorder.R.id.group_avatar);
            nameView = (TextView) itemView.findViewById(com.dorvito.capturefree.recorder.R.id.group_name);
            addIcon = (ImageView) itemView.findViewById(com.dorvito.capturefree.recorder.R.id.group_add_icon);
            loadingView = (ProgressBar) itemView.findViewById(com.dorvito.capturefree.recorder.R.id.group_loading);

            addContainer.setOnClickListener(v -> {
                // A tap is ignored while any join is pending, not just one on this row.
                if (joining) {
                    return;
                }

                if (item != null) {
                    // Marks the row as joining and redraws only that row so its spinner shows; the
                    // index is looked up by id because the holder keeps no position.
                    joining = true;
                    item.enabled = true;
                    adapter.notifyItemChanged(indexOfGroup(item.profileId));

                    FacebookUtils.runCallback(joinRequest);
                    // The auth reply drives the rest: on success the group goes to resultCallback
                    // and the dialog closes, while a failed reply, onDone and onCancel each call
                    // clearSelection and show a toast.
                    joinRequest = FacebookUtils.wrapAuthCallback(item.profileId, new FacebookUtils.AuthCallback() {
                        @Override
                        public void onAuthResult(boolean authorization, String profileId) {
                            if (!dialog.isShowing()) {
                                return;
                            }

                            if (authorization) {
                                // Success clears only the lock and leaves the row's spinner in
                                // place, since the dialog is dismissed right after.
                                joining = false;

                                if (resultCallback != null) {
                                    // The group is looked up by the id in the reply rather than by
                                    // item, which this holder may have rebound since the tap.
                                    resultCallback.onResult(findGroup(profileId));
                                }

                                dialog.dismiss();

                                LiveReport.reportGroupResultClick("suc");
                            } else {
                                clearSelection();

                                ToastUtils.showLong(com.dorvito.capturefree.recorder.R.string.durec_no_permission_to_live_in_group);

                                LiveReport.reportGroupResultClick("fail");
                            }
                        }

                        @Override
                        public void onDone() {
                            if (!dialog.isShowing()) {
                                return;
                            }

                            clearSelection();

                            ToastUtils.showLong(R.string.Widget_AppCompat_RatingBar_Indicator);
                        }

                        @Override
                        public void onCancel() {
                            if (!dialog.isShowing()) {
                                return;
                            }

                            clearSelection();

                            ToastUtils.showLong(R.string.Widget_Design_ScrimInsetsFrameLayout);
                        }

                        @Override
                        public void onFinish() {
                        }
                    });
                }
            });
        }

        public void bind(FacebookProfile item) {
            // While the dialog is closed, binding is skipped and the holder keeps its old views
            // and item.
            if (!dialog.isShowing()) {
                return;
            }

            this.item = item;

            // The default small icon is used both while the avatar loads and when loading fails.
            ImageLoader.with(context).load(item.avatarUrl)
                    .placeholder(com.dorvito.capturefree.recorder.R.drawable.durec_live_default_icon_small)
                    .error(com.dorvito.capturefree.recorder.R.drawable.durec_live_default_icon_small).into(avatarView);
            nameView.setText(item.name);

            // enabled marks the row being joined: it swaps the add icon for the progress spinner.
            if (item.enabled) {
                addIcon.setVisibility(View.GONE);
                loadingView.setVisibility(View.VISIBLE);
            } else {
                addIcon.setVisibility(View.VISIBLE);
                loadingView.setVisibility(View.GONE);
            }
        }
    }
}
