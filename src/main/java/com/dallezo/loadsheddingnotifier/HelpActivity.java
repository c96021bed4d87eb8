/*
 * Shows a bundled HTML help page in a WebView. The page is chosen by the "asset" string extra of
 * the starting intent.
 */
package com.dallezo.loadsheddingnotifier;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class HelpActivity extends Activity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help);

        Intent intent = getIntent();
        // The intent must carry extras with an "asset" entry.
        String asset = intent.getExtras().getString("asset");

        WebView webView = (WebView) findViewById(R.id.webview);
        // With a WebViewClient set, followed links load inside this WebView.
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl("file:///android_asset/"+asset);
    }
}
