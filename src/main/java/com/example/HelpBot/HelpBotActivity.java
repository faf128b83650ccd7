/*
 * A screen whose only content is a WebView, added in code to the layout's container, with
 * JavaScript on. It loads HelpBot.conversationUrl() once at creation, so meta or login changes
 * made later appear only when the screen is opened again.
 */
package com.example.HelpBot;

import android.app.Activity;
import android.os.Bundle;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * 客服会话页：在 WebView 中打开当前登录用户的会话。
 */
public class HelpBotActivity extends Activity {
    private WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is set before super.onCreate so that the window is created with it.
        setTheme(R.style.HelpBotTheme);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.helpbot_activity_main);

        webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        // A plain WebViewClient makes the WebView load followed links itself instead of handing
        // them to another app.
        webView.setWebViewClient(new WebViewClient());
        ViewGroup container = findViewById(R.id.hbWebViewContainer);
        container.addView(webView, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        webView.loadUrl(HelpBot.conversationUrl());
    }

    /**
     * The WebView is detached from its container before destroy(), and both steps run before
     * super.onDestroy().
     */
    @Override
    protected void onDestroy() {
        ((ViewGroup) findViewById(R.id.hbWebViewContainer)).removeView(webView);
        webView.destroy();
        super.onDestroy();
    }
}
