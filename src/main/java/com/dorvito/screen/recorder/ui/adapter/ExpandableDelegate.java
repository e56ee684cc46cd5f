/*
 * Adapter delegate for rows that can expand and collapse. bind records the row position and keeps
 * the data when it is an ExpandableItem. toggle acts only when that item has a non-empty child
 * list, and it picks collapse or expand from the item's own expanded flag. Each branch updates the
 * row through setExpanded and then reports the position to the listener. Both branches do nothing
 * until a listener is set.
 */
package com.dorvito.screen.recorder.ui.adapter;

import com.dorvito.screen.recorder.ui.node.ExpandableItem;

public abstract class ExpandableDelegate extends ItemDelegate {

    /**
     * Stays -1 until bind is first called.
     */
    private int position = -1;
    private ExpandableItem item;
    private ExpandListener listener;

    @Override
    public void bind(Object o, int pos) {
        position = pos;
        if (o instanceof ExpandableItem) {
            // Data that is not an ExpandableItem leaves the previously bound item in place, while
            // the position is still updated.
            this.item = (ExpandableItem) o;
        }
    }

    public ExpandableItem getItem() {
        return item;
    }

    public int getPosition() {
        return position;
    }

    public void setListener(ExpandListener listener) {
        this.listener = listener;
    }

    public abstract void setExpanded(boolean isExpanded);

    protected void expand() {
        if (listener != null) {
            setExpanded(true);
            listener.onExpand(position);
        }
    }

    protected void collapse() {
        if (listener != null) {
            setExpanded(false);
            listener.onCollapse(position);
        }
    }

    public void toggle() {
        if (item != null && item.getChildren() != null && !item.getChildren().isEmpty()) {
            // The current state is read from the bound item, not kept in this delegate.
            if (getItem().isExpanded()) {
                collapse();
            } else {
                expand();
            }
        }
    }

    /**
     * Notified with the item's position when it is expanded or collapsed.
     */
    public interface ExpandListener {

        void onCollapse(int position);

        void onExpand(int position);
    }

}
