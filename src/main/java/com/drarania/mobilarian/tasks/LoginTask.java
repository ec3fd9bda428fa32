/*
 * Posts login form data to the site's login page in the background and reports either the session
 * cookies or an error message. The constructor creates a fresh HttpConnector and stores the form
 * data on it. doInBackground runs login, which inspects the error block of the returned page, and
 * onPostExecute routes the Boolean through deliverResult to the callback. login fills cookies and
 * errorMessage, and deliverResult reads them afterwards.
 */
package com.drarania.mobilarian.tasks;

import android.os.AsyncTask;

import java.util.List;
import java.util.Map;

import org.jsoup.Connection;
import org.jsoup.nodes.TextNode;
import org.jsoup.select.Elements;

import com.drarania.mobilarian.base.HttpConnector;
import com.drarania.mobilarian.base.Logger;
import com.drarania.mobilarian.base.Urls;

public class LoginTask extends AsyncTask{
    public interface LoginCallback{
        public void onError(String errorMessage);
        public void onLoggedIn(Map<String, String> cookies);
    }

    private String url, errorMessage;
    private Map<String, String> cookies;
    private LoginCallback listener;
    private HttpConnector session;

    public LoginTask(String url, Map<String, String> formData){
        this.url = url;
        session = new HttpConnector();
        session.setFormData(formData);
    }
    
    /**
     * Success is recognised only when the page has a standard error block whose form holds a
     * redirect button and more than two cookies came back. Every other page shape returns false,
     * with errorMessage set only for the two recognised lockout texts.
     */
    protected Boolean login(Object... objects){
        Connection.Response response = session.execute(url + Urls.loginPage, Connection.Method.POST);
        if(response == null){
            return false;
        }

        try{
            Elements errorDiv = response.parse().select("div.standard_error");
            if(errorDiv.size() > 0){
                Elements errorForm = errorDiv.first().select("form.block.vbform");
                if(errorForm.size() > 0){
                    Elements tryAgainDiv = errorForm.first().select("div#redirect_button");
                    if(tryAgainDiv.size() > 0){
                        //redirect page shown: keep the cookies if there are more than two
                        Map<String, String> resCookies = response.cookies();
                        // Example: three cookies give success, while two fall through to the final
                        // false with errorMessage still unset.
                        if(resCookies.size() > 2) {
                            cookies = resCookies;
                            return true;
                        }
                    } else{
                        Elements restoreDiv = errorForm.first().select("div.blockrow.restore");
                        if(restoreDiv.size() > 0){
                            String text = restoreDiv.first().text();
                            if(text.contains("used up your failed login quota")){
                                //Forgotten your password? Click here!
                                errorMessage = text.replace("Forgotten your password? Click here!", "");
                                return false;//failed
                            }
                            List<TextNode> children = restoreDiv.first().textNodes();
                            // The third text node of the restore block holds the message checked
                            // here; with fewer than three text nodes the check is skipped.
                            if(children.size() > 2){
                                String message = children.get(2).text();
                                if(message.contains("login attempts")){
                                    errorMessage = "Unable to login. " + message;
                                    return false;
                                }
                            }
                        }
                    }
                }
            }
        }
        catch (Exception ex) {
            // Parse failures are logged and end in false.
            Logger.logError(ex.toString());
        }
        return false;
    }

    public void setListener(LoginCallback callback){
        listener = callback;
    }

    protected void deliverResult(Boolean success){
        // On failure errorMessage can still be null, for example after a null response or a page
        // shape that is not recognised.
        if(success) listener.onLoggedIn(cookies);
        else listener.onError(errorMessage);
    }

    @Override
    protected Object doInBackground(Object[] params) {
        return login(params);
    }

    @Override
    protected void onPostExecute(Object result) {
        deliverResult((Boolean) result);
    }
}
