/*
 * Loads a third-party login page in a WebView and watches its navigations for a fixed redirect
 * address. When a navigation URL contains that address, the text after "code=" goes into a result
 * Intent under "code", the result is set and the activity finishes. A WebChromeClient drives the
 * progress bar, and a key listener makes Back step through the page history before leaving the
 * screen.
 */
package com.zenranex.zhuoyue.view.activity

import android.content.Intent
import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ProgressBar

import com.zenranex.zhuoyue.R

/**
 * 新浪微博登录
 * */
class ThirdLoginWebActivity : BaseActivity() {
    /**
     * Matched with contains, so the address may appear anywhere in the navigation URL, including
     * with a query string after it.
     */
    private val sinaLoginSuccess = "http://sdk.studio.example/pages/ThirdParty/weibo.html"
    override fun onCreate(savedInstanceState: Bundle?) {
        setContentView(R.layout.zhuoyue_activity_webview)
        super.onCreate(savedInstanceState)
        // A missing extra loads an empty URL.
        val loginUrl = intent.getStringExtra("url") ?: ""
        val webView = findViewById<WebView>(R.id.zhuoyue_web_view)
        val progress = findViewById<ProgressBar>(R.id.zhuoyue_pb_web_view)
        // webSettings
        val settings = webView.settings
        // Scripts, DOM storage and database storage are turned on for the loaded page.
        settings.javaScriptEnabled = true
        settings.setSupportZoom(true)
        settings.domStorageEnabled = true
        settings.databaseEnabled = true
        webView.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                if (url.contains(sinaLoginSuccess)) {
                    val code =
                        url.substringAfter("code=", "")
                    val data = Intent()
                    data.putExtra("code", code)
                    // The caller receives RESULT_CANCELED with the code in the extras.
                    setResult(RESULT_CANCELED, data)
                    finish()
                    // Returning true stops the WebView from loading the redirect page itself.
                    return true
                }
                return super.shouldOverrideUrlLoading(view, url)
            }
        }
        webView.webChromeClient = object : WebChromeClient() {
            override fun onProgressChanged(view: WebView?, newProgress: Int) {
                super.onProgressChanged(view, newProgress)
                progress.progress = newProgress
                // At 100 the bar is hidden, and this code never shows it again, even for later
                // page loads.
                if (newProgress == 100) {
                    progress.visibility = View.GONE
                }
            }
        }
        webView.setOnKeyListener { _, keyCode, event ->
            if (event.action == KeyEvent.ACTION_DOWN) {
                // Only key-down is handled; when there is history, Back goes to the previous page
                // and the event is consumed.
                if (keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack()) {
                    webView.goBack()
                    return@setOnKeyListener true
                }
            }
            // Returning false leaves Back with no history, and every other key, to the activity.
            return@setOnKeyListener false
        }
        webView.loadUrl(loginUrl)
    }
}
