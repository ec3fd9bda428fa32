/*
 * Builds the shared main screen: a toolbar, a side drawer whose RecyclerView lists ListItem
 * entries, a drawer header that swaps login and logout rows, and a search view with a dimming
 * tint. onCreate prepares the database and a default base address in settings, then runs the setup
 * steps in a fixed order and ends with loadSession, so a subclass gets a ready adapter and header.
 * Navigation, search, session and login hooks are empty here and MainActivity overrides them.
 * Drawer clicks reach onNavigate and submitted queries reach onSearchQuery; fragments either
 * replace the container or stack on the back stack.
 */
package com.drarania.mobilarian;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.ads.MobileAds;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.drarania.mobilarian.base.ExtraKeys;
import com.drarania.mobilarian.common.PopupMenus;
import com.drarania.mobilarian.common.drawer.Drawer;
import com.drarania.mobilarian.common.drawer.DrawerBuilder;
import com.drarania.mobilarian.common.drawer.items.ListItem;
import com.drarania.mobilarian.common.drawer.items.ListItemAdapter;
import com.drarania.mobilarian.common.drawer.items.ListItemFactory;
import com.drarania.mobilarian.common.drawer.items.SpacingItem;
import com.drarania.mobilarian.database.DatabaseHelper;
import com.miguelcatalan.materialsearchview.MaterialSearchView;

import java.util.ArrayList;
import java.util.List;

public class BaseActivity extends AppCompatActivity implements View.OnClickListener, ListItemAdapter.ItemClickListener {

    /**
     * Title of the start screen; MainActivity compares navigation and toolbar titles against it.
     */
    public final String homeTitle = "Home";
    private Toolbar toolbar;
    private Drawer drawer;
    private ListItemAdapter adapter;
    /**
     * The adapter made in initNavigationMenu holds this same list, so items added after setup must
     * go through addListItem to keep the view in step.
     */
    private List<ListItem> items = new ArrayList<>();
    private TextView userNameView;
    private LinearLayout loginLayout;
    private LinearLayout userLayout;
    private LinearLayout logoutLayout;
    private MaterialSearchView searchView;
    /**
     * Every submitted query, kept for the life of the activity.
     */
    private ArrayList<String> searchSuggestions = new ArrayList<>();
    private View tintView;
    private FirebaseAnalytics analytics;

    /**
     * Appends the title, repeats included, and then hands the whole list to the search view as an
     * array, so the suggestions grow with each submit; searchView must already be set.
     */
    private void addSearchSuggestion(String title) {
        searchSuggestions.add(title);
        searchView.setSuggestions(searchSuggestions.toArray(new String[searchSuggestions.size()]));
    }

    /**
     * searchView stays null until this runs, so isSearchOpen and closeSearch need it first;
     * MainActivity calls it from onCreateOptionsMenu.
     */
    public void setupSearchView(MenuItem searchMenuItem) {
        tintView = findViewById(R.id.tint_main);
        // Tapping the tint closes the search, which then hides the tint through
        // onSearchViewClosed.
        tintView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                searchView.closeSearch();
            }
        });
        searchView = (MaterialSearchView) findViewById(R.id.search_view);
        searchView.setMenuItem(searchMenuItem);
        searchView.setOnQueryTextListener(new MaterialSearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextChange(String s) {
                return false;
            }

            @Override
            public boolean onQueryTextSubmit(String s) {
                // The suggestion is recorded before the subclass handles the query.
                addSearchSuggestion(s);
                onSearchQuery(s);
                return false;
            }
        });
        searchView.setOnSearchViewListener(new MaterialSearchView.SearchViewListener() {
            @Override
            public void onSearchViewShown() {
                // The tint is visible only while the search view is shown.
                tintView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onSearchViewClosed() {
                tintView.setVisibility(View.GONE);
            }
        });
        searchView.setHint("Search");
        searchView.setHintTextColor(getResources().getColor(R.color.colorPrimaryDark));
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The tables of mobi.db are made before any cache opens it, and the forum address is set
        // unless one is saved.
        new DatabaseHelper(this).close();
        SharedPreferences settings = getSharedPreferences(ExtraKeys.SETTINGS_KEY, MODE_PRIVATE);
        if (settings.getString(ExtraKeys.BASE_KEY, null) == null)
            settings.edit().putString(ExtraKeys.BASE_KEY, getString(R.string.forum_base)).apply();
        // The steps below depend on their order: the drawer needs the toolbar, addListItem needs
        // the adapter from initNavigationMenu, updateUserState needs the header views, and
        // loadSession runs last because MainActivity's version uses all three.
        setContentView(R.layout.activity_main);
        initToolbar();
        loadDrawerItems();
        initNavigationMenu();
        initDrawerHeader();
        initAnalytics();
        initAdmob();
        loadSession();
    }

    private void initToolbar() {
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(homeTitle);
        // Sets the Toolbar to act as the ActionBar for this Activity window.
        setSupportActionBar(toolbar);
    }

    /**
     * Builds the drawer around the toolbar, closed and without saved state, then seeds the list
     * with a spacing item of 20 and the Home entry, so Home sits at index 1. The adapter does not
     * exist yet, so items are added straight to the list.
     */
    protected void loadDrawerItems() {
        DrawerBuilder drawerBuilder = new DrawerBuilder(this);
        drawer = drawerBuilder.withToolbar(toolbar)
                .withMenuOpened(false)
                .withSavedState(false)
                .withMenuLayout(R.layout.drawer_left)
                .build();
        items.add(new SpacingItem(20));
        items.add(ListItemFactory.create(this, homeTitle));
    }

    protected void initNavigationMenu() {
        // Clicks on any row come back to onItemClick with the row's position in items.
        adapter = new ListItemAdapter(items);
        adapter.setOnItemClickListener(this);
        RecyclerView list = (RecyclerView) findViewById(R.id.list);
        list.setNestedScrollingEnabled(false);
        list.setLayoutManager(new LinearLayoutManager(this));
        list.setAdapter(adapter);
    }

    /**
     * Caches the header views that updateUserState toggles and makes this activity the click
     * listener for the login and logout rows; onClick tells them apart by view id.
     */
    protected void initDrawerHeader() {
        TextView textView = (TextView) findViewById(R.id.tv_version);
        textView.setText("v 1.0.2");
        userLayout = (LinearLayout) findViewById(R.id.ll_user);
        userNameView = (TextView) findViewById(R.id.tv_user_name);
        loginLayout = (LinearLayout) findViewById(R.id.ll_login);
        loginLayout.setOnClickListener(this);
        logoutLayout = (LinearLayout) findViewById(R.id.ll_logout);
        logoutLayout.setOnClickListener(this);
    }

    protected void initAnalytics() {
        analytics = FirebaseAnalytics.getInstance(this);
        // The minimum session duration is 5000 ms, which is 5 seconds.
        analytics.setMinimumSessionDuration(5000L);
    }

    /**
     * Starts the Mobile Ads SDK with the app id below, on every onCreate.
     */
    protected void initAdmob() {
        MobileAds.initialize(this, "ca-app-pub-0000000000000000~0000000000");
    }

    /**
     * An item with sub items, such as Forum Actions with its two links, opens a popup instead of
     * navigating; the chosen string goes to onNavigate and the drawer closes. Any other item
     * passes its own title as the navigation key.
     */
    @Override
    public void onItemClick(View view, int position) {
        final ListItem item = items.get(position);
        if (item.getSubItems().size() > 0) {
            PopupMenus.showListMenu(view, item.getSubItems(), new PopupMenus.StringSelectListener() {
                @Override
                public void onSelected(String s) {
                    onNavigate(s);
                    drawer.close();
                }
            });
            // Returns so the parent's title is not also sent to onNavigate.
            return;
        }

        onNavigate(item.getTitle());
        drawer.close();
    }

    /**
     * Appends to the shared list that the adapter also holds.
     */
    public void addListItem(ListItem item) {
        items.add(item);
        // Only the new last index is announced; with three items already present the new one lands
        // at index 3.
        adapter.notifyItemInserted(items.size() - 1);
    }

    public void onSearchQuery(String terms) {
    }

    /**
     * Replaces whatever is in the container and tags the fragment with its title, so a later
     * lookup by tag, such as the one for Subscription in MainActivity, finds it by that title.
     */
    public void setFragment(String title, Fragment fragment) {
        setTitleText(title);
        getSupportFragmentManager().beginTransaction().replace(R.id.fragment, fragment, title).commit();
    }

    /**
     * When logged in, shows a greeting, hides the login row, shows the user and logout rows and
     * calls buildMenu so the subclass can append items. When logged out, the name text is set as
     * given and the rows swap back; no drawer items are removed here.
     */
    public void updateUserState(boolean isLoggedIn, String userName) {
        if (isLoggedIn) {
            String s = "Welcome " + userName;
            userNameView.setText(s);
            loginLayout.setVisibility(View.GONE);
            userLayout.setVisibility(View.VISIBLE);
            logoutLayout.setVisibility(View.VISIBLE);
            buildMenu();
        } else {
            userNameView.setText(userName);
            loginLayout.setVisibility(View.VISIBLE);
            userLayout.setVisibility(View.GONE);
            logoutLayout.setVisibility(View.GONE);
        }
    }

    public void onNavigate(String title) {
    }

    /**
     * Unlike setFragment, adds the fragment over the current one and records the step on the back
     * stack under its title, so Back pops it; the four animations are enter, exit, pop enter and
     * pop exit, in that order.
     */
    public void pushFragment(String title, Fragment fragment) {
        toolbar.setTitle(title);
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        fragmentTransaction.setCustomAnimations(R.anim.slide_right_enter, R.anim.slide_right_exit, R.anim.slide_left_enter, R.anim.slide_left_exit);
        fragmentTransaction.add(R.id.fragment, fragment, title);
        fragmentTransaction.addToBackStack(title);
        fragmentTransaction.commit();
    }

    public void setTitleText(String title) {
        toolbar.setTitle(title);
    }

    public void highlightItem(String text) {
        adapter.highlightItem(text);
    }

    public void loadSession() {
    }

    public void onLoginClicked() {
    }

    public void buildMenu() {
    }

    public void onLogoutClicked() {
    }

    public boolean isSearchOpen() {
        return searchView.isSearchOpen();
    }

    public void closeSearch() {
        searchView.closeSearch();
    }

    public boolean isDrawerOpen() {
        return drawer.isOpen();
    }

    public void closeDrawer() {
        // Passes true to the drawer's close, unlike the plain close used after item clicks.
        drawer.close(true);
    }

    @Override
    public void onClick(View view) {
        // Only the login and logout rows register this listener; any other id is ignored.
        int id = view.getId();
        if (id == R.id.ll_login) {
            onLoginClicked();
        } else if (id == R.id.ll_logout) {
            onLogoutClicked();
        }
    }

    public String getTitleText() {
        // MainActivity compares this text with homeTitle to decide what Back does.
        return toolbar.getTitle().toString();
    }
}
