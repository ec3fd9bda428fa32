package com.drarania.mobilarian.browser;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.drarania.mobilarian.base.ExtraKeys;
import com.drarania.mobilarian.login.CookieHelper;

/**
 * Shows URL_KEY in a WebView; the login cookies CookieHelper stored go with its requests.
 */
public class Web extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The cookie store the login filled must accept cookies for this view
        new CookieHelper(this);
        // The WebView is made in code and becomes the whole content view, so no layout resource is
        // involved.
        WebView webView = new WebView(this);
        // Links open in this view rather than in another app
        webView.setWebViewClient(new WebViewClient());
        setContentView(webView);
        // The client is set before this load, so redirects of the first page also stay in this
        // view.
        webView.loadUrl(getIntent().getStringExtra(ExtraKeys.URL_KEY));
    }
}
