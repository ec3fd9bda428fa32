/*
 * Turns a staff-badge HTML fragment into colored label markup, and shows or hides the soft
 * keyboard for a given view.
 */
package com.drarania.mobilarian.common;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

public class UiUtils {
    /**
     * Checks the input for each known badge image filename and appends a labeled font tag in a
     * fixed order, so several badges combine. For example, input containing symb_staff_mod2.gif
     * and symb_elite_contributor.gif yields the Lv2 Moderator label followed by the Contributor
     * label, each ending with a space. Null, empty or unmatched input returns an empty string. The
     * result contains font tags, so it needs an HTML-aware renderer to show the colors.
     */
    public static String buildStaffBadges(String staffView) {

        if (staffView == null) return "";

        if (staffView.equals("")) return "";

        String out = "";

        if (staffView.contains("symb_staff_leader.gif")) out += "<font color='Blue'>Group Leader </font>";

        if (staffView.contains("symb_staff_mod1.gif")) out += "<font color='Blue'>Lv1 Moderator </font>";

        if (staffView.contains("symb_staff_mod2.gif")) out += "<font color='Blue'>Lv2 Moderator </font>";

        if (staffView.contains("symb_staff_mod3.gif")) out += "<font color='Blue'>Lv3 Moderator </font>";

        if (staffView.contains("symb_staff_mod4.gif")) out += "<font color='Blue'>Lv4 Moderator </font>";

        if (staffView.contains("symb_staff_mod5.gif")) out += "<font color='Blue'>Lv5 Moderator </font>";

        if (staffView.contains("symb_specialist_spectra.gif")) out += "<font color='Red'>Spectra </font>";

        if (staffView.contains("symb_specialist_xscriptz.gif")) out += "<font color='Red'>XScriptz </font>";

        if (staffView.contains("symb_specialist_blitzers.gif")) out += "<font color='Red'>Blitzers </font>";

        if (staffView.contains("symb_specialist_iosxervantz.gif")) out += "<font color='Red'>iOSXervantz </font>";

        if (staffView.contains("symb_specialist_arm.gif")) out += "<font color='Red'>ARM </font>";

        if (staffView.contains("symb_elite_contributor.gif")) out += "<font color='#2E8B57'>Contributor </font>";

        if (staffView.contains("symb_elite_emeritus.gif")) out += "<font color='#2E8B57'>Staff Emeritus </font>";

        // Adds at most one of these two labels; if both images are present, only Symbianizer is
        // added.
        if (staffView.contains("symb_symbianizer.gif")) {
            out += "Symbianizer ";
        } else if (staffView.contains("symb_symbianizer_new.gif")) {
            out += "New Symbianizer ";
        }

        return out;
    }

    public static void hideKeyboard(View view) {
        InputMethodManager inputMethodManager = (InputMethodManager) view.getContext()
                .getSystemService(Activity.INPUT_METHOD_SERVICE);
        // Only the view's window token is used, so any view in the same window as the input field
        // will do.
        inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    public static void showKeyboard(View view) {
        // Focuses the view first, because showSoftInput acts on the view the input method is
        // serving, which is the focused one.
        view.requestFocus();
        InputMethodManager imm = (InputMethodManager) view.getContext()
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(view, 0);
    }

}
