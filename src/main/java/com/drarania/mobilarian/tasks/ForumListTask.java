/*
 * Fetches the forum index page in the background using the given cookies and flattens its forum
 * tree into one list for a callback. doInBackground runs loadForums, which sends a GET, walks the
 * parsed HTML, and appends each top-level forum as a CategoryItem followed by its child forums as
 * SubCategory entries. onPostExecute then hands the Boolean result to deliverResult, which picks
 * the success or error callback. The list is filled on the worker step and read on the UI step,
 * and setListener must be called before the task finishes because deliverResult uses the listener
 * without a check.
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
import com.drarania.mobilarian.base.Urls;
import com.drarania.mobilarian.category.CategoryItem;
import com.drarania.mobilarian.forum.SubCategory;

public class ForumListTask extends AsyncTask {
    private String url;
    private ForumListCallback listener;
    private HttpConnector session;
    /**
     * Flat, ordered result: each CategoryItem is followed by the SubCategory entries of its
     * children, so a consumer can tell headers from rows by their type.
     */
    private List<Object> forums;
    private String errorMessage;

    //constructor
    public ForumListTask(String url, String cookies)
    {
        this.url = url;
        this.forums = new ArrayList<Object>();
        this.session = new HttpConnector(cookies);
    }

    /**
     * Returns true once the forum listing element is found, even if no entries were added. It
     * returns false on a null response, on a page without the wrapper or listing, or on any
     * exception thrown while parsing; params are not read.
     */
    protected Boolean loadForums(Object... params)
    {
        // The index path from Urls is appended to the base url, and a null response leaves nothing
        // to parse.
        Connection.Response response = this.session.execute(this.url + Urls.indexPage, Connection.Method.GET);
        if(response == null){
            return false;
        }
        try {
            Elements contentDiv = response.parse().select("div.body_wrapper");
            if(contentDiv.size() > 0){
                Elements forumsOl = contentDiv.first().select("ol#forums");//Forum listing
                if(forumsOl.size() > 0){
                    // Only direct children of the listing are examined, and entries without an id
                    // attribute are skipped.
                    for(Element forumLi : forumsOl.first().children()){
                        if(!forumLi.hasAttr("id")) continue;
                        Elements forumHeadDiv = forumLi.select("div.forumhead");
                        if(forumHeadDiv.size() > 0){
                            Elements forumTitleSpan = forumHeadDiv.first().select("span.forumtitle");
                             // A forum without a title span is dropped together with its child
                             // forums, since the children are only read inside this branch.
                             if(forumTitleSpan.size() > 0){
                                this.forums.add(new CategoryItem(forumTitleSpan.first().text()));

                                 Elements childOl = forumLi.select("ol.childforum");
                                 if(childOl.size() > 0){
                                     for(Element subForumLi : childOl.first().children()){
                                         if(!subForumLi.hasAttr("id")) continue;
                                         Elements forumInfoDiv = subForumLi.select("div.foruminfo");
                                         if(forumInfoDiv.size() > 0){
                                             // The entry's id attribute becomes the SubCategory
                                             // key; title and subtitle stay unset when their
                                             // elements are missing.
                                             SubCategory subForum = new SubCategory(subForumLi.attr("id"));
                                             //title
                                             Elements titleLine = forumInfoDiv.first().select("div.titleline");
                                             if(titleLine.size() > 0){
                                                 subForum.setTitle(titleLine.first().text());
                                             }
                                             Elements descDiv = forumInfoDiv.first().select("p.forumdescription");
                                             if(descDiv.size() > 0){
                                                 subForum.setSubtitle(descDiv.first().text());
                                             }
                                             this.forums.add(subForum);
                                         }
                                     }
                                 }
                             }
                        }
                    }
                    // This is reached even when the loop added nothing, so an empty listing yields
                    // an empty list on the success path.
                    return true;
                }
            }
        } catch(Exception ex){
            // A parse failure is logged and falls through to false, leaving whatever was already
            // added in the list.
            Logger.logError(ex.toString());
        }
        return false;
    }

    public static interface ForumListCallback {
        public void onForumsLoaded(List<Object> forums);
        public void onError(String errorMessage);
    }

    public void setListener(ForumListCallback callback)
    {
        this.listener = callback;
    }

    /**
     * Runs on the UI thread through onPostExecute and unboxes success, so exactly one of the two
     * callbacks fires.
     */
    protected void deliverResult(Boolean success)
    {
        if(success){
            this.listener.onForumsLoaded(this.forums);
        } else{
            this.listener.onError(this.errorMessage);
        }
    }

    @Override
    protected Object doInBackground(Object[] params) {
        return loadForums(params);
    }

    @Override
    protected void onPostExecute(Object result) {
        // The cast holds because doInBackground always returns the Boolean from loadForums.
        deliverResult((Boolean) result);
    }
}
