/*
 * Runs the main screen on top of BaseActivity: it reads the base address and token from settings,
 * fills the drawer, and maps drawer titles and search queries to list fragments built from that
 * address and token. The token is the saved cookie string when both a user name and cookies are
 * stored, and the guest value otherwise. A login result sets the token and user state; a view
 * result can report an expired session, which clears the session and shows a login dialog. Back
 * closes search, then the drawer, then returns Home before leaving.
 */
package com.drarania.mobilarian;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.app.Fragment;
import android.view.Menu;
import android.view.MenuItem;

import com.drarania.mobilarian.base.ExtraKeys;
import com.drarania.mobilarian.base.RecyclerFragment;
import com.drarania.mobilarian.category.CategoryFragment;
import com.drarania.mobilarian.common.DialogUtils;
import com.drarania.mobilarian.common.IntentLauncher;
import com.drarania.mobilarian.common.RequestCodes;
import com.drarania.mobilarian.common.drawer.items.LinkItem;
import com.drarania.mobilarian.common.drawer.items.ListItemFactory;
import com.drarania.mobilarian.common.drawer.items.SpacingItem;
import com.drarania.mobilarian.database.TokenDbHelper;
import com.drarania.mobilarian.login.CookieHelper;
import com.drarania.mobilarian.search.SearchResultsFragment;
import com.drarania.mobilarian.subscriptions.SubscriptionsFragment;

import java.util.ArrayList;
import java.util.List;

public class MainActivity extends BaseActivity implements MainNavigator {

    /**
     * onNavigate matches these exact strings, and they double as fragment tags and toolbar titles.
     */
    public final String forumListTitle = "Forum List";
    public final String forumActionsTitle = "Forum Actions";
    public final String todaysPostTitle = "Today's Post";
    public final String unansweredThreadsTitle = "Unanswered Threads";
    public final String accountTitle = "Account";
    public final String subscriptionTitle = "Subscription";
    public final String messagesTitle = "Messages";
    public final String notificationsTitle = "Notifications";
    public final String createTitle = "Create";
    public final String newTopicTitle = "New Topic";
    public final String newMessageTitle = "New Message";
    /**
     * token switches between the session cookies and the guest value as the user logs in and out.
     */
    private String baseUrl, token;
    /**
     * Set only after a stored or returned login and cleared in clearSession; onLogout reads it
     * before clearing.
     */
    private boolean loggedIn;

    /**
     * Runs at the end of BaseActivity.onCreate. With the base items the drawer becomes spacer,
     * Home, Forum List, Forum Actions, spacer; if logged in, buildMenu then appends Create and
     * Account. A user name or cookies missing from settings falls back to the guest token, and
     * Home is shown last so it uses the token just chosen.
     */
    @Override
    public void loadSession() {
        final SharedPreferences sharedPref = this.getSharedPreferences(
                ExtraKeys.SETTINGS_KEY, Context.MODE_PRIVATE);
        baseUrl = sharedPref.getString(ExtraKeys.BASE_KEY, null);
        String username = sharedPref.getString(ExtraKeys.USERNAME_KEY, null);
        token = sharedPref.getString(ExtraKeys.COOKIES_KEY, null);
        addListItem(ListItemFactory.create(this, forumListTitle));
        List<LinkItem> forumActionsMenuList = new ArrayList<>();
        forumActionsMenuList.add(new LinkItem(todaysPostTitle));
        forumActionsMenuList.add(new LinkItem(unansweredThreadsTitle));
        addListItem(ListItemFactory.create(this, forumActionsTitle, forumActionsMenuList));
        addListItem(new SpacingItem(20));
        if (username != null && token != null) {
            loggedIn = true;
            updateUserState(true, username);
        } else {
            token = sharedPref.getString(ExtraKeys.GUEST_KEY, null);
        }
        showHome();
    }

    @Override
    public void onLoginClicked() {
        IntentLauncher.openLogin(this);
    }

    @Override
    public void buildMenu() {
        // Appends Create with New Topic and New Message, then Account with Subscription;
        // BaseActivity calls this each time updateUserState reports a login.
        List<LinkItem> createActionsMenuList = new ArrayList<>();
        createActionsMenuList.add(new LinkItem(newTopicTitle));
        createActionsMenuList.add(new LinkItem(newMessageTitle));
        addListItem(ListItemFactory.create(this, createTitle, createActionsMenuList));
        List<LinkItem> accountMenuList = new ArrayList<>();
        accountMenuList.add(new LinkItem(subscriptionTitle));
        addListItem(ListItemFactory.create(this, accountTitle, accountMenuList));
    }

    @Override
    public void onLogoutClicked() {
        DialogUtils.showLogoutDialog(this, new DialogUtils.LogoutDialogCallback() {
            @Override
            public void onLogoutConfirmed(boolean confirmed) {
                // The session is cleared only when the dialog reports confirmation.
                if (confirmed)
                    clearSession();
            }
        });
    }

    /**
     * Removes cached tokens and cookies, writes null user name and cookies to settings, switches
     * to the guest token, resets the header and reloads Home with that token.
     */
    private void clearSession() {
        clearCache();
        CookieHelper cookieHelper = new CookieHelper(this);
        cookieHelper.clearCookies();
        final SharedPreferences.Editor editor = this.getSharedPreferences(ExtraKeys.SETTINGS_KEY, Context.MODE_PRIVATE).edit();
        editor.putString(ExtraKeys.USERNAME_KEY, null);
        editor.putString(ExtraKeys.COOKIES_KEY, null);
        editor.apply();
        // apply updates the in-memory settings at once, so this read already sees the edits above;
        // only the guest key is read.
        token = this.getSharedPreferences(ExtraKeys.SETTINGS_KEY, Context.MODE_PRIVATE).getString(ExtraKeys.GUEST_KEY, null);
        loggedIn = false;
        highlightItem(accountTitle);
        highlightItem(createTitle);
        updateUserState(false, "");
        showHome();
    }

    @Override
    public void onNavigate(String title) {
        // Home is checked first because showHome builds its own fragment and tag.
        if (title.equals(homeTitle)) {
            showHome();
            return;
        }
        String fragmentTitle = null;
        RecyclerFragment recyclerFragment = null;
        // Each known title picks a fragment and its tag; Today's Post gives search results of type
        // 3 and Unanswered Threads type 4, while Home uses type 2 in showHome. New Topic and New
        // Message only show a notice, and an unknown title does nothing.
        if (title.equals(forumListTitle)) {
            fragmentTitle = forumListTitle;
            recyclerFragment = CategoryFragment.newInstance(baseUrl, token);
        } else if (title.equals(todaysPostTitle)) {
            fragmentTitle = todaysPostTitle;
            recyclerFragment = SearchResultsFragment.newInstanceByType(baseUrl, token, 3);
        } else if (title.equals(unansweredThreadsTitle)) {
            fragmentTitle = unansweredThreadsTitle;
            recyclerFragment = SearchResultsFragment.newInstanceByType(baseUrl, token, 4);
        } else if (title.equals(subscriptionTitle)) {
            fragmentTitle = subscriptionTitle;
            recyclerFragment = SubscriptionsFragment.newInstance(baseUrl, token);
        } else if (title.equals(newTopicTitle) || title.equals(newMessageTitle)) {
            DialogUtils.showMessageDialog(this, "This function is under development");
            return;
        } else {
            return;
        }
        // The title becomes the tag that onActivityResult later uses to find Subscription.
        setFragment(fragmentTitle, recyclerFragment);
    }

    @Override
    public void onSearchQuery(String terms) {
        // The query text serves as both the toolbar title and the fragment tag.
        SearchResultsFragment searchResultsFragment = SearchResultsFragment.newInstanceByQuery(baseUrl, token, terms);
        setFragment(terms, searchResultsFragment);
    }

    public void clearCache() {
        // Opens the token database, clears it and closes it right away.
        TokenDbHelper db = new TokenDbHelper(this);
        db.clearTokens();
        db.close();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the login and view request codes are handled; other codes fall through with nothing
        // done.
        if (requestCode == RequestCodes.LOGIN_REQUEST) {
            switch (resultCode) {
                // Only OK with both extras present logs the user in.
                case RESULT_OK:
                    if (data != null) {
                        // The cache is cleared as soon as OK arrives with data, before the extras
                        // are checked.
                        clearCache();
                        String userName = data.getStringExtra(ExtraKeys.USERNAME_KEY);
                        String cookies = data.getStringExtra(ExtraKeys.COOKIES_KEY);
                        if (userName != null && cookies != null) {
                            token = cookies;
                            loggedIn = true;
                            // Besides the header, this makes BaseActivity call buildMenu, which
                            // appends Create and Account.
                            updateUserState(true, userName);
                        }
                    }
                    break;
                case RESULT_CANCELED:
                default:
                    break;
            }
        } else if (requestCode == RequestCodes.VIEW_REQUEST) {
            switch (resultCode) {
                case RESULT_OK:
                    if (data != null) {
                        boolean isExpired = data.getBooleanExtra(ExtraKeys.SESSION_EXPIRED_KEY, false);
                        if (isExpired) {
                            // An expired session takes precedence; the refresh extras are not read
                            // in that case.
                            onLogout();
                        } else {
                            boolean refresh = data.getBooleanExtra(ExtraKeys.REFRESH_KEY, false);
                            // Origin is -1 when absent, so a reload needs both the refresh flag
                            // and the subscription origin.
                            int origin = data.getIntExtra(ExtraKeys.ORIGIN_KEY, -1);
                            if (refresh && origin == RequestCodes.SUBSCRIPTION_ORIGIN) {
                                Fragment fragment = getSupportFragmentManager().findFragmentByTag(subscriptionTitle);
                                // The tag lookup finds nothing when no fragment tagged
                                // Subscription is in the manager, and then nothing is reloaded.
                                if (fragment != null && fragment instanceof SubscriptionsFragment) {
                                    SubscriptionsFragment subscriptionsFragment = (SubscriptionsFragment) fragment;
                                    subscriptionsFragment.reload();
                                }
                            }
                        }
                    }
                    break;
                case RESULT_CANCELED:
                    break;
            }
        }
    }

    @Override
    public void onLogout() {
        // Read before clearSession resets it, so the dialog learns whether a logged-in session
        // ended (true) or the user was a guest (false).
        boolean expired = loggedIn;
        clearSession();
        DialogUtils.showLoginDialog(this, expired);
    }

    @Override
    public void onBackPressed() {
        if (isSearchOpen()) {
            closeSearch();
        } else if (isDrawerOpen()) {
            closeDrawer();
        } else if (getSupportFragmentManager().getBackStackEntryCount() == 0 && !getTitleText().equals(homeTitle)) {
            showHome();
        } else
            super.onBackPressed();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        MenuItem searchMenuItem = menu.findItem(R.id.action_search);
        // The search view is set up here, so it exists only once the options menu has been
        // created.
        setupSearchView(searchMenuItem);
        return true;
    }

    @Override
    public void showFragment(String tag, Fragment fragment) {
        // showFragment stacks on the back stack, unlike the replace used by drawer navigation.
        pushFragment(tag, fragment);
    }

    @Override
    public void setToolbarTitle(String title) {
        setTitleText(title);
    }

    @Override
    public String getToolbarTitle() {
        return getTitleText();
    }

    public void showHome() {
        // Uses whatever baseUrl and token hold at the time, so after login or logout the reload
        // reflects the new token.
        SearchResultsFragment searchResultsFragment = SearchResultsFragment.newInstanceByType(baseUrl, token, 2);
        setFragment(homeTitle, searchResultsFragment);
    }
}
