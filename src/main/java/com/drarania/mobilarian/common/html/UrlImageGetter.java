package com.drarania.mobilarian.common.html;

import android.widget.TextView;

import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.LazyHeaders;
import com.drarania.text.HtmlHelper;

/**
 * HtmlImageGetter for post html: an image request to the forum carries the session cookie, so
 * images the forum shows only to members load too; other hosts get no cookie.
 */
public class UrlImageGetter extends HtmlImageGetter implements HtmlHelper.ImageGetter {
    private final String cookie;

    public UrlImageGetter(TextView view, String cookie) {
        super(view);
        this.cookie = cookie;
    }

    @Override
    Object model(String url) {
        // The prefix is the saved forum base as forumUrl resolves it. Only addresses that start
        // with it get the Cookie header.
        return url.startsWith(forumUrl("")) ? new GlideUrl(url, new LazyHeaders.Builder().addHeader("Cookie", cookie).build()) : url;
    }
}
