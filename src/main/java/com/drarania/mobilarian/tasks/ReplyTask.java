/*
 * Fetches a reply form and posts a reply, or posts form data gathered earlier, on a background
 * thread, then reports the outcome through ReplyCallback. In fetch mode, executeRequest loads the
 * page with GET, and parseReplyForm rebuilds formData from the form. If no human-verification hash
 * is present, it switches to post mode and calls submitReply, which posts without following
 * redirects. A redirect to a URL with a p parameter counts as posted; any other response is parsed
 * again as a form. needsVerification, formData, redirectUrl and errorMessage are shared between
 * these steps and read by notifyResult. setCallback must be called before the task finishes.
 */
package com.drarania.mobilarian.tasks;

import android.net.Uri;
import android.os.AsyncTask;

import java.util.HashMap;
import java.util.Map;

import org.jsoup.Connection;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

import com.drarania.mobilarian.base.HttpConnector;
import com.drarania.mobilarian.base.Logger;

/**
 * Asynchronous task to fetch and parse reply html documents
 */
public class ReplyTask extends AsyncTask {
    /**
     * The mode decides whether a parsed form takes its message from the constructor or from the
     * server's textarea.
     */
    private static int FETCH_MODE = 1, POST_MODE = 2;

    private HttpConnector client;

    private int requestId, position, mode;
    private String url, message;
    private String redirectUrl, errorMessage;

    /**
     * In post mode this is the caller's own map, so clearing and refilling it in parseReplyForm
     * changes the caller's map as well.
     */
    private Map<String, String> formData = new HashMap<>();

    private boolean needsVerification;
    private String verificationQuestion;

    private ReplyCallback callback;

    public interface ReplyCallback {
        void onPosted(int id, int position, String redirectUrl);

        void onVerificationRequired(int id, int position, Map<String, String> formData, String question);

        void onFailed(int id, int position, String message);
    }

    /**
     * Fetch mode: the page at url is loaded first, and message becomes the reply text.
     */
    public ReplyTask(String url, String cookies, String message) {
        this.url = url;
        this.message = message;
        this.mode = FETCH_MODE;

        client = new HttpConnector(cookies);
    }

    /**
     * Post mode: formData, such as the map earlier handed to onVerificationRequired, is posted
     * straight to url.
     */
    public ReplyTask(String url, String cookies, Map<String, String> formData) {
        this.url = url;
        this.formData = formData;
        this.mode = POST_MODE;

        client = new HttpConnector(cookies);
    }

    private boolean submitReply() {
        try {
            // Redirects are not followed, so the 3xx Location header can be inspected. Success
            // means the location carries a p query parameter, for example showthread.php?p=123.
            client.setFollowRedirects(false);
            client.setFormData(formData);
            Connection.Response response = client.execute(url, Connection.Method.POST);

            if (response == null) return false;

            int statusCode = response.statusCode();
            if (statusCode >= 300 && statusCode <= 308) {
                String location = response.header("location");
                try {
                    if (Uri.parse(location).getQueryParameter("p") != null) {
                        Logger.debug("Reply posted: " + location);
                        redirectUrl = location;
                        return true;
                    }
                } catch (Exception ex) {
                    Logger.debug(ex.toString());
                }
            }

            // A non-redirect response, or a redirect without p, is parsed as a returned form, and
            // that parse may post again.
            return parseReplyForm(response.parse());
        } catch (Exception ex) {
            Logger.logError(ex.toString());
        }
        return false;
    }

    private boolean parseReplyForm(Element html) {
        try {
            // State from an earlier parse is cleared first, so the result reflects only this page.
            formData.clear();
            needsVerification = false;

            Elements bodyContent = html.select("div.body_wrapper");
            if (bodyContent.size() > 0) {
                Elements errorBlock = bodyContent.first().select("ul.blockrow");

                if (errorBlock.size() > 0) {
                    // The error text is kept for onFailed even when the form continues to be
                    // processed.
                    errorMessage = errorBlock.first().text();
                    // Only a wrong verification answer lets the form be filled in again
                    if (errorBlock.first().select("li").size() != 1 || !errorMessage.contains("Pinoy Verification Question was incorrect")) {
                        return false;
                    }
                }

                Elements form = bodyContent.first().select("form[action^=newreply.php]");
                if (form.size() > 0) {
                    // A humanverify hash means a question must be answered first. The hash goes
                    // into formData, the question is taken from the nearby description, and the
                    // method returns true without posting.
                    Elements hash = form.first().select("input[name=humanverify[hash]]");
                    if (hash.size() > 0) {
                        needsVerification = true;
                        formData.put(hash.first().attr("name"), hash.first().val());

                        Elements description = hash.first().parent().select("p.description");
                        if (description.size() > 0) verificationQuestion = description.first().text();
                    }

                    Elements title = form.first().select("input#title");
                    if (title.size() > 0) formData.put(title.first().attr("name"), title.first().val());

                    Elements actionButtons = form.first().select("div.actionbuttons");
                    if (actionButtons.size() > 0) {
                        // These fixed fields are added before the hidden inputs, so a hidden input
                        // with the same name overwrites them.
                        formData.put("wysiwyg", "0");
                        formData.put("iconid", "0");
                        formData.put("sbutton", "Submit Reply");
                        formData.put("parseurl", "1");
                        formData.put("subscribe", "1");
                        formData.put("emailupdate", "0");

                        // A fresh reply uses the user's message, while a resubmission reuses the
                        // text the server echoed back in the textarea.
                        if (mode == FETCH_MODE) {
                            formData.put("message_backup", message);
                            formData.put("message", message);
                        } else {
                            Elements contents = form.first().select("textarea[name=message]");
                            if (contents.size() > 0) {
                                formData.put("message_backup", contents.first().text());
                                formData.put("message", contents.first().text());
                            }
                        }

                        Elements hiddenFields = actionButtons.first().select("input[type=hidden]");
                        for (Element temp : hiddenFields) {
                            formData.put(temp.attr("name"), temp.val());
                        }
                    }

                    if (needsVerification) return true;
                    else {
                        mode = POST_MODE;
                        // This can loop through submitReply and back until a p-redirect succeeds,
                        // verification is needed, or an error block or missing form ends it.
                        return submitReply();
                    }
                }
            }
        } catch (Exception ex) {
            Logger.logError(ex.toString());
        }
        return false;
    }

    protected Boolean executeRequest(Object... params) {
        try {
            // params must hold two Integers, the request id and the position, which are passed
            // back unchanged in every callback.
            requestId = (int) params[0];
            position = (int) params[1];

            if (mode == FETCH_MODE) {
                Connection.Response response = client.execute(url, Connection.Method.GET);

                if (response == null) return false;
                else if (!parseReplyForm(response.parse())) return false;
                else return true;
            } else if (mode == POST_MODE) {
                return submitReply();
            }
        } catch (Exception ex) {
            Logger.logError(ex.toString());
        }
        return false;
    }

    public void setCallback(ReplyCallback callback) {
        this.callback = callback;
    }

    protected void notifyResult(Boolean result) {
        if (result) {
            // True with needsVerification hands over the refilled formData and the question. False
            // reports errorMessage, which stays null when no error block was seen.
            if (needsVerification) {
                callback.onVerificationRequired(requestId, position, formData, verificationQuestion);
            } else {
                callback.onPosted(requestId, position, redirectUrl);
            }
        } else {
            callback.onFailed(requestId, position, errorMessage);
        }
    }

    @Override
    protected Object doInBackground(Object[] params) {
        // AsyncTask runs this off the UI thread and delivers the Boolean result to onPostExecute
        // on the UI thread.
        return executeRequest(params);
    }

    @Override
    protected void onPostExecute(Object result) {
        notifyResult((Boolean) result);
    }
}
