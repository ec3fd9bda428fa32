/*
 * Shows one page of a thread in a recycler list and passes navigation, replies and media taps to
 * its host through getThreadHost. setupViews either loads the page over the network at once or
 * asks the host for it. onPageLoaded accepts posts from outside and falls back to a network load
 * when it gets none. posts is shared with the adapter: it starts with one pager Sentinel, and
 * showPosts rebuilds it as pager, items, pager and an optional reply box. The stored page is
 * zero-based, while the adapter shows it one-based.
 */
package com.drarania.mobilarian.thread;

import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.drarania.mobilarian.R;
import com.drarania.mobilarian.base.ExtraKeys;
import com.drarania.mobilarian.base.RecyclerFragment;
import com.drarania.mobilarian.base.Urls;
import com.drarania.mobilarian.common.AdDialogFragment;
import com.drarania.mobilarian.common.IntentLauncher;
import com.drarania.mobilarian.common.PopupMenus;
import com.drarania.mobilarian.common.Sentinel;
import com.drarania.mobilarian.forum.Forum;
import com.drarania.mobilarian.tasks.ThreadPageTask;

import java.util.ArrayList;
import java.util.List;

public class ThreadFragment extends RecyclerFragment {

	private ThreadAdapter adapter;
	private List<Object> posts = new ArrayList<>();
	private int pageCount, page;
	private boolean loaded, hasReplyBox, autoLoad;
	private String cookie, threadUrl, baseUrl, scrollPostId;
	private ThreadPageTask loader;

	/**
	 * Arguments for a plain open. The longer overload also carries a post id to scroll to and a
	 * flag that loads from the network right away.
	 */
	public static ThreadFragment newInstance(String baseUrl, boolean isLogin, int id, int currentPage, int totalPages, String cookies){
		ThreadFragment fragment = new ThreadFragment();
		Bundle args = new Bundle();
		args.putString(ExtraKeys.BASE_KEY, baseUrl);
		args.putBoolean(ExtraKeys.IS_LOGIN_KEY, isLogin);
		args.putInt(ExtraKeys.ID_KEY, id);
		args.putInt(ExtraKeys.PAGE_KEY, currentPage);
		args.putInt(ExtraKeys.TOTAL_PAGE_KEY, totalPages);
		args.putString(ExtraKeys.COOKIES_KEY, cookies);
		fragment.setArguments(args);
		return fragment;
	}

	public static ThreadFragment newInstance(String baseUrl, boolean isLogin, int id, int currentPage, int totalPages, String cookies, String pid, boolean fromReply){
		ThreadFragment fragment = new ThreadFragment();
		Bundle args = new Bundle();
		args.putString(ExtraKeys.BASE_KEY, baseUrl);
		args.putBoolean(ExtraKeys.IS_LOGIN_KEY, isLogin);
		args.putInt(ExtraKeys.ID_KEY, id);
		args.putInt(ExtraKeys.PAGE_KEY, currentPage);
		args.putInt(ExtraKeys.TOTAL_PAGE_KEY, totalPages);
		args.putString(ExtraKeys.COOKIES_KEY, cookies);
		args.putString(ExtraKeys.PID_KEY, pid);
		args.putBoolean(ExtraKeys.FROM_REPLY_KEY, fromReply);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void setupViews(View view) {
		int id = getArguments().getInt(ExtraKeys.ID_KEY);
		cookie = getArguments().getString(ExtraKeys.COOKIES_KEY);
		// The reply row follows the login flag, so only a logged-in open gets one.
		hasReplyBox = getArguments().getBoolean(ExtraKeys.IS_LOGIN_KEY);
		// page is zero-based in arguments, so the URL requests page + 1; baseUrl must already
		// be set by createAdapter.
		threadUrl = baseUrl + Urls.threadPage + id + "&page=" + (page + 1);
		autoLoad = getArguments().getBoolean(ExtraKeys.FROM_REPLY_KEY);
		scrollPostId = getArguments().getString(ExtraKeys.PID_KEY);
		// Coming from a reply loads over the network directly; otherwise the host is asked for the
		// zero-based page first.
		if (autoLoad) {
			loadThread();
		} else {
			requestPage();
		}
	}

	private void requestPage() {
		getThreadHost().onPageRequested(page);
	}

	@Override
	protected RecyclerView.Adapter<RecyclerView.ViewHolder> createAdapter() {
		baseUrl = getArguments().getString(ExtraKeys.BASE_KEY);
		cookie = getArguments().getString(ExtraKeys.COOKIES_KEY);
		pageCount = getArguments().getInt(ExtraKeys.TOTAL_PAGE_KEY);
		page = getArguments().getInt(ExtraKeys.PAGE_KEY);
		// The lone Sentinel gives a pager row while loading. Example: page argument 0 with 5 pages
		// shows Page 1 of 5.
		posts.add(new Sentinel());
		adapter = new ThreadAdapter(this, baseUrl, cookie, page + 1, pageCount, posts);
		adapter.setListener(adapterListener);
		return adapter;
	}

	public void onPageLoaded(int pageCount, List<Object> posts) {
		// The page count only grows. With 3 stored, 5 raises it and rebinds the pager, while 2 is
		// ignored.
		if (pageCount > this.pageCount) {
			this.pageCount = pageCount;
			adapter.setPageCount(pageCount);
		}
		if (posts.size() > 0) {
			showPosts(posts);
		} else {
			loadThread();
		}
	}

	private void loadThread() {
		// The task is kept so onDestroy can cancel it.
		loader = new ThreadPageTask(threadUrl, cookie, page);
		loader.setListener(new ThreadPageTask.ThreadPageListener() {
			@Override
			public void onLoginRequired(){
				getThreadHost().onLoginRequired();
			}

			@Override
			public void onPageLoaded(int threadId, int lastPage, String replyUrl, String securityToken, int subscriptionState, List<Object> items) {
				// lastPage is the page count that the forum's pagination gives
				if (lastPage > pageCount) {
					pageCount = lastPage;
					adapter.setPageCount(lastPage);
				}
				// Posts are shown even when empty, which displays the empty message, but the host
				// hears of the load only when items arrived.
				showPosts(items);
				if (items.size()>0){
					getThreadHost().onThreadLoaded(ThreadFragment.this.page, pageCount, items, replyUrl, securityToken, subscriptionState);
				}
			}

			@Override
			public void onError(String message) {
				getStatusDisplay().showNotFound();
			}
		});
		loader.execute();
	}

	public void showPosts(List<Object> threadItems) {
		getSwipeRefresh().setEnabled(true);
		getSwipeRefresh().setRefreshing(false);
		getStatusDisplay().hide();

		// An empty result keeps the current list, normally the lone pager row, and only shows the
		// message.
		if (threadItems.size() == 0) {
			getStatusDisplay().showMessage("Thread is Empty");
			adapter.notifyDataSetChanged();
			return;
		}

		posts.clear();
		posts.add(new Sentinel());
		posts.addAll(threadItems);
		posts.add(new Sentinel());
		if (hasReplyBox) {
			posts.add(new ReplyItem());
		}
		adapter.notifyDataSetChanged();
		if (scrollPostId != null) {
			// Post ids carry a post_ prefix, so the bare id from the arguments gets one. The id is
			// cleared after one try, found or not, so later reloads do not jump back.
			int position = adapter.findPosition("post_" + scrollPostId);
			if (position > -1) {
				scrollToPosition(position);
			}
			scrollPostId = null;
		}
		loaded = true;
	}

	@Override
	protected int getLayoutId() {
		return R.layout.recycler_view;
	}

	@Override
	protected RecyclerConfig getConfig() {
		return new RecyclerConfig(true, false, true);
	}

	@Override
	public void onRefresh() {
		// Resets to the single pager row and marks the fragment unloaded until showPosts runs
		// again.
		loaded = false;
		getStatusDisplay().showLoading();
		posts.clear();
		posts.add(new Sentinel());
		adapter.notifyDataSetChanged();
		loadThread();
	}

	private ThreadAdapter.ThreadListener adapterListener = new ThreadAdapter.ThreadListener() {
		@Override
		public void onPagerButtonClick(int id) {
			// The page button opens a picker over all pages. Previous and next move the zero-based
			// page by one, so page 2 becomes 3 or 1, and bindPager hides them at the ends.
			if (id == R.id.btn_page)
				PageSelectDialog.newInstance(pageCount).show(getActivity().getFragmentManager(), ExtraKeys.DIALOG_PAGER_KEY);
			else
				getThreadHost().onPageChanged(id == R.id.btn_next ? page + 1 : page - 1);
		}

		@Override
		public void onReplySend(int threadId, String body) {
			// Forwards the zero-based page, the reply row's adapter position and the typed text.
			getThreadHost().onReplySent(page, threadId, body);
		}

		@Override
		public void onAttachmentsClick(int position, ArrayList<String> urls) {
			getThreadHost().onAttachmentsClick(position, urls);
		}

		@Override
		public void onMoreClick(View view, final int position) {
			if (posts.get(position) instanceof PostItem){
				final PostItem post = (PostItem) posts.get(position);
				PopupMenus.showPostMenu(view, position, hasReplyBox, new PopupMenus.ItemActionListener() {
					@Override
					public void onItemAction(int action, int position) {
						// Only the copy action is handled: it shows the post's raw content in a
						// dialog for selection. Other actions are ignored.
						switch (action){
							case R.id.action_copy_text:
								AdDialogFragment.newInstance("Select Text To Copy", post.getContent())
										.show(getFragmentManager(), ExtraKeys.DIALOG_CONTENT_KEY);
								break;
							default:
								break;
						}
					}
				});
			}
		}

		@Override
		public void onLinkClick(String url) {
			IntentLauncher.openWeb(getContext(), url);
		}

		@Override
		public void onImageClick(String url, int start, int end) {
			getThreadHost().onImageClick(url, start, end);
		}

		@Override
		public void onPosterClick(int position) {
			if (posts.get(position) instanceof PostItem){
				PostItem post = (PostItem) posts.get(position);
				// The author path is appended to baseUrl.
				IntentLauncher.openWeb(getContext(), baseUrl + post.getAuthorUrl());
			}
		}

		@Override
		public void onThanksClick(int position) {
			// Thanks rows are created only for Forum items, so a position reported by one holds a
			// Forum.
			Forum thanks = (Forum) posts.get(position);
			AdDialogFragment
					.newInstance(baseUrl, thanks.getDescription())
					.show(getFragmentManager(), ExtraKeys.DIALOG_CONTENT_KEY);
		}
	};

	public String getThreadUrl() {
		return threadUrl;
	}

	public boolean isLoaded() {
		return loaded;
	}

	public void scrollToReply() {
		if (posts.size()<1){
			return;
		}
		// The reply box, when present, is the last item. Enabling it and rebinding makes bindReply
		// focus it and open the keyboard once.
		int index = posts.size() -1;
		scrollToPosition(index);
		if (posts.get(index) instanceof ReplyItem) {
			((ReplyItem) posts.get(index)).setEnabled(true);
			adapter.notifyItemChanged(index);
		}
	}

	public String getPostText(int position) {
		// Callers must pass the position of a PostItem.
		return ((PostItem) posts.get(position)).getContent();
	}



	public void clearReplyText(int position) {
		adapter.clearReplyText(position);
	}


	@Override
	public void onDestroy(){
		// Cancels any unfinished page load before the fragment is torn down.
		if (loader!=null){
			loader.cancel(true);
		}
		super.onDestroy();
	}
}
