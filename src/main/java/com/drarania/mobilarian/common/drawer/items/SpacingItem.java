package com.drarania.mobilarian.common.drawer.items;

import java.util.ArrayList;

/**
 * An empty drawer row of the given height in dp.
 */
public class SpacingItem extends ListItem {
    private int height;

    public SpacingItem(int height) {
        // An empty title and no sub-items; the adapter draws this as a blank view.
        super("", new ArrayList<LinkItem>());
        this.height = height;
    }

    public int getHeight() {
        return height;
    }
}
