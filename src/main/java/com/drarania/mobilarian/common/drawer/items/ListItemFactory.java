/*
 * Creates drawer rows. The title-only form gives an empty sub-item list, so that row has nothing
 * for a popup to show.
 */
package com.drarania.mobilarian.common.drawer.items;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class ListItemFactory {

    public static ListItem create(Context context, String title) {
        return create(context, title, new ArrayList<LinkItem>());
    }

    public static ListItem create(Context context, String title, List<LinkItem> subItems) {
        return new ListItem(title, subItems);
    }
}
