/*
 * Runs a multi-page wizard. Subclasses supply the layout, the page count and each page through
 * createPage. The Close/Back and Next/Submit buttons move the pager one page at a time. Next on
 * the last page disables both buttons, hides the keyboard and calls onSubmit. onCreate calls
 * onInit before any views are looked up, then sets up the buttons, adapter, page indicator and
 * status display, and finally calls onViewsReady. Pages are reached through getPage from a weak
 * cache keyed by position. After a submit, the subclass must re-enable navigation with
 * setNavEnabled or setPagerVisible(true).
 */
package com.drarania.mobilarian.base;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.drarania.mobilarian.R;
import com.drarania.mobilarian.common.StateViewController;
import com.drarania.mobilarian.common.UiUtils;
import com.rd.PageIndicatorView;
import com.rd.animation.type.AnimationType;

import java.lang.ref.WeakReference;

public abstract class WizardActivity extends AppCompatActivity implements View.OnClickListener {

    private WizardPagerAdapter pagerAdapter;
    private ViewPager viewPager;
    private PageIndicatorView pageIndicator;
    private Button closeButton;
    private Button nextButton;
    private StateViewController statusDisplay;

    protected abstract int getLayoutId();
    protected abstract Fragment createPage(int position);
    protected abstract int getPageCount();
    /**
     * onInit runs before any view field or the adapter is set, so getPage and setNavEnabled fail
     * with a null field there, and getStatusDisplay returns null.
     */
    public void onInit(){}
    public void onViewsReady(){}
    public void onRetry() {}
    public void onSubmit() {}

    public StateViewController getStatusDisplay() {
        return statusDisplay;
    }

    /**
     * INVISIBLE keeps the pager's layout space. Showing the pager re-enables only Next, not Close,
     * and hiding it disables nothing.
     */
    public void setPagerVisible(boolean isVisible){
        viewPager.setVisibility(isVisible ? View.VISIBLE : View.INVISIBLE);
        if (isVisible)
            nextButton.setEnabled(true);
    }

    public Fragment getPage(int position) {
        return pagerAdapter.getFragment(position);
    }

    public void setNavEnabled(boolean isEnabled) {
        nextButton.setEnabled(isEnabled);
        closeButton.setEnabled(isEnabled);
    }

    @Override
    public void onClick(View view) {
        int viewId = view.getId();
        int currentPos = viewPager.getCurrentItem();

        // On the first page, Close ends the activity; on any later page, the same button goes back
        // one page.
        if (viewId == R.id.btn_close) {
            if (currentPos == 0) finish();
            else if (currentPos > 0) viewPager.setCurrentItem(currentPos - 1);
        }
        else if (viewId == R.id.btn_next) {
            // With 3 pages, Next at positions 0 and 1 advances, and Next at position 2 submits.
            // Both buttons stay disabled after submit until the subclass turns them back on.
            if (currentPos == getPageCount() - 1) {
                setNavEnabled(false);
                UiUtils.hideKeyboard(viewPager);
                onSubmit();
            }
            else {
                viewPager.setCurrentItem(currentPos + 1);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getLayoutId());

        onInit();

        closeButton = findViewById(R.id.btn_close);
        closeButton.setOnClickListener(this);
        nextButton = findViewById(R.id.btn_next);
        nextButton.setOnClickListener(this);

        pagerAdapter = new WizardPagerAdapter(getSupportFragmentManager());
        viewPager = findViewById(R.id.viewpager);
        viewPager.setAdapter(pagerAdapter);
        // Keeps up to three pages on each side alive, so in wizards of at most four pages every
        // page stays created. With more pages, getPage can return null for pages far from the
        // current one.
        viewPager.setOffscreenPageLimit(3);
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int i) {
                // With a page count of 1, position 0 takes the first branch and shows "Next", even
                // though Next submits. The listener is added after setAdapter, so the initial page
                // 0 is not reported here and the button texts start from the layout.
                if (i == 0) {
                    closeButton.setText("Close");
                    nextButton.setText("Next");
                }
                else if (i > 0 && i < getPageCount() - 1) {
                    closeButton.setText("Back");
                    nextButton.setText("Next");
                }
                else if (i == getPageCount() - 1) {
                    closeButton.setText("Back");
                    nextButton.setText("Submit");
                }
            }
        });

        pageIndicator = findViewById(R.id.pageIndicatorView);
        pageIndicator.setViewPager(viewPager);
        pageIndicator.setAnimationType(AnimationType.WORM);
        pageIndicator.setInteractiveAnimation(true);
        // Sets the number of dots from getPageCount after the indicator is attached to the pager.
        pageIndicator.setCount(getPageCount());

        statusDisplay = new StateViewController(findViewById(R.id.statusDisplay), new StateViewController.OnRetryListener() {
            @Override
            public void onRetry() {
                // The outer-class prefix is needed because a plain onRetry() here would call this
                // listener's own onRetry and recurse.
                WizardActivity.this.onRetry();
            }
        });

        onViewsReady();
    }

    public class WizardPagerAdapter extends FragmentStatePagerAdapter {
        private final SparseArray<WeakReference<Fragment>> fragmentCache = new SparseArray<>();

        public WizardPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // Each page comes from createPage, so the subclass decides which fragment type appears
            // at each position.
            return WizardActivity.this.createPage(position);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Caching here also captures fragments the superclass restores from saved state
            // without calling getItem.
            Fragment fragment = (Fragment)super.instantiateItem(container, position);
            fragmentCache.put(position, new WeakReference<Fragment>(fragment));
            return fragment;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            fragmentCache.remove(position);
            super.destroyItem(container, position, object);
        }

        @Override
        public int getCount() {
            return WizardActivity.this.getPageCount();
        }

        /**
         * Returns null if the page is not instantiated, was destroyed, or its fragment has been
         * garbage-collected.
         */
        public Fragment getFragment(int position) {
            WeakReference<Fragment> fragmentWeakReference = fragmentCache.get(position);
            if (fragmentWeakReference != null) {
                return fragmentWeakReference.get();
            }
            else {
                return null;
            }
        }
    }
}
