/*
 * Loads one page of the user's subscribed threads, or deletes one subscription, in the background
 * and reports to a ThreadListListener. The constructor chosen fixes the mode. The two-argument
 * form targets the subscription list and expects an Integer page number in params[0]. The
 * three-argument form targets the subscription management URL and expects a CacheDao in params[0].
 * Listing fills threads, hasMore and securityToken. Deleting gets a token the same way
 * SubscribeTask does, posts the delete form without following redirects, and counts a redirect as
 * success; deliverResult then picks the callback by mode and outcome.
 */
package com.drarania.mobilarian.tasks;

import android.os.AsyncTask;

import com.drarania.mobilarian.base.HttpConnector;
import com.drarania.mobilarian.base.Logger;
import com.drarania.mobilarian.base.Urls;
import com.drarania.mobilarian.database.CacheDao;
import com.drarania.mobilarian.subscriptions.SubscriptionItem;

import org.jsoup.Connection;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SubscriptionListTask extends AsyncTask
{
	private HttpConnector client;
	private List<SubscriptionItem> threads;
	private String url, securityToken, errorMessage, baseUrl;
	private ThreadListListener listener;
	private boolean hasMore;
	/**
	 * These mode constants are private, so callers choose the mode only by which constructor they
	 * use.
	 */
	private static int MODE_LIST = 1;
	private static int MODE_DELETE = 2;
	private int mode;
	private String threadId;
	public SubscriptionListTask(String sUrl, String cookies)
	{
		threads = new ArrayList<>();
		baseUrl = sUrl;
		url = baseUrl + Urls.subscriptionList;
		// hasMore starts true and is cleared only when the pagination shows the last page as
		// selected.
		hasMore = true;
		mode = MODE_LIST;
		client = new HttpConnector(cookies);
	}
	public SubscriptionListTask(String sUrl, String cookies, String threadToDelete)
	{
		threads = new ArrayList<>();
		baseUrl = sUrl;
		url = baseUrl + Urls.subscriptionStuff;
		hasMore = true;
		mode = MODE_DELETE;
		threadId = threadToDelete;
		client = new HttpConnector(cookies);
	}
	/**
	 * Returns true once div#threadlist is found, even when it lists no threads or has no
	 * pagination; in that case hasMore stays true.
	 */
	private boolean loadThreadPage(int pageNo)
	{
		// With pageNo 2 the request goes to the list URL plus "&page=2"; page 1 or lower fetches
		// the plain list URL.
		if(pageNo > 1)
			url += "&page=" + pageNo;
		Connection.Response response = client.execute(url, Connection.Method.GET);
		if(response == null)
			return false;
		try
		{
			Elements forumTags = response.parse().select("div.body_wrapper");
			if(forumTags.size() > 0)
			{
				Elements formTags = forumTags.first().select("div#threadlist");
				if(formTags.size() > 0)
				{
					Elements inputTags = formTags.first().select("input[name=securitytoken]");
					if(inputTags.size() > 0)
					{
						securityToken = inputTags.first().val();
					}
					Elements listTags = formTags.first().select("ol#threads");
					if(listTags.size() > 0)
					{
						Elements itemTags = listTags.first().select("li.threadbit");
						for(Element item : itemTags)
						{
							// Entries the summary parser returns as null are dropped, so threads
							// holds only parsed rows in page order.
							SubscriptionItem sub = ForumParser.parseThreadSummary(item);
							if(sub != null)
								threads.add(sub);
						}
					}
					Elements pageLinkTags = formTags.first().select("form.pagination");
					if(pageLinkTags.size() > 0)
					{
						Elements parTags = pageLinkTags.first().select("span");
						if(parTags.size() > 0)
						{
							// the last span is only "selected" while this is the last page
							if(parTags.last().hasClass("selected"))
							{
								hasMore = false;
							}
						}
					}
					return true;
				}
			}
		}
		catch(Exception e)
		{
			Logger.logError(e.toString());
		}
		return false;
	}
	/**
	 * Gets a token through the same dao handling as SubscribeTask.subscribeThread, then posts the
	 * delete action, with the thread id itself used as a form field name whose value is "yes".
	 */
	private boolean deleteThread(CacheDao dao)
	{
		try
		{
			if(dao == null)
			{
				Logger.debug("Token invalid");
				Connection.Response response = client.execute(baseUrl + Urls.searchPage, Connection.Method.GET);
				if(response == null)
					return false;
				dao = ForumParser.parseSearchToken(response.parse());
			}
			else if(dao.getState() == 2)
			{
				Logger.debug("Token expired: " + dao.getToken());
				Map<String, String> data = new HashMap<>();
				data.put("securitytoken", dao.getToken());
				data.put("do", "securitytoken");
				client.setFormData(data);
				Connection.Response response = client.execute(baseUrl + Urls.ajaxPage, Connection.Method.POST);
				if(response == null)
					return false;
				dao = ForumParser.parseSecurityToken(response);
			}
			if(dao == null)
				return false;
			Map<String, String> data = new HashMap<>();
			data.put("s", "");
			data.put("securitytoken", dao.getToken());
			data.put("do", "dostuff");
			data.put("folderid", "0");
			data.put(threadId, "yes");
			data.put("what", "delete");
			client.setFormData(data);
			// Redirects are turned off so the 3xx answer itself can be inspected, instead of the
			// page it points to.
			client.setFollowRedirects(false);
			Connection.Response response = client.execute(url, Connection.Method.POST);
			if(response == null)
				return false;
			// For example, a 302 with a Location header gives true, while a 200 page or a 3xx
			// without Location gives false.
			int status = response.statusCode();
			// a successful delete answers with a redirect
			if(status >= 300 && status <= 308)
				return response.hasHeader("location");
		}
		catch(Exception e)
		{
			Logger.logError(e.toString());
		}
		return false;
	}
	/**
	 * params[0] must match the mode: an Integer page number for listing, or a CacheDao for
	 * deletion; a wrong type throws here, since this method has no catch.
	 */
	protected Boolean runTask(Object... params)
	{
		if(mode == MODE_LIST)
			return loadThreadPage((Integer)params[0]);
		else if(mode == MODE_DELETE)
			return deleteThread((CacheDao)params[0]);
		return false;
	}
	public void setListener(ThreadListListener tListener)
	{
		listener = tListener;
	}
	protected void deliverResult(Boolean result)
	{
		// Listing success passes the collected threads, the hasMore flag and the last token found;
		// both delete callbacks receive the stored threadId.
		if(result)
		{
			if(mode == MODE_LIST)
				listener.onThreadsLoaded(threads, hasMore, securityToken);
			else if(mode == MODE_DELETE)
				listener.onDeleted(threadId);
		}
		else
		{
			if(mode == MODE_LIST)
				listener.onError(errorMessage);
			else if(mode == MODE_DELETE)
				listener.onDeleteFailed(threadId);
		}
	}
	@Override
	protected Object doInBackground(Object[] params)
	{
		return runTask(params);
	}
	@Override
	protected void onPostExecute(Object result)
	{
		deliverResult((Boolean)result);
	}
	public static interface ThreadListListener
	{
		public void onThreadsLoaded(List<SubscriptionItem> threads, boolean hasMore, String token);
		public void onDeleted(String threadId);
		public void onError(String message);
		public void onDeleteFailed(String threadId);
	}
}
