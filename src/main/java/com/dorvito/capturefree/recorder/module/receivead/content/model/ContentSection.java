/*
 * Turns a flat list of content items into rows for a sectioned list. Each row is either a header
 * carrying a title or a wrapper around one ContentItem, told apart by isHeader.
 */
package com.dorvito.capturefree.recorder.module.receivead.content.model;

import java.util.ArrayList;
import java.util.List;

public class ContentSection {

    private boolean isHeader;
    private String headerTitle;

    private ContentItem item;

    public ContentSection(ContentItem item) {
        this.item = item;
        isHeader = false;
    }

    public ContentSection(String title) {
        this.headerTitle = title;
        isHeader = true;
    }

    public String getTitle() {
        // Item rows report their item's type, and header rows report their header title.
        return item != null ? item.type : headerTitle;
    }

    public ContentItem getItem() {
        return item;
    }

    public boolean isHeader() {
        return isHeader;
    }

    /**
     * Keeps only SALE and IMPRESSION items, SALE section first, each group preceded by its header
     * and kept in input order. A type with no items gets no header. Example: [IMPRESSION a, SALE
     * b, SALE c] becomes [SALE header, b, c, IMPRESSION header, a].
     */
    public static List<ContentSection> groupByType(List<ContentItem> items) {
        List<ContentSection> list = new ArrayList<>();
        List<ContentSection> group = new ArrayList<>();

        for (ContentItem item : items) {
            if ("SALE".equals(item.type)) {
                group.add(new ContentSection(item));
            }
        }
        if (!group.isEmpty()) {
            list.add(new ContentSection("SALE"));
            list.addAll(group);
        }

        group = new ArrayList<>();
        for (ContentItem item : items) {
            if ("IMPRESSION".equals(item.type)) {
                group.add(new ContentSection(item));
            }
        }
        if (!group.isEmpty()) {
            list.add(new ContentSection("IMPRESSION"));
            list.addAll(group);
        }
        return list;
    }
}
