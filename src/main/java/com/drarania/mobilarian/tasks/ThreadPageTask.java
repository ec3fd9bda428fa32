/*
 * Downloads one page of a forum thread in the background and passes its posts and page metadata to
 * a ThreadPageListener. runTask fetches threadUrl and reads the reply link and current page number
 * from the area above the post list. It then reads the subscription state and security token from
 * the thread controls and finally parses each post item into the posts list. deliverResult
 * delivers these fields together, or falls back to onLoginRequired or onError when no post list
 * was found.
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

public class ThreadPageTask extends AsyncTask
{
	private HttpConnector client;
	private int currentPage, threadId, subscriptionState;
	private String threadUrl, replyUrl, securityToken, errorMessage;
	private List<Object> posts;
	private ThreadPageListener listener;
	private boolean loginRequired;
	/**
	 * threadId is not used for the request; it is only passed back to the listener along with the
	 * page data.
	 */
	public ThreadPageTask(String sUrl, String cookies, int tId)
	{
		posts = new ArrayList<>();
		threadUrl = sUrl;
		threadId = tId;
		// 0 = unknown, 1 = not subscribed, 2 = subscribed
		subscriptionState = 0;
		client = new HttpConnector(cookies);
	}
	/**
	 * params are ignored; the page to load is fixed by threadUrl.
	 */
	protected Boolean runTask(Object... params)
	{
		Connection.Response response = client.execute(threadUrl, Connection.Method.GET);
		if(response == null)
			return false;
		try
		{
			Element doc = response.parse();
			Elements forumTags = doc.select("div.body_wrapper");
			if(forumTags.size() > 0)
			{
				Elements bodyTags = forumTags.first().select("div#above_postlist");
				if(bodyTags.size() > 0)
				{
					Elements pReplyTags = bodyTags.first().select("a#newreplylink_top");
					if(pReplyTags.size() > 0)
					{
						// "lock" marks a thread that takes no replies
						replyUrl = pReplyTags.first().text().contains("Closed Thread") ? "lock" : pReplyTags.first().attr("href");
					}
					Elements parTags = bodyTags.first().select("form.pagination");
					if(parTags.size() > 0)
					{
						// The last pagination span decides the page number: a "selected" span
						// holds the number as text, so "4" gives 4, while a "first_last" span
						// holds a link whose page query parameter is parsed; a missing or
						// non-numeric value leaves currentPage at 0.
						Elements pTags = parTags.first().select("span");
						if(pTags.size() > 0)
						{
							Element p = pTags.last();
							if(p.hasClass("selected"))
							{
								try
								{
									currentPage = Integer.parseInt(p.text());
								}
								catch(Exception e)
								{
									Logger.debug(e.toString());
								}
							}
							else if(p.hasClass("first_last"))
							{
								Elements aTags = p.select("a");
								if(aTags.size() > 0)
								{
									try
									{
										currentPage = Integer.parseInt(Uri.parse(aTags.first().attr("href")).getQueryParameter("page"));
									}
									catch(Exception e)
									{
										Logger.debug(e.toString());
									}
								}
							}
						}
					}
				}
				// The controls and token are read outside the above_postlist check, so a page
				// without that block can still succeed with no reply URL and page 0.
				Elements controlTags = forumTags.first().select("div#thread_controls");
				if(controlTags.size() > 0)
				{
					// An add link means not subscribed (1) and a remove link means subscribed (2);
					// with neither link the state stays 0.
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
					// Children without an id are skipped; postcontainer items become replies,
					// postbitdeleted items become messages, other items count only when their id
					// starts with post_thanks_box, and the page order is kept.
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
					// Success needs only the ol#posts list, even if no item in it parses.
					return true;
				}
			}
			// Reached only when no post list was found; a login form on the page makes
			// deliverResult report onLoginRequired instead of onError.
			loginRequired = doc.select("form[action=login.php?do=login]").size() > 0;
		}
		catch(Exception e)
		{
			Logger.logError(e.toString());
		}
		return false;
	}
	public void setListener(ThreadPageListener tListener)
	{
		listener = tListener;
	}
	protected void deliverResult(Boolean result)
	{
		if(result)
			listener.onPageLoaded(threadId, currentPage, replyUrl, securityToken, subscriptionState, posts);
		else
		{
			if(loginRequired)
				listener.onLoginRequired();
			else listener.onError(errorMessage);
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
	public static interface ThreadPageListener
	{
		public void onPageLoaded(int threadId, int currentPage, String replyUrl, String securityToken, int subscriptionState, List<Object> posts);
		public void onError(String message);
		public void onLoginRequired();
	}
}
