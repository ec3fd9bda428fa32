/*
 * Loads one page of a forum's listing in the background and gathers its entries into a single list
 * for a callback. loadThreads requests the url, adding a page parameter after page 1. On the first
 * page it adds subforums and sticky threads before the normal threads, and it delegates parsing of
 * each entry to ForumParser, dropping null results. doInBackground runs loadThreads with the page
 * number as the first execute parameter, and onPostExecute forwards the Boolean to deliverResult.
 */
package com.drarania.mobilarian.tasks;

import android.os.AsyncTask;

import java.util.ArrayList;
import java.util.List;

import org.jsoup.Connection;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

import com.drarania.mobilarian.base.HttpConnector;
import com.drarania.mobilarian.base.Logger;
import com.drarania.mobilarian.forum.SubCategory;
import com.drarania.mobilarian.forum.TopicItem;

public class ThreadListTask extends AsyncTask {
    private String url;
    private TopicLoadCallback listener;
    private HttpConnector session;
    /**
     * Mixed list in display order: on page 1 it holds SubCategory entries, then sticky TopicItems,
     * then normal TopicItems; later pages hold only normal threads.
     */
    private List<Object> items;
    private String errorMessage;

    public static interface TopicLoadCallback {
        public void onError(String errorMessage);
        public void onItemsLoaded(List<Object> items);
    }

    public ThreadListTask(String url, String cookies)
    {
        this.url = url;
        this.items = new ArrayList<Object>();
        this.session = new HttpConnector(cookies);
    }

    protected Boolean loadThreads(Object... params)
    {
        // params[0] must be an Integer page number counted from 1.
        int page = (Integer) params[0];
        // The page parameter is appended to the stored url field itself, so page 3 turns url into
        // url + "&page=3"; page 1 or lower requests the url unchanged.
        if(page > 1) this.url += "&page=" + page;
        Connection.Response response = this.session.execute(this.url, Connection.Method.GET);
        if(response == null){
            return false;
        }
        try{
            Elements contentDiv = response.parse().select("div.body_wrapper");
            if(contentDiv.size() > 0){
                // Subforums are listed only on the first page.
                if(page == 1) {
                    //first get list of subforums for current forum (can be empty)
                    Elements forumsDiv = contentDiv.first().select("div#forumbits");
                    if(forumsDiv.size() > 0){
                        for(Element subForumLi : forumsDiv.first().select("li.forumbit_post")){
                            SubCategory item = ForumParser.parseForumInfo(subForumLi);
                            if(item != null) this.items.add(item);
                        }
                    }
                }
                Elements threadsDiv = contentDiv.first().select("div#threadlist");
                if(threadsDiv.size() > 0){
                    // Sticky threads are likewise added only on page 1, ahead of the normal
                    // threads.
                    if(page == 1) {
                        Elements stickiesOl = threadsDiv.first().select("ol#stickies");
                        if (stickiesOl.size() > 0) {
                            //process sticky items
                            for (Element stickyLi : stickiesOl.first().select("li.threadbit")) {
                                TopicItem item = ForumParser.parseThread(stickyLi);
                                if (item != null) this.items.add(item);
                            }
                        }
                    }
                    Elements itemsOl = threadsDiv.first().select("ol#threads");
                    if(itemsOl.size() > 0){
                        //process normal threads
                        for(Element childLi : itemsOl.first().select("li.threadbit")){
                            TopicItem item = ForumParser.parseThread(childLi);
                            if(item != null) this.items.add(item);
                        }
                    }
                }
                // Success requires only the page wrapper, so a page with no thread list still
                // returns true with whatever subforums were found.
                return true;
            }
        }catch(Exception ex){
            // Exceptions from parsing are logged and return false.
            Logger.logError(ex.toString());
        }
        return false;
    }

    public void setListener(TopicLoadCallback callback)
    {
        this.listener = callback;
    }

    protected void deliverResult(Boolean success)
    {
        // Called on the UI thread, and exactly one callback fires per run.
        if(success){
            this.listener.onItemsLoaded(this.items);
        } else{
            this.listener.onError(this.errorMessage);
        }
    }

    @Override
    protected Object doInBackground(Object[] params) {
        return loadThreads(params);
    }

    @Override
    protected void onPostExecute(Object result) {
        deliverResult((Boolean) result);
    }
}
