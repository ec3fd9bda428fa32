/*
 * Builds a dialog that renders html with Html.fromHtml into a selectable TextView inside a
 * ScrollView, so long content scrolls. The title and html come from the arguments newInstance
 * sets.
 */
package com.drarania.mobilarian.common;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.text.Html;
import android.widget.ScrollView;
import android.widget.TextView;

import com.drarania.mobilarian.base.ExtraKeys;

/**
 * Dialog showing a title and an html content as selectable text, so any part of it can be
 * copied.
 */
public class AdDialogFragment extends DialogFragment {

    public static AdDialogFragment newInstance(String title, String content) {
        AdDialogFragment fragment = new AdDialogFragment();
        Bundle args = new Bundle();
        args.putString(ExtraKeys.TITLE_KEY, title);
        args.putString(ExtraKeys.HTML_KEY, content);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        // This is 20 dp in pixels, so 40 px at density 2. It pads the left, top and right; the
        // bottom gets none.
        int padding = (int) (20 * getResources().getDisplayMetrics().density);
        TextView contentView = new TextView(getContext());
        contentView.setPadding(padding, padding, padding, 0);
        contentView.setTextIsSelectable(true);
        // A missing html argument falls back to an empty string, which gives an empty body.
        contentView.setText(Html.fromHtml(args.getString(ExtraKeys.HTML_KEY, "")));
        ScrollView scrollView = new ScrollView(getContext());
        scrollView.addView(contentView);
        // The OK button has no listener because AlertDialog dismisses itself on any button tap.
        return new AlertDialog.Builder(getContext())
                .setTitle(args.getString(ExtraKeys.TITLE_KEY))
                .setView(scrollView)
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }
}
