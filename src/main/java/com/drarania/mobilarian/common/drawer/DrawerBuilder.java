/*
 * Moves the activity's content view into a new DrawerLayout, with the inflated menu layout as a
 * start-edge drawer, and puts the DrawerLayout where the content was. The with methods only record
 * settings; build applies them, links an ActionBarDrawerToggle to the toolbar and returns a Drawer
 * wrapping the layout.
 */
package com.drarania.mobilarian.common.drawer;

import android.app.Activity;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;

import com.drarania.mobilarian.R;

/**
 * Wraps the activity's content view in a DrawerLayout with the menu layout beside it. build() must
 * run after setContentView.
 */
public class DrawerBuilder {
    private Activity activity;
    private Toolbar toolbar;
    private boolean menuOpened, savedState;
    private int menuLayout;

    public DrawerBuilder(Activity activity) {
        this.activity = activity;
    }

    /**
     * The toolbar's navigation icon toggles the drawer.
     */
    public DrawerBuilder withToolbar(Toolbar toolbar) {
        this.toolbar = toolbar;
        return this;
    }

    public DrawerBuilder withMenuOpened(boolean menuOpened) {
        this.menuOpened = menuOpened;
        return this;
    }

    /**
     * Whether the drawer keeps its open state when the activity is recreated.
     */
    public DrawerBuilder withSavedState(boolean savedState) {
        this.savedState = savedState;
        return this;
    }

    public DrawerBuilder withMenuLayout(int menuLayout) {
        this.menuLayout = menuLayout;
        return this;
    }

    public Drawer build() {
        // The view set by setContentView is the first child of the frame. It is detached first
        // because a view can have only one parent.
        ViewGroup contentFrame = (ViewGroup) activity.findViewById(android.R.id.content);
        View content = contentFrame.getChildAt(0);
        contentFrame.removeView(content);

        DrawerLayout drawerLayout = new DrawerLayout(activity);
        // A fixed id lets the framework save and restore this layout's state; savedState decides
        // whether it does.
        drawerLayout.setId(R.id.drawer_layout);
        drawerLayout.setSaveEnabled(savedState);
        // Content must go in first, since DrawerLayout treats the child without a gravity as the
        // main content.
        drawerLayout.addView(content, new DrawerLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Inflating against drawerLayout without attaching gives the menu
        // DrawerLayout.LayoutParams, which the cast below needs.
        View menu = activity.getLayoutInflater().inflate(menuLayout, drawerLayout, false);
        ((DrawerLayout.LayoutParams) menu.getLayoutParams()).gravity = GravityCompat.START;
        drawerLayout.addView(menu);
        contentFrame.addView(drawerLayout);

        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(activity, drawerLayout, toolbar,
                R.string.drawer_open, R.string.drawer_close);
        drawerLayout.addDrawerListener(toggle);
        toggle.syncState();
        // The drawer opens without animation, so the menu is already showing when the screen
        // appears.
        if (menuOpened) drawerLayout.openDrawer(menu, false);
        return new Drawer(drawerLayout);
    }
}
