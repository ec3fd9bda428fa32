// Stand-in for the MaterialSearchView library (com.miguelcatalan:materialsearchview), written for
// this project: only the members the app calls. It uses the library's own animation piece,
// utils.AnimationUtil.
package com.miguelcatalan.materialsearchview;

import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.miguelcatalan.materialsearchview.utils.AnimationUtil;

public class MaterialSearchView extends FrameLayout implements Filter.FilterListener {

    public interface OnQueryTextListener {
        boolean onQueryTextSubmit(String query);

        boolean onQueryTextChange(String newText);
    }

    public interface SearchViewListener {
        void onSearchViewShown();

        void onSearchViewClosed();
    }

    private LinearLayout searchLayout;
    private EditText searchText;
    private ListView suggestionsList;
    private ArrayAdapter<String> adapter;
    private boolean searchOpen;
    private OnQueryTextListener queryTextListener;
    private SearchViewListener searchViewListener;

    public MaterialSearchView(Context context) {
        this(context, null);
    }

    public MaterialSearchView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // This stub builds only a text field and a suggestion list in code, while the library
        // inflates a layout that also has back, clear and voice buttons.
        searchLayout = new LinearLayout(context);
        searchLayout.setOrientation(LinearLayout.VERTICAL);
        searchLayout.setVisibility(GONE);
        searchText = new EditText(context);
        searchText.setBackgroundColor(Color.WHITE);
        searchText.setSingleLine(true);
        searchText.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        suggestionsList = new ListView(context);
        suggestionsList.setBackgroundColor(Color.WHITE);
        suggestionsList.setVisibility(GONE);
        searchLayout.addView(searchText, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        searchLayout.addView(suggestionsList, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        addView(searchLayout, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);

        searchText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                onSubmitQuery();
                return true;
            }
        });
        searchText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (adapter != null && !TextUtils.isEmpty(s)) {
                    adapter.getFilter().filter(s, MaterialSearchView.this);
                } else {
                    suggestionsList.setVisibility(GONE);
                }
                if (queryTextListener != null) queryTextListener.onQueryTextChange(s.toString());
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        suggestionsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                searchText.setText(adapter.getItem(position));
                searchText.setSelection(searchText.length());
            }
        });
    }

    @Override
    public void onFilterComplete(int count) {
        suggestionsList.setVisibility(count > 0 && searchText.length() > 0 ? VISIBLE : GONE);
    }

    /**
     * A non-blank query goes to the listener; unless the listener handles it, the search closes.
     */
    private void onSubmitQuery() {
        String query = searchText.getText().toString();
        if (TextUtils.getTrimmedLength(query) > 0) {
            if (queryTextListener == null || !queryTextListener.onQueryTextSubmit(query)) {
                closeSearch();
            }
        }
    }

    public void setMenuItem(MenuItem menuItem) {
        menuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                showSearch();
                return true;
            }
        });
    }

    public void showSearch() {
        if (searchOpen) return;
        searchText.setText(null);
        searchText.requestFocus();
        AnimationUtil.AnimationListener listener = new AnimationUtil.AnimationListener() {
            @Override
            public boolean onAnimationStart(View v) {
                return false;
            }

            @Override
            public boolean onAnimationEnd(View v) {
                if (searchViewListener != null) searchViewListener.onSearchViewShown();
                return false;
            }

            @Override
            public boolean onAnimationCancel(View v) {
                return false;
            }
        };
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            searchLayout.setVisibility(VISIBLE);
            AnimationUtil.reveal(searchText, listener);
        } else {
            AnimationUtil.fadeInView(searchLayout, AnimationUtil.ANIMATION_DURATION_MEDIUM, listener);
        }
        searchOpen = true;
    }

    public void closeSearch() {
        if (!searchOpen) return;
        searchText.setText(null);
        suggestionsList.setVisibility(GONE);
        searchText.clearFocus();
        searchLayout.setVisibility(GONE);
        if (searchViewListener != null) searchViewListener.onSearchViewClosed();
        searchOpen = false;
    }

    public boolean isSearchOpen() {
        return searchOpen;
    }

    public void setSuggestions(String[] suggestions) {
        adapter = new ArrayAdapter<>(getContext(), android.R.layout.simple_list_item_1, suggestions);
        suggestionsList.setAdapter(adapter);
    }

    public void setOnQueryTextListener(OnQueryTextListener listener) {
        queryTextListener = listener;
    }

    public void setOnSearchViewListener(SearchViewListener listener) {
        searchViewListener = listener;
    }

    public void setHint(CharSequence hint) {
        searchText.setHint(hint);
    }

    public void setHintTextColor(int color) {
        searchText.setHintTextColor(color);
    }
}
