/*
 * Lets callers show fragments, read or set the toolbar title, and end the session.
 */
package com.drarania.mobilarian;

import android.support.v4.app.Fragment;

public interface MainNavigator {
    void showFragment(String tag, Fragment fragment);

    void setToolbarTitle(String title);

    String getToolbarTitle();

    void onLogout();
}
