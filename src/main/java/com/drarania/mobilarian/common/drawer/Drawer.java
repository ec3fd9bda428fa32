package com.drarania.mobilarian.common.drawer;

import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;

/**
 * The navigation drawer built by DrawerBuilder; the menu sits at the start edge.
 */
public class Drawer {
    private DrawerLayout drawerLayout;

    /**
     * The constructor is package-private, so only DrawerBuilder creates a Drawer.
     */
    Drawer(DrawerLayout drawerLayout) {
        this.drawerLayout = drawerLayout;
    }

    public void close() {
        close(true);
    }

    /**
     * With animate false, the drawer snaps shut at once.
     */
    public void close(boolean animate) {
        drawerLayout.closeDrawer(GravityCompat.START, animate);
    }

    /**
     * Only the start-edge drawer is checked, which is where DrawerBuilder places the menu.
     */
    public boolean isOpen() {
        return drawerLayout.isDrawerOpen(GravityCompat.START);
    }
}
