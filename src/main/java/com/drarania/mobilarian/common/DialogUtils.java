/*
 * Static helpers that build and show an AlertDialog at once: a logout confirmation that answers
 * through a callback, a plain message with OK, and a login prompt that opens the login screen.
 * Since each dialog is shown immediately, the context passed in must be able to host a window,
 * such as an activity.
 */
package com.drarania.mobilarian.common;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;

public class DialogUtils {

    /**
     * Receives true for Logout and false for Cancel.
     */
    public interface LogoutDialogCallback {
        void onLogoutConfirmed(boolean confirmed);
    }

    public static void showLogoutDialog(Context context, final LogoutDialogCallback callback) {
        // If the dialog is closed by back press or a touch outside, neither button listener runs,
        // so the callback is not called at all.
        new AlertDialog.Builder(context)
                .setMessage("Do you want to log out?")
                .setPositiveButton("Logout", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        callback.onLogoutConfirmed(true);
                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        callback.onLogoutConfirmed(false);
                    }
                })
                .show();
    }

    public static void showMessageDialog(Context context, String message) {
        new AlertDialog.Builder(context)
                .setMessage(message)
                .setPositiveButton("OK", null)
                .show();
    }

    /**
     * Shown when the forum asks for a login: loggedIn tells an expired session from a guest.
     */
    public static void showLoginDialog(final Activity activity, boolean loggedIn) {
        // Both cases use the same Login and Cancel buttons; Cancel only closes the dialog.
        new AlertDialog.Builder(activity)
                .setMessage(loggedIn ? "Your session has expired. Log in again?" : "Please log in to continue.")
                .setPositiveButton("Login", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        IntentLauncher.openLogin(activity);
                    }
                })
                .setNegativeButton("Cancel", null)
                .show();
    }
}
