package com.drarania.mobilarian.thread;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.util.SparseArray;
import android.view.ViewGroup;

import java.lang.ref.WeakReference;

public class ThreadPagerAdapter extends FragmentStatePagerAdapter {
  private String baseUrl;
  private boolean enabled;
  private int threadId;
  private int pageCount;
  private String cookies;
  private int postPage;
  private String postId;
  private boolean fromReply;

  /**
   * Weak references keep this map from holding fragments alive; entries are keyed by pager
   * position.
   */
  private final SparseArray<WeakReference<Fragment>> fragmentRefs = new SparseArray<>();

  public ThreadPagerAdapter(FragmentManager fm, String baseUrl, boolean enabled, int threadId, int pageCount, String cookies) {
    super(fm);

    this.baseUrl = baseUrl;
    this.enabled = enabled;
    this.threadId = threadId;
    this.pageCount = pageCount;
    this.cookies = cookies;
  }

  /**
   * The shorter constructor leaves postId null and postPage 0, so only this one enables the
   * post's-page branch below.
   */
  public ThreadPagerAdapter(FragmentManager fm, String baseUrl, boolean enabled, int threadId, int pageCount, String cookies, int postPage, String postId, boolean fromReply) {
    super(fm);

    this.baseUrl = baseUrl;
    this.enabled = enabled;
    this.threadId = threadId;
    this.pageCount = pageCount;
    this.cookies = cookies;
    this.postPage = postPage;
    this.postId = postId;
    this.fromReply = fromReply;
  }

  @Override
  public Fragment getItem(int position) {
    // Only the first fragment built for the post's page gets fromReply true; it is cleared so
    // rebuilt fragments get false.
    if (postId != null && position == postPage - 1) {
      ThreadFragment fragment = ThreadFragment.newInstance(baseUrl, enabled, threadId, position, pageCount, cookies, postId, fromReply);
      fromReply = false;
      return fragment;
    } else {
      return ThreadFragment.newInstance(baseUrl, enabled, threadId, position, pageCount, cookies);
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
