/*
 * Loads the new-thread form for a forum id in the background, collecting the page description as a
 * title, the hidden inputs needed to submit the form, and the available post icons. The forum id
 * arrives as the first execute parameter. doInBackground calls parseInBackground, which only
 * handles MODE_FORM by delegating to parseForm, and onPostExecute passes the Boolean to
 * deliverResult. The constructor always sets MODE_FORM, and the title, fields and icons are shared
 * between the worker and UI steps through instance fields.
 */
package com.drarania.mobilarian.tasks;

import android.os.AsyncTask;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.jsoup.Connection;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;
import java.util.Map;

import com.drarania.mobilarian.base.HttpConnector;
import com.drarania.mobilarian.base.Logger;
import com.drarania.mobilarian.base.Urls;
import com.drarania.mobilarian.create.topic.ThreadIcon;

public class ThreadFormTask extends AsyncTask{
    /**
     * Mode values are passed back in onError so a caller can tell which load failed; the
     * constructor always selects MODE_FORM.
     */
    public static int MODE_FORM = 1;
    public static int MODE_REPLY = 2;

    public interface TopicLoadCallback {
        public void onError(int mode, String errorMessage);
        public void onFormLoaded(String title, Map<String, String> hidden);
        public void onIconsLoaded(List<ThreadIcon> icons);
    }

    private TopicLoadCallback listener;
    private HttpConnector session;
    private Map<String, String> hiddenFields;
    private List<ThreadIcon> icons;
    private String errorMessage, title;
    private String threadUrl;
    private int mode;
    /**
     * Controls only whether onIconsLoaded is called, because icons are parsed regardless.
     */
    private boolean loadIcons;

    public ThreadFormTask(String threadUrl, String cookies, boolean loadIcons)
    {
        this.hiddenFields = new HashMap<String, String>();
        this.threadUrl = threadUrl;
        this.icons = new ArrayList<ThreadIcon>();
        this.mode = MODE_FORM;
        this.loadIcons = loadIcons;
        this.session = new HttpConnector(cookies);
    }

    /**
     * Returns true only when the form's action-button block is found; the title and icons are
     * optional and may be left null or empty. Any exception, including one from execute, is logged
     * and yields false.
     */
    private boolean parseForm(int forumId)
    {
        try{
            // The forum id is appended directly, so id 12 gives threadUrl + newThreadPage + "12".
            Connection.Response response = this.session.execute(this.threadUrl + Urls.newThreadPage + forumId,
                    Connection.Method.GET);
            if(response == null){
                return false;
            }
            Elements contentDiv = response.parse().select("div.body_wrapper");
            if(contentDiv.size() > 0){
                Elements titlePage = contentDiv.first().select("div#pagetitle");
                if(titlePage.size() > 0){
                    Elements titleParagraph = titlePage.first().select("p.description");
                    if(titleParagraph.size() > 0){
                        this.title = titleParagraph.first().text();
                    }
                }
                // Only a form whose action starts with the post-thread path is used, which
                // excludes other forms on the page.
                Elements newThreadForm = contentDiv.first().select("form[action^=newthread.php?do=postthread]");
                if(newThreadForm.size() > 0) {
                    Elements iconsDiv = newThreadForm.first().select("div.posticons");
                    if(iconsDiv.size() > 0){
                        Elements iconLabels = iconsDiv.first().select("label[for^=rb_iconid]");
                        for(Element label : iconLabels){
                            Elements iconImg = label.select("img");
                            if(iconImg.size() > 0){
                                // Each icon keeps the image's alt text, source and element id, and
                                // labels without an image are skipped.
                                this.icons.add(new ThreadIcon(
                                        iconImg.first().attr("alt"), iconImg.first().attr("src"),
                                        iconImg.first().id()
                                ));
                            }
                        }
                    }
                    Elements actionButtons = newThreadForm.first().select("div.actionbuttons");
                    if(actionButtons.size() > 0){
                        for(Element hidden : actionButtons.first().select("input[type=hidden]")){
                            // Keyed by input name, so a repeated name keeps the last value seen.
                            this.hiddenFields.put(hidden.attr("name"), hidden.val());
                        }
                        return true;
                    }
                }
            }
        }catch(Exception ex){
            Logger.logError(ex.toString());
        }
        return false;
    }

    protected Boolean parseInBackground(Object... params)
    {
        try{
            // params[0] must be an Integer forum id, and a missing or wrongly typed argument is
            // caught, logged and returns false. Any mode other than MODE_FORM also returns false.
            if(this.mode == MODE_FORM)
                return parseForm(((Integer) params[0]).intValue());
        }catch(Exception ex){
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
        if(success){
            if(this.mode == MODE_FORM){
                // Icons are reported before the form, so a listener receives them first.
                if(this.loadIcons) this.listener.onIconsLoaded(this.icons);
                this.listener.onFormLoaded(this.title, this.hiddenFields);
            }
        }
        else this.listener.onError(this.mode, this.errorMessage);
    }

    @Override
    protected Object doInBackground(Object[] params) {
        return parseInBackground(params);
    }

    @Override
    protected void onPostExecute(Object result) {
        deliverResult((Boolean) result);
    }
}
