/*
 * Builds and shows a dialog listing Facebook live targets in an expandable RecyclerView: one row
 * per privacy option, then a pages header and a groups header. Tapping a header holder with sub
 * count 1 starts a pages request, whose PagesLoadCallback fills the pages header and refreshes the
 * adapter; sub count 2 toggles the groups holder. Tapping a sub-target routes it to the
 * TargetListener by holder type and value class, then dismisses the dialog, while type 5 opens the
 * group picker instead. Every dismissal passes the pending request to FacebookUtils.runCallback.
 */
package com.dorvito.screen.recorder.main.live.platforms.facebook.target;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;

import com.dorvito.capturefree.recorder.R;
import com.dorvito.screen.recorder.main.live.common.analytics.LiveReport;
import com.dorvito.screen.recorder.main.live.platforms.facebook.FacebookUtils;
import com.dorvito.screen.recorder.main.live.platforms.facebook.activity.LiveShareSettings;
import com.dorvito.screen.recorder.main.live.platforms.facebook.model.FacebookPage;
import com.dorvito.screen.recorder.main.live.platforms.facebook.model.FacebookProfile;
import com.dorvito.screen.recorder.main.live.platforms.facebook.model.PrivacyLabels;
import com.dorvito.screen.recorder.main.live.platforms.facebook.request.FacebookLiveSession;
import com.dorvito.screen.recorder.main.live.platforms.facebook.request.PendingRequest;
import com.dorvito.screen.recorder.ui.CustomDialog;
import com.dorvito.screen.recorder.ui.adapter.ExpandableAdapter;
import com.dorvito.screen.recorder.ui.adapter.ItemDelegate;
import com.dorvito.screen.recorder.ui.node.ExpandableItem;
import com.dorvito.screen.recorder.ui.target.PrimaryTarget;
import com.dorvito.screen.recorder.ui.target.PrimaryTargetHolder;
import com.dorvito.screen.recorder.ui.target.SubTarget;
import com.dorvito.screen.recorder.ui.target.SubTargetHolder;
import com.dorvito.screen.recorder.utils.Logger;

import java.util.ArrayList;
import java.util.List;

/**
 * A dialog for displaying FB target
 */
public class TargetDialog {
    /**
     * Pages header row; its subTargets are replaced by setPageItems or, after a load, by
     * PagesLoadCallback.
     */
    PrimaryTarget headerItem;
    private PrimaryTarget secondaryHeaderItem;
    /**
     * Holder of the pages header, captured on its first click and null until then, so every use of
     * it is null-checked.
     */
    PrimaryTargetHolder pagesItem;
    private PrimaryTargetHolder groupItem;
    private List items;
    private CustomDialog dialog;
    private RecyclerView recyclerView;
    ExpandableAdapter adapter;
    private Context context;
    private LiveShareSettings shareSettings;
    private Object data;
    /**
     * Handle of the latest pages request; it is run through FacebookUtils.runCallback before being
     * replaced and again when the dialog is dismissed.
     */
    private PendingRequest session;
    FacebookLiveSession host;

    /**
     * Fired when item is clicked
     */
    private PrimaryTargetHolder.PrimaryTargetListener pagesItemListener = (view, value, position, holder) -> {
        if (holder != null) {
            // A holder reporting sub count 1 is handled as the pages header and triggers a load; 2
            // is handled as the groups header and only toggles; other counts do nothing.
            if (holder.getSubCount() == 1) {
                pagesItem = holder;
                Logger.log(TAG, "mPagesItem = " + pagesItem);
                onPagesSelected();
            } else if (holder.getSubCount() == 2) {
                groupItem = holder;
                groupItem.toggle();
            }
        }
    };
    /**
     * A listener for target select events
     */
    private SubTargetHolder.SubTargetClickListener itemClickListener = (view, item, display, position, holder) -> {
        // The live id is cleared on every sub-target click, before any branch, including the
        // type-5 path that opens the group picker.
        host.setLiveId(null);
        if (holder != null && holder.getType() == 5) {
            showGroupPicker();
            return;
        }
        Logger.log(TAG, "click position = " + position + "  childCount = " + recyclerView.getChildCount());
        Logger.log(TAG, "click val = " + item + "  display = " + display);
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
        if (holder != null) {
            // Each type needs a matching value class: 1 with a String, 2 with a FacebookPage, 4
            // with a FacebookProfile. On a mismatch nothing is selected and no listener fires, yet
            // the dialog still dismisses.
            if (holder.getType() == 1 && item instanceof String) {
                holder.setSelected(true);
                if (this.listener != null) {
                    this.listener.onUserSelected(item, display);
                }
            } else if (holder.getType() == 2 && item instanceof FacebookPage) {
                holder.setSelected(true);
                if (this.listener != null) {
                    this.listener.onPageSelected(item, display);
                }
            } else if (holder.getType() == 4 && item instanceof FacebookProfile) {
                holder.setSelected(true);
                if (this.listener != null) {
                    this.listener.onGroupSelected(item, display);
                }
            }
        }
        if (dialog != null) {
            dialog.dismiss();
        }
    };
    static final String TAG = "fbltdialog";
    TargetListener listener;

    public TargetDialog(Context context, FacebookLiveSession host, Object data) {
        this.context = context;
        this.shareSettings = new LiveShareSettings();
        this.host = host;
        this.data = data;
        // Items must be built before the recycler view is set up, because the adapter is created
        // over the items list.
        final View rootView = LayoutInflater.from(this.context).inflate(R.layout.durec_live_target_dialog_layout, null);
        buildItems();
        setupRecyclerView(rootView);
        dialog = new CustomDialog.DialogBuilder(this.context)
                .setTitle(R.string.durec_live_status)
                .setView(rootView)
                .setCancelable(true)
                .setCanceledOnTouchOutside(true)
                .create();
        // Any dismissal hands the current pending request to FacebookUtils.runCallback, including
        // one that was never made, in which case session is still null.
        dialog.setOnDismissListener(dialog -> FacebookUtils.runCallback(session));
    }

    private void setupRecyclerView(View rootView) {
        recyclerView = rootView.findViewById(R.id.live_target_recycler_view);
        //layout
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(linearLayoutManager);
        //adapter
        adapter = new TargetAdapter(items);
        //expand listener
        adapter.setExpandCallback(new ExpandableAdapter.ExpandCallback() {
            @Override
            public void onItemExpanded(ExpandableItem item, int position) {
                Logger.log(TAG, "onListItemExpanded = " + position);
                scrollToExpandedItem(item, position);

            }

            @Override
            public void onItemCollapsed(ExpandableItem item, int position) {
                Logger.log(TAG, "onListItemCollapsed = " + position);
            }
        });
        //set on recycler view
        recyclerView.setAdapter(adapter);
    }

    /**
     * Scroll to the expanded item to the position
     */
    private void scrollToExpandedItem(ExpandableItem expandedItem, int position) {
        // Position counts adapter rows, while getChildAt counts laid-out child views. For a
        // level-2 item with the pages header expanded, the pages sub-target count is subtracted.
        // For example, position 9 with 4 page rows gives child 5. The result is clamped to 0
        // through childCount, and a null child means no scroll.
        int offset = position;
        if (expandedItem.getLevel() == 2
                && pagesItem != null && headerItem != null && headerItem.isExpanded()) {
            offset = offset - pagesItem.getSubTargetCount();
        }
        offset = Math.max(0, offset);
        offset = Math.min(offset, recyclerView.getChildCount());
        View view = recyclerView.getChildAt(offset);
        if (view != null) {
            recyclerView.smoothScrollBy(0, view.getTop());
        }
    }

    /**
     * Each header is skipped while null, but buildItems in the constructor creates both, so after
     * construction both lists are replaced.
     */
    public void setItems(List<SubTarget> pluginsActionList, List<SubTarget> subTargetList) {
        setPageItems(pluginsActionList);
        setGroupItems(subTargetList);
    }

    public void setPageItems(List<SubTarget> list) {
        if (headerItem != null) {
            headerItem.subTargets = list;
        }
    }

    public void setGroupItems(List<SubTarget> list) {
        if (secondaryHeaderItem != null) {
            secondaryHeaderItem.subTargets = list;
        }
    }

    /**
     * Build items for dropdown item
     */
    private void buildItems() {
        // Rebuilds items from scratch: one type-1 row per privacy option, in option order, then
        // the pages header and the groups header last. The headers are created once, reused on
        // later builds, and always start collapsed.
        items = new ArrayList();
        List<String> list = shareSettings.getPrivacyOptions();
        for (int i = 0; i < list.size(); i++) {
            SubTarget subTarget = new SubTarget();
            subTarget.value = list.get(i);
            subTarget.displayName = PrivacyLabels.getPrivacyLabel(context, list.get(i));
            subTarget.type = 1;
            items.add(subTarget);
        }

        // Headers survive rebuilds, so sub-targets already loaded into them are kept.
        if (headerItem == null) {
            headerItem = new PrimaryTarget();
            headerItem.name = context.getResources().getString(appstacks.message.R.string.Widget_AppCompat_Light_ActionBar_TabBar);
            headerItem.childCount = 1;
        }
        headerItem.setExpanded(false);
        items.add(headerItem);

        if (secondaryHeaderItem == null) {
            secondaryHeaderItem = new PrimaryTarget();
            secondaryHeaderItem.name = context.getString(R.string.durec_live_groups);
            secondaryHeaderItem.childCount = 2;
        }
        secondaryHeaderItem.setExpanded(false);
        items.add(secondaryHeaderItem);
    }

    /**
     * display group item
     */
    private void showGroupPicker() {
        GroupPickerDialog groupPickerDialog = new GroupPickerDialog(context);
        groupPickerDialog.setResultCallback(item -> {
            if (item instanceof FacebookProfile) {
                FacebookProfile group = (FacebookProfile) item;
                Logger.log(TAG, "onGroupSelected:" + group);
                if (listener != null) {
                    listener.onGroupChosen(group);
                }
            }
        });
        groupPickerDialog.show();
        LiveReport.reportLiveAddGroup();
        if (dialog != null) {
            dialog.dismiss();
        }
    }

    private class TargetAdapter extends ExpandableAdapter {
        protected TargetAdapter(List items) {
            super(items);
        }

        @Override
        public ItemDelegate<Object> createItemHolder(Object viewType) {
            // resolveViewType maps each PrimaryTarget to 1 and each SubTarget to 2; any other item
            // gets -1 and therefore no holder.
            switch ((int) viewType) {
                case 1:
                    PrimaryTargetHolder holder = new PrimaryTargetHolder();
                    holder.setListener(pagesItemListener);
                    return holder;
                case 2:
                    SubTargetHolder interceptorHolder = new SubTargetHolder();
                    // Every sub-target holder receives the dialog's data object as its extra.
                    interceptorHolder.setExtra(data);
                    interceptorHolder.setListener(itemClickListener);
                    return interceptorHolder;
                default:
                    return null;
            }
        }

        @Override
        public Object resolveViewType(Object displayItem) {
            if (displayItem instanceof PrimaryTarget) {
                return 1;
            } else if (displayItem instanceof SubTarget) {
                return 2;
            }
            return -1;
        }
    }

    /**
     * Called when Page Item is selected: loads the user's pages into the pages row.
     */
    private void onPagesSelected() {
        // A request still pending is run through runCallback before being replaced, so each click
        // on the pages header starts a fresh load.
        FacebookUtils.runCallback(session);
        session = FacebookUtils.wrapItemListCallback(new PagesLoadCallback(new DialogRef(this)));
    }

    /**
     * Collapse pages item
     */
    final void collapsePages() {
        // showLoading runs only when the holder's item is collapsed; an expanded item is left
        // unchanged, as is a missing holder or item.
        if (pagesItem != null && pagesItem.getItem() != null) {
            if (!pagesItem.getItem().isExpanded()) {
                pagesItem.showLoading();
            }
        }
    }

    /**
     * Collapse group item
     */
    final void collapseGroups() {
        if (groupItem != null && groupItem.getItem() != null) {
            if (!groupItem.getItem().isExpanded()) {
                groupItem.showLoading();
            }
        }
    }

    /**
     * Display dialog
     */
    public void show() {
        dialog.show();
    }

    /**
     * Listener for target dialog events
     */
    public interface TargetListener {

        /**
         * Fired when pages list fetched by successfully
         */
        void onPagesLoaded(List<SubTarget> pages);

        /**
         * Fired when the new list no target page matched
         */
        void onNoMatchingPage();

        /**
         * Fired when FB page is chosen
         */
        void onPageSelected(Object item, String pageName);

        /**
         * Fired when FB Group is chosen
         */
        void onGroupSelected(Object item, String name);

        /**
         * Fired when FB Group is selected as Live target
         */
        void onGroupChosen(FacebookProfile profile);


        void onUserSelected(Object item, String name);

        void onRefresh();

    }

    /**
     * Set an {@link TargetListener}
     */
    public void setListener(TargetListener listener) {
        // The listener is read at event time, so it may be set after construction; each call made
        // through it in this package is null-checked.
        this.listener = listener;
    }
}
