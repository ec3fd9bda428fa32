package com.drarania.mobilarian.thread;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.util.SparseArray;
import android.view.ViewGroup;

import java.lang.ref.WeakReference;

public class ThreadPagerAdapter extends FragmentStatePagerAdapter {
  private String threadId;
  private boolean enabled;
  private int startIndex;
  private int pageCount;
  private String title;
  private int totalPages;
  private String lastPageTitle;
  private boolean lastPending;

  /**
   * Weak references keep this map from holding fragments alive; entries are keyed by pager
   * position.
   */
  private final SparseArray<WeakReference<Fragment>> fragmentRefs = new SparseArray<>();

  public ThreadPagerAdapter(FragmentManager fm, String threadId, boolean enabled, int startIndex, int pageCount, String title) {
    super(fm);

    this.threadId = threadId;
    this.enabled = enabled;
    this.startIndex = startIndex;
    this.pageCount = pageCount;
    this.title = title;
  }

  /**
   * The shorter constructor leaves lastPageTitle null and totalPages 0, so only this one enables
   * the last-page branch below.
   */
  public ThreadPagerAdapter(FragmentManager fm, String threadId, boolean enabled, int startIndex, int pageCount, String title, int totalPages, String lastPageTitle, boolean lastPending) {
    super(fm);

    this.threadId = threadId;
    this.enabled = enabled;
    this.startIndex = startIndex;
    this.pageCount = pageCount;
    this.title = title;
    this.totalPages = totalPages;
    this.lastPageTitle = lastPageTitle;
    this.lastPending = lastPending;
  }

  @Override
  public Fragment getItem(int position) {
    // Only the first fragment built for the last page gets lastPending true; it is cleared so
    // rebuilt fragments get false.
    if (lastPageTitle != null && position == totalPages - 1) {
      ThreadFragment fragment = ThreadFragment.newInstance(threadId, enabled, startIndex, position, pageCount, title, lastPageTitle, lastPending);
      lastPending = false;
      return fragment;
    } else {
      return ThreadFragment.newInstance(threadId, enabled, startIndex, position, pageCount, title);
    }
  }

  @Override
  public int getCount() {
    return pageCount;
  }

  @Override
  public Object instantiateItem(ViewGroup container, int position) {
    Fragment fragment = (Fragment) super.instantiateItem(container, position);
    fragmentRefs.put(position, new WeakReference<>(fragment));

    return fragment;
  }

  /**
   * Forget the position before handing the object back to the superclass.
   */
  @Override
  public void destroyItem(ViewGroup container, int position, Object object) {
    fragmentRefs.remove(position);
    super.destroyItem(container, position, object);
  }

  /**
   * Get the fragment at the index if it exist
   *
   * @param position The index to return the Fragment for
   * @return The Fragment if the index is valid
   */
  public Fragment getFragment(int position) {
    WeakReference<Fragment> wr = fragmentRefs.get(position);
    if (wr != null) {
      return wr.get();
    }

    return null;
  }

  public void setPageCount(int pageCount) {
    this.pageCount = pageCount;
  }
}
