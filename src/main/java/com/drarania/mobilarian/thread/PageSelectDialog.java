/*
 * Shows a dialog with no title that lists one row per page of a thread, plus first-page and
 * last-page buttons. Each choice sends a zero-based page index to the host activity through
 * ThreadCallbacks.onPageChanged, and then the dialog dismisses itself. newInstance stores the page
 * count in the arguments, and onCreateView reads it back to build the rows and the last index. The
 * host is set in onAttach and cleared in onDetach, so every click handler checks it for null.
 */
package com.drarania.mobilarian.thread;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;

import com.drarania.mobilarian.R;
import com.drarania.mobilarian.base.ExtraKeys;

import java.util.ArrayList;
import java.util.List;

public class PageSelectDialog extends DialogFragment {
  public static PageSelectDialog newInstance(int totalPageCount) {
    PageSelectDialog dialog = new PageSelectDialog();

    Bundle args = new Bundle();
    args.putInt(ExtraKeys.TOTAL_PAGE_KEY, totalPageCount);
    dialog.setArguments(args);

    return dialog;
  }

  private ThreadCallbacks listener;
  private Button firstButton;
  private Button lastButton;

  public PageSelectDialog() {
  }

  @Override
  public void onAttach(Activity activity) {
    super.onAttach(activity);
    // Before API 23 only this Activity overload runs. On newer releases the Context overload below
    // does the same work, so returning here avoids assigning the listener twice.
    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) return;
    if (activity instanceof ThreadCallbacks) {
      listener = (ThreadCallbacks) activity;
    } else {
      throw new ClassCastException(activity.toString() + " must implement Listener.");
    }
  }

  @Override
  public void onAttach(Context context) {
    super.onAttach(context);
    // A host that does not implement ThreadCallbacks fails here with ClassCastException, not at
    // the first click.
    if (context instanceof ThreadCallbacks) {
      listener = (ThreadCallbacks) context;
    } else {
      throw new ClassCastException(context.toString() + " must implement Listener.");
    }
  }

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    Dialog dialog = super.onCreateDialog(savedInstanceState);
    Window window = dialog.getWindow();
    // A window feature must be requested before the dialog's content is set, so the title is
    // removed here and not in onCreateView.
    window.requestFeature(Window.FEATURE_NO_TITLE);

    return dialog;
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    getDialog().setCanceledOnTouchOutside(true);

    View v = inflater.inflate(R.layout.thread_pager, container);

    Bundle args = getArguments();
    int totalPageCount = args.getInt(ExtraKeys.TOTAL_PAGE_KEY);

    final List<String> pages = new ArrayList<>();
    ListView lvPages = (ListView) v.findViewById(R.id.lv_pages);
    lvPages.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (listener != null) {
          // Positions are zero-based while labels are one-based: with 5 pages, tapping "Page 3"
          // sends 2.
          listener.onPageChanged(position);
        }

        dismiss();
      }
    });
    ArrayAdapter<String> adapter = new ArrayAdapter<>(getActivity(), R.layout.simple_row, pages);
    lvPages.setAdapter(adapter);

    // The adapter wraps this same list, so rows added after setAdapter appear once
    // notifyDataSetChanged runs. A count of 0 leaves the list empty.
    for (int i = 1; i <= totalPageCount; i++) {
      pages.add("Page " + i);
    }

    adapter.notifyDataSetChanged();

    firstButton = (Button) v.findViewById(R.id.btn_first);
    firstButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (listener != null) {
          listener.onPageChanged(0);
        }

        dismiss();
      }
    });

    lastButton = (Button) v.findViewById(R.id.btn_last);
    lastButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (listener != null) {
          // This uses the same zero-based index as the rows: 5 pages gives 4, and a count of 0
          // gives -1.
          listener.onPageChanged(totalPageCount - 1);
        }

        dismiss();
      }
    });

    return v;
  }

  @Override
  public void onDetach() {
    // Clearing the host here stops later clicks from reaching a detached activity.
    listener = null;
    super.onDetach();
  }

  @Override
  public void onDismiss(DialogInterface dialog) {
    super.onDismiss(dialog);
  }
}
