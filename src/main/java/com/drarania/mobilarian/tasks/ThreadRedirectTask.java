package com.drarania.mobilarian.tasks;

import android.net.Uri;
import android.os.AsyncTask;

import com.drarania.mobilarian.base.HttpConnector;
import com.drarania.mobilarian.base.Logger;

import org.b.a_2.e;
import org.b.c.i;
import org.b.e.c;

import java.util.ArrayList;
import java.util.List;

/**
 * Resolves a post link. A 3xx reply yields the target thread, page and post; any other reply is
 * parsed directly as page 1 of the thread.
 */
public class ThreadRedirectTask extends AsyncTask
{
	private HttpConnector client;
	private String url, postId, replyUrl, securityToken;
	private List<Object> posts;
	private int threadId, pageNumber, subscriptionState;
	private ThreadRedirectListener listener;
	private boolean redirected;
	public ThreadRedirectTask(String sUrl, String userAgent)
	{
		posts = new ArrayList<>();
		url = sUrl;
		// 0 = unknown, 1 = not subscribed, 2 = subscribed
		subscriptionState = 0;
		client = new HttpConnector(userAgent);
	}
	protected Boolean runTask(Object... params)
	{
		// Redirects are not followed, so the Location header can be read for the target page.
		client.setFollowRedirects(false);
		e response = client.execute(url, org.b.a_2.c.GET);
		if(response == null)
			return false;
		int statusCode = response.e();
		Logger.debug("Status Code: " + statusCode);
		if(statusCode >= 300 && statusCode <= 308)
		{
			redirected = true;
			String redirectUrl = response.a("location");
			Logger.debug("Redirect url: " + redirectUrl);
			try
			{
				Uri uri = Uri.parse(redirectUrl);
				String sThreadId = uri.getQueryParameter("t");
				String sPageNumber = uri.getQueryParameter("page");
				postId = uri.getQueryParameter("p");
				// All three of t, page and p must be present, otherwise the redirect counts as
				// failure; for example, ?t=12&page=3&p=456 gives threadId 12 and pageNumber 3.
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
				Uri uri = Uri.parse(url);
				String sThreadId = uri.getQueryParameter("t");
				postId = uri.getQueryParameter("p");
				// Throws when the URL has no t parameter, which is caught and ends in false.
				threadId = Integer.parseInt(sThreadId);
				pageNumber = 1;
				c forumTags = response.g().g("div.body_wrapper");
				if(forumTags.size() > 0)
				{
					c bodyTags = forumTags.d().g("div#above_postlist");
					if(bodyTags.size() > 0)
					{
						c pReplyTags = bodyTags.d().g("a#newreplylink_top");
						if(pReplyTags.size() > 0)
						{
							replyUrl = pReplyTags.d().c("href");
						}
						// Thread controls are looked for inside div#above_postlist, while the post
						// list is looked for under div.body_wrapper.
						c controlTags = bodyTags.d().g("div#thread_controls");
						if(controlTags.size() > 0)
						{
							if(controlTags.d().g("a[href^=subscription.php?do=addsubscription]").size() > 0)
								subscriptionState = 1;
							else if(controlTags.d().g("a[href^=subscription.php?do=removesubscription]").size() > 0)
								subscriptionState = 2;
							c formTags = controlTags.d().g("input[name=securitytoken]");
							if(formTags.size() > 0)
							{
								securityToken = formTags.d().D();
							}
						}
						c listTags = forumTags.d().g("ol#posts");
						if(listTags.size() > 0)
						{
							for(i item : listTags.d().s())
							{
								if(!item.b("id"))
									continue;
								Object obj = null;
								if(item.i("postcontainer"))
									obj = ForumParser.parseReply(item);
								else if(item.i("postbitdeleted"))
									obj = ForumParser.parseMessage(item);
								else
								{
									String id = item.c("id");
									if(id.startsWith("post_thanks_box"))
										obj = ForumParser.parseTitledPost(item, id);
								}
								if(obj != null)
									posts.add(obj);
							}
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
	/**
	 * On failure no reason reaches the listener; a login page cannot be told apart from a parse
	 * error.
	 */
	protected void deliverResult(Boolean result)
	{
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
