package com.drarania.mobilarian.common.drawer.items;

import java.util.List;

/**
 * A drawer row; a row with sub-items opens them in a popup instead of navigating.
 */
public class ListItem {
    private String title;
    /**
     * The list is kept, not copied. It is empty, not null, when the row comes from ListItemFactory
     * or SpacingItem.
     */
    private List<LinkItem> subItems;

    public ListItem(String title, List<LinkItem> subItems) {
        this.title = title;
        this.subItems = subItems;
    }

    public String getTitle() {
        return title;
    }

    public List<LinkItem> getSubItems() {
        return subItems;
    }
}
