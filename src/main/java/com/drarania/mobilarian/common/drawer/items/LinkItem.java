package com.drarania.mobilarian.common.drawer.items;

/**
 * A sub-item of a drawer row, shown in the row's popup menu.
 */
public class LinkItem {
    /**
     * This is a public field holding only a title; the entry carries no target of its own.
     */
    public String title;

    public LinkItem(String title) {
        this.title = title;
    }
}
