/*
 * Leaf entry under a group: it has no children, reports isGroup false and reuses the expanded flag
 * as its selected state. The value field holds data whose kind depends on type, which
 * SubTargetHolder reads as a String, page, profile or drawable resource.
 */
package com.dorvito.screen.recorder.ui.target;

import com.dorvito.screen.recorder.ui.node.ExpandableItem;

import java.util.List;

public class SubTarget implements ExpandableItem {

    public Object value;
    public int type;
    public boolean selected = false;
    public String displayName;

    public SubTarget() {
    }

    public SubTarget(String displayName, int type, Object value) {
        this.displayName = displayName;
        this.type = type;
        this.value = value;
    }

    @Override
    public List<?> getChildren() {
        // Null children mean expandItem and collapseItem never splice rows for it.
        return null;
    }

    @Override
    public boolean isExpanded() {
        return selected;
    }

    @Override
    public void setExpanded(boolean expanded) {
        this.selected = expanded;
    }

    @Override
    public int getLevel() {
        return type;
    }

    @Override
    public String toString() {
        return "SubTarget{" +
                " name=" + value +"  displayName = " + displayName +
                '}';
    }

    @Override
    public boolean isGroup() {
        return false;
    }

}
