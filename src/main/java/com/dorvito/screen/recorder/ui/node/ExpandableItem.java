/*
 * Contract for a tree node shown as a list row: a group flag, a depth level, an expanded flag that
 * callers can change, and a list of children.
 */
package com.dorvito.screen.recorder.ui.node;

import java.util.List;

public interface ExpandableItem {

    boolean isGroup();

    int getLevel();

    boolean isExpanded();

    void setExpanded(boolean expanded);

    List<?> getChildren();

}
