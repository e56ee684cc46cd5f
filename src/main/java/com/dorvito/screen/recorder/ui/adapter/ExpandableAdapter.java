/*
 * Keeps a flat list in which an expanded group item is followed directly by its children, and
 * drives a RecyclerView from that list. Row delegates report toggles through onExpand and
 * onCollapse. These splice the children into or out of the list, animate the group row's holder
 * and send notify calls so the view follows. A user expand reports the group to the ExpandCallback
 * and then collapses every other group item, so only that group stays open. The onCreateViewHolder
 * method builds its delegate from the type object that the latest getItemViewType call resolved.
 */
package com.dorvito.screen.recorder.ui.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import com.dorvito.screen.recorder.ui.node.ExpandableItem;
import com.dorvito.screen.recorder.utils.Logger;

import java.util.ArrayList;
import java.util.List;

public abstract class ExpandableAdapter extends RecyclerView.Adapter implements ExpandableDelegate.ExpandListener {

    /**
     * Flat list shown by the adapter. It is held as passed in and edited in place when groups
     * expand or collapse, and it is null when the constructor got null.
     */
    protected List<Object> items;
    private List<RecyclerView> recyclerViews;
    private ViewTypeRegistry typeRegistry = new ViewTypeRegistry();
    // type of the item last passed to getItemViewType, used by onCreateViewHolder
    private Object viewType;
    private ExpandCallback expandCallback;

    /**
     * A null list leaves items null, which getItemCount reports as zero rows.
     */
    protected ExpandableAdapter(List items) {
        recyclerViews = new ArrayList<>();
        if (items == null) {
            return;
        }
        this.items = items;
    }

    public void setExpandCallback(ExpandCallback expandCallback) {
        this.expandCallback = expandCallback;
    }

    @Override
    public int getItemCount() {
        return items == null ? 0 : items.size();
    }

    /**
     * The listener's onExpand expands the parent at that index and onCollapse collapses it. The
     * holder's toggle direction decides which one is called.
     */
    @Override
    public void onExpand(int parentIndex) {
        Object parent = items.get(parentIndex);
        if (parent instanceof ExpandableItem) {
            expandItem((ExpandableItem) parent, parentIndex, true, false);
        }
    }

    @Override
    public void onCollapse(int parentIndex) {
        // An index outside the list is printed and ignored rather than thrown.
        try {
            Object parent = items.get(parentIndex);
            if (parent instanceof ExpandableItem) {
                collapseItem((ExpandableItem) parent, parentIndex, true);
            }
        } catch (IndexOutOfBoundsException e) {
            e.printStackTrace();
        }
    }

    /**
     * Removes the children that expandItem placed right after the parent, so they must still sit
     * at parentIndex+1 onward. Removal runs from the last child back, so each remove leaves the
     * indexes still to go unchanged; a parent at 2 with three children removes 5, 4, then 3 and
     * notifies 3..5 removed. The range-changed call then rebinds every row after the parent so
     * holders get their new positions.
     */
    private void collapseItem(ExpandableItem parent, int parentIndex, boolean callback) {
        if (parent.isExpanded()) {
            List children = parent.getChildren();
            if (children != null && !children.isEmpty()) {
                notifyHolderExpanded(parentIndex, false);
                int count = children.size();
                for (int i = count - 1; i >= 0; i--) {
                    items.remove(parentIndex + i + 1);
                }

                notifyItemRangeRemoved(parentIndex + 1, count);
                parent.setExpanded(false);
                notifyItemRangeChanged(parentIndex + 1, items.size() - parentIndex - 1);
            }
            if (callback && expandCallback != null) {
                // The reported index discounts every non-ExpandableItem row before the parent.
                int expandedCountBeforePosition = countExpandedBefore(parentIndex);
                expandCallback.onItemCollapsed(parent, parentIndex - expandedCountBeforePosition);
            }
        }
    }

    /**
     * Only the first attached RecyclerView is asked for the holder. If that row is not laid out,
     * the holder is null and no animation runs, while the caller still changes the data.
     */
    private void notifyHolderExpanded(int parentIndex, boolean expanded) {
        if (recyclerViews != null && !recyclerViews.isEmpty()) {
        } else {
            return;
        }
        ItemViewHolder holder = (ItemViewHolder) recyclerViews.get(0).findViewHolderForAdapterPosition(parentIndex);
        if (holder != null) {
            try {
                ItemDelegate<Object> delegate = holder.getDelegate();
                if (delegate != null && delegate instanceof ExpandableDelegate) {
                    ExpandableDelegate expandableDelegate = (ExpandableDelegate) delegate;
                    expandableDelegate.setExpanded(expanded);
                    Logger.log("BEAdapter", "notifyItemExpandedOrCollapsed");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Each parent is found again with indexOf just before its collapse, since collapsing an
     * earlier group shifts every later position; an item no longer in the list gives -1 and is
     * skipped.
     */
    public void collapseOtherExpanded(int expandParentIndex) {
        if (items == null || items.isEmpty()) {
            return;
        }

        //查找需要关闭的parent数组
        ArrayList<Object> parentShouldClose = findExpandedItemsExcept(expandParentIndex);
        if (parentShouldClose == null || parentShouldClose.isEmpty()) {
            return;
        }

        int size = parentShouldClose.size();
        if (size > 0) {
            for (int i = 0; i < size; i++) {
                Object parent = parentShouldClose.get(i);
                int parentIndex = items.indexOf(parent);
                Logger.log("BEAdapter", "need close " + parentIndex);
                if (parentIndex >= 0) {
                    collapseItem((ExpandableItem) parent, parentIndex, false);
                }
            }
        }
    }

    /**
     * Collects every group item other than the one at expandParentIndex, expanded or not;
     * collapseItem then ignores those already collapsed.
     */
    private ArrayList<Object> findExpandedItemsExcept(int expandParentIndex) {
        int count = items.size();
        ArrayList<Object> list = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            if (i == expandParentIndex) {
                continue;
            }
            Object item = items.get(i);
            if (item instanceof ExpandableItem) {
                ExpandableItem expandableItem = (ExpandableItem) item;
                if (expandableItem.isGroup()) {
                    Logger.log("BEAdapter", "parent = " + i);
                    list.add(item);
                }
            }
        }
        Logger.log("BEAdapter", "parent should close size = " + list.size());
        return list;
    }

    /**
     * Inserts the children one at a time right after the parent, notifying each insertion, then
     * rebinds the rows after the parent so their positions stay current. For example, a parent at
     * 1 with two children in a list of four puts them at 2 and 3, and rows 2..5 are rebound. With
     * expand set, the callback fires and the other groups are collapsed.
     */
    protected void expandItem(ExpandableItem parent, int parentIndex, boolean expand, boolean initExpand) {
        if (!parent.isExpanded()) {
            List children = parent.getChildren();
            if (children != null && !children.isEmpty()) {
                parent.setExpanded(true);
                int count = children.size();
                for (int i = 0; i < count; i++) {
                    Object child = children.get(i);
                    items.add(parentIndex + i + 1, child);
                    notifyItemInserted(parentIndex + i + 1);
                }
                if (parentIndex != items.size() - 1) {
                    notifyItemRangeChanged(parentIndex + 1, items.size() - parentIndex - 1);
                }
            }

            if (expand && expandCallback != null) {
                int expandedCountBeforePosition = countExpandedBefore(parentIndex);
                expandCallback.onItemExpanded(parent, parentIndex - expandedCountBeforePosition);
                Logger.log("BEAdapter", "parentIndex = " + parentIndex + " expandedCountBeforePosition = " + expandedCountBeforePosition);
                collapseOtherExpanded(parentIndex);
            }
        }
    }

    /**
     * Counts the rows before parentIndex that are not ExpandableItem instances. With items
     * [header, group, header, group], parentIndex 3 gives 2, so the callback reports index 1.
     */
    private int countExpandedBefore(int parentIndex) {
        if (parentIndex == 0) {
            return 0;
        }
        int count = 0;
        for (int i = 0; i < parentIndex; i++) {
            Object item = getItem(i);
            if (!(item instanceof ExpandableItem)) {
                count++;
            }
        }
        return count;
    }

    /**
     * Returns null for a position outside the list instead of throwing.
     */
    protected Object getItem(int position) {
        return position >= 0 && position < items.size() ? items.get(position) : null;
    }

    @Deprecated
    @Override
    public int getItemViewType(int position) {
        // Stores the resolved type object for onCreateViewHolder to read back; the int handed to
        // RecyclerView is whatever typeRegistry.register gives for that object.
        viewType = resolveViewType(items.get(position));
        return typeRegistry.register(viewType);
    }

    public Object resolveViewType(Object item) {
        // Returns -1 for every item unless a subclass overrides it, so by default all rows share
        // one type.
        return -1;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The int parameter is not read; the delegate is built from the type object stored by the
        // latest getItemViewType call.
        Logger.log("BEAdapter", "mItemType = " + this.viewType);
        return new ItemViewHolder(parent.getContext(), parent, createItemHolder(this.viewType));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ItemViewHolder itemViewHolder = (ItemViewHolder) holder;
        Object item = items.get(position);
        // Group rows get this adapter as their expand listener, which requires their delegate to
        // be an ExpandableDelegate.
        if (item instanceof ExpandableItem) {
            ((ExpandableDelegate)itemViewHolder.getDelegate()).setListener(this);
        }
        itemViewHolder.getDelegate().bind(items.get(position), position);
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        // Attached views are kept so notifyHolderExpanded can find the holder of a toggled group.
        recyclerViews.add(recyclerView);
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
        recyclerViews.remove(recyclerView);
    }

    /**
     * Subclasses build the row delegate for a type object returned by resolveViewType.
     */
    public abstract ItemDelegate<Object> createItemHolder(Object viewType);

    /**
     * Each index passed here is the parent's list position minus the non-ExpandableItem rows
     * before it.
     */
    public interface ExpandCallback {
        void onItemExpanded(ExpandableItem item, int parentIndexAfterExpand);

        void onItemCollapsed(ExpandableItem item, int parentIndexAfterCollapse);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }
}
