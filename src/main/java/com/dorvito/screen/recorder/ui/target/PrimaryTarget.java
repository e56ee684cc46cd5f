/*
 * Group entry whose children are its subTargets list. It starts collapsed, keeps its expanded flag
 * in a public field and reports isGroup true, so the adapter collapses it when another group
 * opens.
 */
package com.dorvito.screen.recorder.ui.target;

import com.dorvito.screen.recorder.ui.node.ExpandableItem;

import java.util.List;

public class PrimaryTarget implements ExpandableItem {
    public String name;
    public List<SubTarget> subTargets;
    public int childCount;
    public boolean expanded = false;

    @Override
    public List<?> getChildren() {
        return subTargets;
    }

    @Override
    public boolean isExpanded() {
        return expanded;
    }

    @Override
    public void setExpanded(boolean expanded) {
        this.expanded = expanded;
    }

    @Override
    public int getLevel() {
        // The level is the childCount field, which is set apart from the subTargets list.
        return childCount;
    }

    @Override
    public String toString() {
        return "PrimaryTarget{" +
                " name=" + name +
                '}';
    }

    @Override
    public boolean isGroup() {
        return true;
    }
}
