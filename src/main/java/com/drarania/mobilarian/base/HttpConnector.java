/*
 * Runs one Jsoup request for each execute call, attaching any stored cookies and form fields, and
 * retries after socket timeouts. Cookies can be seeded from a "name=value;name=value" string in
 * the constructor. Form data and redirect handling must be set before execute, because execute
 * reads them only while building the connection. Because content-type checks and HTTP error
 * statuses are switched off, a 404 still comes back as a response, so callers must check the
 * status themselves. A null result means no attempt returned a response.
 */
package com.drarania.mobilarian.base;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.HashMap;
import java.util.Map;

import org.jsoup.Connection;
import org.jsoup.Jsoup;

public class HttpConnector {

    /**
     * This counts the first try, so 3 means at most three connection attempts. Being static, it is
     * shared by every instance.
     */
    private static int maxRetries = 3;
    private Map<String, String> cookies = new HashMap<>();
    private Map<String, String> formData = new HashMap<>();
    private boolean followRedirects = true;

    public HttpConnector() {}

    public HttpConnector(String cookies) {
        parseCookies(cookies);
    }

    private void parseCookies(String cookieStr){
        if (cookieStr != null){
            // Each ";" piece is split on "="; a piece with no "=", or with more than one "=" (a
            // value containing "="), is skipped. Whitespace is not trimmed, so "a=1; b=2" stores
            // the keys "a" and " b".
            String[] splitCookie = cookieStr.split(";");
            for (String cookie : splitCookie) {
                String[] splitNameValue = cookie.split("=");
                if (splitNameValue.length == 2){
                    cookies.put(splitNameValue[0], splitNameValue[1]);
                }
            }
        }
    }

    public Connection.Response execute(String url, Connection.Method method) {
        Logger.debug("Connecting: " + url);

        Connection connection = Jsoup.connect(url);
        connection.method(method);

        connection.ignoreContentType(true);
        connection.ignoreHttpErrors(true);
        connection.followRedirects(followRedirects);
        if (cookies.size() > 0)
            connection.cookies(cookies);
        if (formData.size() > 0)
            connection.data(formData);

        // Once a socket timeout has occurred, further attempts are made up to maxRetries in total
        int attempts = 0;
        boolean retry = false;
        do {
            attempts++;
            // SocketTimeoutException is a subclass of IOException, so it has to be caught first to
            // reach the retry branch.
            try {
                return connection.execute();
            } catch (SocketTimeoutException e) {
                Logger.debug("Retrying: " + url);
                retry = true;
            } catch (IOException io){
                Logger.logError(io.toString());
            } catch (Exception e){
                Logger.logError(e.toString());
            }
        }
        while (retry & attempts < maxRetries);
        Logger.debug("Failed: " + url);
        return null;
    }

    public void setFormData(Map<String, String> formData) {
        this.formData = formData;
    }

    public void setFollowRedirects(boolean followRedirects) {
        this.followRedirects = followRedirects;
    }
}
