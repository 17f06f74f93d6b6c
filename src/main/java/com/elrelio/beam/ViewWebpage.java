/*
 * Shows a WebView and loads the URL from the intent's "url" extra when the activity is created.
 */
package com.elrelio.beam;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

public class ViewWebpage extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.webview);

        String url = getIntent().getStringExtra("url");
        WebView webView = (WebView)findViewById(R.id.webview);
        webView.loadUrl(url);
    }
}
