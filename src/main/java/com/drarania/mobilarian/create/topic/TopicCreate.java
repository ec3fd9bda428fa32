/*
 * Runs a two-page topic creation wizard: page 0 is the head fragment with the title and options,
 * and page 1 is the body fragment. onViewsReady reads the site base URL and cookies from the
 * private settings and the category id from the launching intent. When the head page's view is
 * built it calls loadTopic, which shows a loading state and starts a ThreadFormTask with this
 * activity as listener, so those fields must be read first. onFormLoaded hides the status, shows
 * the pager, keeps the form fields and fills the head page's title.
 */
package com.drarania.mobilarian.create.topic;

import android.content.SharedPreferences;
import android.support.v4.app.Fragment;

import com.drarania.mobilarian.R;
import com.drarania.mobilarian.base.ExtraKeys;
import com.drarania.mobilarian.base.WizardActivity;
import com.drarania.mobilarian.create.CreateBodyFragment;
import com.drarania.mobilarian.tasks.ThreadFormTask;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TopicCreate extends WizardActivity implements ThreadFormTask.TopicLoadCallback, TopicLoader {

    private String baseUrl;
    private String cookies;
    private ThreadFormTask loader;

    private Map<String, String> formData = new HashMap();

    private int categoryId;

    @Override
    protected Fragment createPage(final int number) {
        if (number == 0) {
            return new TopicHeadFragment();
        } else if (number == 1) {
            return new CreateBodyFragment();
        }
        return null;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.create_viewpager;
    }

    @Override
    protected int getPageCount() {
        return 2;
    }

    @Override
    public void onViewsReady() {
        SharedPreferences prefs = getSharedPreferences(ExtraKeys.SETTINGS_KEY, MODE_PRIVATE);
        baseUrl = prefs.getString(ExtraKeys.BASE_KEY, null);
        cookies = prefs.getString(ExtraKeys.COOKIES_KEY, null);
        // The id falls back to -1 when the intent has none, and that value is still sent to the
        // task.
        categoryId = getIntent().getIntExtra(ExtraKeys.ID_KEY, -1);
    }

    @Override
    public void loadTopic() {
        getStatusDisplay().showLoading();
        loader = new ThreadFormTask(baseUrl, cookies, false);
        loader.setListener(this);
        loader.execute(categoryId);
    }

    @Override
    public void onError(final int mode, final String msg) {
        if (mode == ThreadFormTask.MODE_FORM) {
            // Errors in any other mode leave the loading display as it is.
            getStatusDisplay().showNotFound();
        }
    }

    @Override
    public void onIconsLoaded(final List<ThreadIcon> icons) {

    }

    @Override
    public void onFormLoaded(final String title, final Map<String, String> data) {
        getStatusDisplay().hide();
        setPagerVisible(true);
        formData = data;

        TopicHeadFragment first = (TopicHeadFragment) getPage(0);
        if (first != null) {
            first.setTitle(title);
        }
    }
}
