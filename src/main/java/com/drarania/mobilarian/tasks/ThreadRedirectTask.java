/*
 * Resolves a thread link by requesting it without following redirects and reports to a
 * ThreadRedirectListener. A 3xx answer is reduced to the thread id, page and post id taken from
 * the Location URL and delivered through onRedirect. Any other status is treated as the thread
 * page itself: its reply link, subscription state, token and posts are parsed as in ThreadPageTask
 * and delivered through onPageLoaded with page number 1. A failure on either path ends in onError.
 */
package com.drarania.mobilarian.tasks;

import android.net.Uri;
import android.os.AsyncTask;

import com.drarania.mobilarian.base.HttpConnector;
import com.drarania.mobilarian.base.Logger;

import org.jsoup.Connection;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

import java.util.ArrayList;
import java.util.List;

public class ThreadRedirectTask extends AsyncTask
{
	private HttpConnector client;
	private String url, postId, replyUrl, securityToken;
	private List<Object> posts;
	private int threadId, pageNumber, subscriptionState;
	private ThreadRedirectListener listener;
	/**
	 * Set by runTask so that deliverResult knows which success callback to use.
	 */
	private boolean redirected;
	public ThreadRedirectTask(String sUrl, String cookies)
	{
		posts = new ArrayList<>();
		url = sUrl;
		// 0 = unknown, 1 = not subscribed, 2 = subscribed
		subscriptionState = 0;
		client = new HttpConnector(cookies);
	}
	protected Boolean runTask(Object... params)
	{
		// Redirects are turned off so a redirect can be recognised from the status code instead of
		// being followed.
		client.setFollowRedirects(false);
		Connection.Response response = client.execute(url, Connection.Method.GET);
		if(response == null)
			return false;
		int statusCode = response.statusCode();
		Logger.debug("Status Code: " + statusCode);
		// Statuses 300 to 308 count as a redirect; the Location must carry t, page and p, so
		// "?t=12&page=3&p=456" yields thread 12, page 3 and post id "456", and if any of the three
		// is missing the result is false.
		if(statusCode >= 300 && statusCode <= 308)
		{
			redirected = true;
			String redirectUrl = response.header("location");
			Logger.debug("Redirect url: " + redirectUrl);
			try
			{
				Uri uri = Uri.parse(redirectUrl);
				String sThreadId = uri.getQueryParameter("t");
				String sPageNumber = uri.getQueryParameter("page");
				postId = uri.getQueryParameter("p");
				if(sThreadId != null && sPageNumber != null && postId != null)
				{
					threadId = Integer.parseInt(sThreadId);
					pageNumber = Integer.parseInt(sPageNumber);
					return true;
				}
			}
			catch(Exception e)
			{
				Logger.debug(e.toString());
			}
		}
		else
		{
			try
			{
				redirected = false;
				// On this path the ids come from the requested URL itself; a missing t makes
				// parseInt throw NumberFormatException, which is caught and gives false.
				Uri uri = Uri.parse(url);
				String sThreadId = uri.getQueryParameter("t");
				postId = uri.getQueryParameter("p");
				threadId = Integer.parseInt(sThreadId);
				// pageNumber is set to 1 on this path whatever the URL holds.
				pageNumber = 1;
				Elements forumTags = response.parse().select("div.body_wrapper");
				if(forumTags.size() > 0)
				{
					Elements bodyTags = forumTags.first().select("div#above_postlist");
					// The controls and the post list are both read inside this above_postlist
					// check, so a page without that block returns false.
					if(bodyTags.size() > 0)
					{
						Elements pReplyTags = bodyTags.first().select("a#newreplylink_top");
						if(pReplyTags.size() > 0)
						{
							replyUrl = pReplyTags.first().text().contains("Closed Thread") ? "lock" : pReplyTags.first().attr("href");
						}
						Elements controlTags = bodyTags.first().select("div#thread_controls");
						if(controlTags.size() > 0)
						{
							if(controlTags.first().select("a[href^=subscription.php?do=addsubscription]").size() > 0)
								subscriptionState = 1;
							else if(controlTags.first().select("a[href^=subscription.php?do=removesubscription]").size() > 0)
								subscriptionState = 2;
							Elements formTags = controlTags.first().select("input[name=securitytoken]");
							if(formTags.size() > 0)
							{
								securityToken = formTags.first().val();
							}
						}
						Elements listTags = forumTags.first().select("ol#posts");
						if(listTags.size() > 0)
						{
							for(Element item : listTags.first().children())
							{
								if(!item.hasAttr("id"))
									continue;
								Object obj = null;
								if(item.hasClass("postcontainer"))
									obj = ForumParser.parseReply(item);
								else if(item.hasClass("postbitdeleted"))
									obj = ForumParser.parseMessage(item);
								else
								{
									String id = item.attr("id");
									if(id.startsWith("post_thanks_box"))
										obj = ForumParser.parseTitledPost(item, id);
								}
								if(obj != null)
									posts.add(obj);
							}
							// Success needs only the ol#posts list, even if no post in it parses.
							return true;
						}
					}
				}
			}
			catch(Exception e)
			{
				Logger.debug(e.toString());
			}
		}
		return false;
	}
	public void setListener(ThreadRedirectListener tListener)
	{
		listener = tListener;
	}
	protected void deliverResult(Boolean result)
	{
		// On success, redirected chooses between onRedirect, which passes only the three ids, and
		// onPageLoaded with the parsed page; onError carries no message.
		if(result)
		{
			if(redirected)
				listener.onRedirect(threadId, pageNumber, postId);
			else listener.onPageLoaded(threadId, pageNumber, postId, posts, replyUrl, securityToken, subscriptionState);
		}
		else listener.onError();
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
	public static interface ThreadRedirectListener
	{
		public void onError();
		public void onRedirect(int threadId, int pageNumber, String postId);
		public void onPageLoaded(int threadId, int pageNumber, String postId, List<Object> posts, String replyUrl, String securityToken, int subscriptionState);
	}
}
