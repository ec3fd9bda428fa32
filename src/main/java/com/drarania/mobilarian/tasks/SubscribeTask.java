/*
 * Subscribes the user to a forum thread, or checks whether a subscription exists, in the
 * background and reports one boolean to a SubscribeListener. runTask reads an action code from
 * params[0]. The subscribe action also takes a CacheDao in params[1] and makes sure a usable token
 * exists before it posts the subscription form. Both paths count a response page that contains
 * form[name=postvarform] as success.
 */
package com.drarania.mobilarian.tasks;

import android.os.AsyncTask;

import com.drarania.mobilarian.base.HttpConnector;
import com.drarania.mobilarian.base.Logger;
import com.drarania.mobilarian.base.Urls;
import com.drarania.mobilarian.database.CacheDao;

import org.jsoup.Connection;

import java.util.HashMap;
import java.util.Map;

public class SubscribeTask extends AsyncTask
{
	public static int ACTION_SUBSCRIBE = 1;
	public static int ACTION_CHECK = 2;
	private HttpConnector client;
	private String baseUrl, threadId;
	private SubscribeListener listener;
	/**
	 * tId is kept as its decimal string because it is only ever appended to URLs and sent as form
	 * data.
	 */
	public SubscribeTask(String url, String cookies, int tId)
	{
		baseUrl = url;
		threadId = String.valueOf(tId);
		client = new HttpConnector(cookies);
	}
	/**
	 * Fetches the remove-subscription page for the thread and reads the presence of postvarform as
	 * the thread being subscribed; any other page, a null response or an exception gives false.
	 */
	private boolean checkSubscribed()
	{
		try
		{
			Connection.Response response = client.execute(baseUrl + Urls.removeSubscription + threadId, Connection.Method.GET);
			if(response == null)
				return false;
			if(response.parse().select("form[name=postvarform]").size() > 0)
				return true;
		}
		catch(Exception e)
		{
			Logger.logError(e.toString());
		}
		return false;
	}
	private boolean subscribeThread(CacheDao dao)
	{
		try
		{
			// With no cached dao the token is scraped from the search page, with state 2 it is
			// refreshed through the ajax page, and a dao in any other state is used as it is.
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
			// Either parse step can yield null when no token was found, which ends the task with
			// false before the subscription POST.
			if(dao == null)
				return false;
			Map<String, String> data = new HashMap<>();
			data.put("emailupdate", "0");
			data.put("folderid", "0");
			data.put("s", "");
			data.put("do", "doaddsubscription");
			data.put("securitytoken", dao.getToken());
			data.put("threadid", threadId);
			client.setFormData(data);
			Connection.Response response = client.execute(baseUrl + Urls.addSubscription + threadId, Connection.Method.POST);
			if(response == null)
				return false;
			if(response.parse().select("form[name=postvarform]").size() > 0)
				return true;
		}
		catch(Exception e)
		{
			Logger.logError(e.toString());
		}
		return false;
	}
	protected Boolean runTask(Object... params)
	{
		try
		{
			// A params[0] that is not an Integer throws ClassCastException, which is caught below,
			// and an unknown action code falls through to false.
			int action = (Integer)params[0];
			if(action == ACTION_SUBSCRIBE)
				return subscribeThread((CacheDao)params[1]);
			else if(action == ACTION_CHECK)
				return checkSubscribed();
		}
		catch(Exception e)
		{
			Logger.logError(e.toString());
		}
		return false;
	}
	public void setListener(SubscribeListener sListener)
	{
		listener = sListener;
	}
	protected void deliverResult(Boolean result)
	{
		// The cast unboxes the result; runTask returns a non-null Boolean on every path, so the
		// unboxing cannot meet null.
		listener.onResult((boolean)result);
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
	public static interface SubscribeListener
	{
		public void onResult(boolean result);
	}
}
