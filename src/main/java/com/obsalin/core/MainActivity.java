/*
 * Fills the screen with a JavaScript-enabled WebView and exposes a JsAdapterHelper as RssApp
 * before loading assets/index.html, so the page's first scripts can reach the bridge.
 */
package com.obsalin.core;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

//- 这是说明注释 ---------------- <JsMainActivity MainActivity 打开页面并注册桥>
public class MainActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.addJavascriptInterface(new JsAdapterHelper(this, webView), "RssApp");
        setContentView(webView);
        webView.loadUrl("file:///android_asset/index.html");
    }
}
