/*
 * Runs a forum search, or fetches a further page of results, on a background thread and hands the
 * outcome to a SearchListener on the main thread. doInBackground calls runSearch. For the first
 * page of a new search, runSearch gets a security token from the cached CacheDao, refreshes it
 * through the ajax page, or scrapes it from the search form; it then posts the query and parses
 * the result page. Other requests just GET the search URL with a page parameter. Parsing fills the
 * results, securityToken, responseUrl and loginRequired fields, which deliverResult reads in
 * onPostExecute to pick the listener callback. setListener must be called before execute, because
 * deliverResult calls the listener without a null check.
 */
package com.drarania.mobilarian.tasks;

import android.os.AsyncTask;

import com.drarania.mobilarian.base.HttpConnector;
import com.drarania.mobilarian.base.Logger;
import com.drarania.mobilarian.base.Urls;
import com.drarania.mobilarian.database.CacheDao;

import org.jsoup.Connection;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SearchTask extends AsyncTask
{
	/**
	 * Only MODE_SEARCH together with page 1 takes the token-and-post path in runSearch; any other
	 * mode value, MODE_PAGE included, is handled as a plain GET of searchUrl.
	 */
	public static int MODE_PAGE = 1;
	public static int MODE_SEARCH = 2;
	private HttpConnector client;
	private List<Object> results;
	private String baseUrl, searchUrl, responseUrl, securityToken, errorMessage;
	private SearchListener listener;
	private boolean loginRequired;
	private int mode, page;
	/**
	 * url is the prefix joined with Urls.ajaxPage for token refreshes, sUrl is the search endpoint
	 * or an earlier result URL, and cookies go to the HttpConnector so every request carries the
	 * session; redirects are followed so the search POST ends on the result page, whose final URL
	 * becomes responseUrl.
	 */
	public SearchTask(String url, String sUrl, int pageNo, String cookies, int searchMode)
	{
		results = new ArrayList<>();
		baseUrl = url;
		searchUrl = sUrl;
		page = pageNo;
		mode = searchMode;
		client = new HttpConnector(cookies);
		client.setFollowRedirects(true);
	}
	/**
	 * Accepts only content types beginning with "text/xml;", so a bare "text/xml" with no
	 * parameters is rejected, and takes the trimmed text of the first securitytoken element; a
	 * missing tag or a thrown exception returns false and leaves securityToken as it was.
	 */
	private boolean parseTokenXml(Connection.Response response)
	{
		try
		{
			if(!response.contentType().startsWith("text/xml;"))
				return false;
			Elements forumTokenTags = response.parse().select("securitytoken");
			if(forumTokenTags.size() > 0)
			{
				securityToken = forumTokenTags.first().text().trim();
				return true;
			}
		}
		catch(Exception e)
		{
			Logger.logError(e.toString());
		}
		return false;
	}
	/**
	 * Descends from div.body_wrapper to form#searchform to its hidden securitytoken input; if any
	 * level is missing it returns false, and runSearch then stops before posting the query.
	 */
	private boolean parseTokenHtml(Element doc)
	{
		try
		{
			Elements forumTags = doc.select("div.body_wrapper");
			if(forumTags.size() > 0)
			{
				Elements formTags = forumTags.first().select("form#searchform");
				if(formTags.size() > 0)
				{
					Elements inputTags = formTags.first().select("input[name=securitytoken]");
					if(inputTags.size() > 0)
					{
						securityToken = inputTags.first().val();
						return true;
					}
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
	 * Success means an ol#searchbits list exists, even an empty one, so a search with no hits
	 * reports success with an empty results list; the pagination form's token, when present,
	 * replaces securityToken so the listener receives the token from the latest page.
	 */
	private boolean parseSearchResults(Element doc)
	{
		try
		{
			Elements forumTags = doc.select("div.body_wrapper");
			if(forumTags.size() > 0)
			{
				Elements formTags = forumTags.first().select("form.pagination");
				if(formTags.size() > 0)
				{
					Elements inputTags = formTags.first().select("input[name=securitytoken]");
					if(inputTags.size() > 0)
					{
						securityToken = inputTags.first().val();
					}
				}
				Elements listTags = forumTags.first().select("ol#searchbits");
				if(listTags.size() > 0)
				{
					for(Element item : listTags.first().children())
					{
						// Children without an id are skipped, ids starting with "forum" go to the
						// forum parser, ids starting with "thread" go to the search result parser,
						// all other ids are ignored, and a null from either parser adds nothing.
						if(!item.hasAttr("id"))
							continue;
						String id = item.attr("id");
						if(id.startsWith("forum"))
						{
							Object obj = ForumParser.parseForumInfoWithId(item, id);
							if(obj != null)
								results.add(obj);
						}
						else if(id.startsWith("thread"))
						{
							Object obj = ForumParser.parseSearchResult(item, id);
							if(obj != null)
								results.add(obj);
						}
					}
					return true;
				}
			}
			// Reached only when no result list was found; a login form on the page makes
			// deliverResult report onLoginRequired instead of onError.
			loginRequired = doc.select("form[action=login.php?do=login]").size() > 0;
		}
		catch(Exception e)
		{
			Logger.logError(e.toString());
		}
		return false;
	}
	protected Boolean runSearch(Object... params)
	{
		try
		{
			if(mode == MODE_SEARCH && page == 1)
			{
				// params[0] is the cached token holder and params[1] the query text; a null dao
				// goes straight to scraping the token from the search page.
				CacheDao dao = (CacheDao)params[0];
				if(dao != null)
				{
					// state 1: cached token is still valid, state 2: it has to be refreshed
					if(dao.getState() == 1)
					{
						Logger.debug("Token active: " + dao.getToken());
						securityToken = dao.getToken();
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
						if(!parseTokenXml(response))
							return false;
					}
				}
				// securityToken is still null here when no dao was given or the dao's state was
				// neither 1 nor 2, so the token is read from the search form HTML before the query
				// is posted.
				if(securityToken == null)
				{
					Logger.debug("Token invalid");
					Connection.Response response = client.execute(searchUrl, Connection.Method.GET);
					if(response == null)
						return false;
					if(!parseTokenHtml(response.parse()))
						return false;
				}
				Map<String, String> data = new HashMap<>();
				data.put("securitytoken", securityToken);
				data.put("query", (String)params[1]);
				data.put("do", "process");
				client.setFormData(data);
				Connection.Response response = client.execute(searchUrl, Connection.Method.POST);
				if(response == null)
					return false;
				responseUrl = response.url().toString();
				return parseSearchResults(response.parse());
			}
			else
			{
				// For page 3 this appends "&page=3", which assumes searchUrl already has a query
				// string; page 1 is fetched unchanged.
				if(page > 1)
					searchUrl += "&page=" + page;
				Connection.Response response = client.execute(searchUrl, Connection.Method.GET);
				if(response == null)
					return false;
				responseUrl = response.url().toString();
				return parseSearchResults(response.parse());
			}
		}
		catch(Exception e)
		{
			Logger.logError(e.toString());
		}
		return false;
	}
	public void setListener(SearchListener sListener)
	{
		listener = sListener;
	}
	protected void deliverResult(Boolean result)
	{
		// The failure branch tells a login prompt apart from other errors only through the
		// loginRequired flag set during parsing.
		if(result)
			listener.onSearchResults(mode, results, responseUrl, securityToken);
		else
		{
			if(loginRequired)
				listener.onLoginRequired();
			else
				listener.onError(errorMessage);
		}
	}
	@Override
	protected Object doInBackground(Object[] params)
	{
		return runSearch(params);
	}
	@Override
	protected void onPostExecute(Object result)
	{
		deliverResult((Boolean)result);
	}
	public static interface SearchListener
	{
		public void onLoginRequired();
		public void onError(String message);
		public void onSearchResults(int mode, List<Object> results, String responseUrl, String securityToken);
	}
}
