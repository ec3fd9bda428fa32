package com.drarania.mobilarian.tasks;

import android.net.Uri;
import android.os.AsyncTask;

import java.util.HashMap;
import java.util.Map;

import com.drarania.mobilarian.base.HttpConnector;
import com.drarania.mobilarian.base.Logger;

/**
 * Asynchronous task to fetch and parse reply html documents
 */
public class ReplyTask extends AsyncTask {
    /**
     * The mode decides what executeRequest does first: fetch the reply form, or post form data
     * directly.
     */
    private static int FETCH_MODE = 1, POST_MODE = 2;

    private HttpConnector client;

    private int requestId, position, mode;
    private String url, message;
    private String redirectUrl, errorMessage;

    private Map<String, String> formData = new HashMap<>();

    private boolean needsVerification;
    private String verificationQuestion;

    private ReplyCallback callback;

    public interface ReplyCallback {
        void onPosted(int id, int position, String redirectUrl);

        void onVerificationRequired(int id, int position, Map<String, String> formData, String question);

        void onFailed(int id, int position, String message);
    }

    public ReplyTask(String url, String replyUrl, String message) {
        this.url = url;
        this.message = message;
        this.mode = FETCH_MODE;

        client = new HttpConnector(replyUrl);
    }

    public ReplyTask(String url, String replyUrl, Map<String, String> formData) {
        this.url = url;
        this.formData = formData;
        this.mode = POST_MODE;

        client = new HttpConnector(replyUrl);
    }

    private boolean submitReply() {
        try {
            // Redirects are not followed, because a successful post is recognised by the redirect
            // response itself.
            client.setFollowRedirects(false);
            client.setFormData(formData);
            org.b.a_2.e response = client.execute(url, org.b.a_2.c.POST);

            if (response == null) return false;

            int statusCode = response.e();
            // Only a redirect whose Location carries a "p" query parameter counts as posted; any
            // other response is parsed as the form page again.
            if (statusCode >= 300 && statusCode <= 308) {
                String location = response.a("location");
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

            return parseReplyForm(response.g());
        } catch (Exception ex) {
            Logger.logError(ex.toString());
        }
        return false;
    }

    private boolean parseReplyForm(org.b.c.i html) {
        try {
            // Each parse rebuilds the form data from scratch, so fields from an earlier attempt
            // never carry over.
            formData.clear();
            needsVerification = false;

            org.b.e.c bodyContent = html.g("div.body_wrapper");
            if (bodyContent.size() > 0) {
                org.b.e.c errorBlock = bodyContent.d().g("ul.blockrow");

                if (errorBlock.size() > 0) {
                    errorMessage = errorBlock.d().A();
                    // Only a wrong verification answer lets the form be filled in again
                    if (errorBlock.d().g("li").size() != 1 || !errorMessage.contains("Pinoy Verification Question was incorrect")) {
                        return false;
                    }
                }

                org.b.e.c form = bodyContent.d().g("form[action^=newreply.php]");
                if (form.size() > 0) {
                    org.b.e.c hash = form.d().g("input[name=humanverify[hash]]");
                    if (hash.size() > 0) {
                        needsVerification = true;
                        formData.put(hash.d().c("name"), hash.d().D());

                        org.b.e.c description = hash.d().r().g("p.description");
                        if (description.size() > 0) verificationQuestion = description.d().A();
                    }

                    org.b.e.c title = form.d().g("input#title");
                    if (title.size() > 0) formData.put(title.d().c("name"), title.d().D());

                    org.b.e.c actionButtons = form.d().g("div.actionbuttons");
                    if (actionButtons.size() > 0) {
                        formData.put("wysiwyg", "0");
                        formData.put("iconid", "0");
                        formData.put("sbutton", "Submit Reply");
                        formData.put("parseurl", "1");
                        formData.put("subscribe", "1");
                        formData.put("emailupdate", "0");

                        // The first submission uses the caller's message; later ones reuse the
                        // text the server echoed back in the form.
                        if (mode == FETCH_MODE) {
                            formData.put("message_backup", message);
                            formData.put("message", message);
                        } else {
                            org.b.e.c contents = form.d().g("textarea[name=message]");
                            if (contents.size() > 0) {
                                formData.put("message_backup", contents.d().A());
                                formData.put("message", contents.d().A());
                            }
                        }

                        // Hidden fields are added last, so server values overwrite any matching
                        // defaults set above.
                        org.b.e.c hiddenFields = actionButtons.d().g("input[type=hidden]");
                        for (org.b.c.i temp : hiddenFields) {
                            formData.put(temp.c("name"), temp.D());
                        }
                    }

                    if (needsVerification) return true;
                    else {
                        // Without a verification question the form is posted at once; POST_MODE
                        // makes any later parse reuse the server's message text.
                        mode = POST_MODE;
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
            requestId = (int) params[0];
            position = (int) params[1];

            if (mode == FETCH_MODE) {
                org.b.a_2.e response = client.execute(url, org.b.a_2.c.GET);

                if (response == null) return false;
                else if (!parseReplyForm(response.g())) return false;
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
        // A true result means either the post went through or the caller must answer the
        // verification question using the returned form data.
        if (result) {
            if (needsVerification) {
                callback.onVerificationRequired(requestId, position, formData, verificationQuestion);
            } else {
                callback.onPosted(requestId, position, redirectUrl);
            }
        } else {
            // errorMessage stays null unless the server returned an error block.
            callback.onFailed(requestId, position, errorMessage);
        }
    }

    @Override
    protected Object doInBackground(Object[] params) {
        return executeRequest(params);
    }

    @Override
    protected void onPostExecute(Object result) {
        notifyResult((Boolean) result);
    }
}
