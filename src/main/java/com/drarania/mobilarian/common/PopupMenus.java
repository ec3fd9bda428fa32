/*
 * Builds and shows popup menus anchored to a view. Two of them inflate fixed menu resources and
 * report the clicked item id, together with the caller's id, to an ItemActionListener. The third
 * builds its items from a LinkItem list and reports the chosen title to a StringSelectListener.
 * Each listener is called from the popup's click callback.
 */
package com.drarania.mobilarian.common;

import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.PopupMenu;

import com.drarania.mobilarian.R;
import com.drarania.mobilarian.common.drawer.items.LinkItem;

import java.util.List;

public class PopupMenus {

    public interface StringSelectListener {
        void onSelected(String selected);
    }

    public interface ItemActionListener {
        /**
         * itemId is the id of the clicked menu item; id is the value passed in when the menu was
         * shown.
         */
        void onItemAction(int itemId, int id);
    }

    public static void showSubscriptionMenu(View anchorView, final int id, final ItemActionListener listener) {
        PopupMenu popup = new PopupMenu(anchorView.getContext(), anchorView);
        Menu menu = popup.getMenu();
        MenuInflater inflater = popup.getMenuInflater();
        inflater.inflate(R.menu.menu_subscription, menu);

        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                listener.onItemAction(item.getItemId(), id);

                // Returns false after notifying the listener, reporting the click as not consumed
                // here.
                return false;
            }
        });

        popup.show();
    }

    public static void showPostMenu(View anchorView, final int postId, boolean isPostSelected, final ItemActionListener listener) {
        PopupMenu popup = new PopupMenu(anchorView.getContext(), anchorView);
        Menu menu = popup.getMenu();
        MenuInflater inflater = popup.getMenuInflater();
        inflater.inflate(R.menu.menu_post, menu);

        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                listener.onItemAction(item.getItemId(), postId);

                return false;
            }
        });

        popup.show();
    }

    public static void showListMenu(View anchorView, List<LinkItem> list, final StringSelectListener listener) {
        PopupMenu popup = new PopupMenu(anchorView.getContext(), anchorView);
        Menu menu = popup.getMenu();

        for (int i = 0; i < list.size(); i++) {
            // Each item uses its list index as both group id and item id, with order 0, so items
            // appear in list order.
            menu.add(i, i, 0, list.get(i).title);
        }

        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // Only the title is reported back, so LinkItems that share a title cannot be told
                // apart by the listener.
                listener.onSelected(item.getTitle().toString());

                return false;
            }
        });

        popup.show();
    }
}
