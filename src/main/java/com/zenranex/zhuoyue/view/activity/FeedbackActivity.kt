/*
 * Shows a web page in a WebView with JavaScript, zoom, DOM storage and database storage enabled,
 * while a progress bar tracks how far the page has loaded.
 */
package com.zenranex.zhuoyue.view.activity

import android.os.Bundle
import android.view.View
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.widget.ProgressBar

import com.zenranex.zhuoyue.R

class FeedbackActivity: BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        setContentView(R.layout.zhuoyue_activity_webview)
        super.onCreate(savedInstanceState)

        val webView = findViewById<WebView>(R.id.zhuoyue_web_view)
        val pb = findViewById<ProgressBar>(R.id.zhuoyue_pb_web_view)
        val webSetting = webView.settings
        webSetting.javaScriptEnabled = true
        webSetting.setSupportZoom(true)
        webSetting.domStorageEnabled = true
        webSetting.databaseEnabled = true

        webView.webChromeClient = object: WebChromeClient() {
            override fun onProgressChanged(view: WebView, newProgress: Int) {
                super.onProgressChanged(view, newProgress)
                // The bar mirrors the 0–100 progress value and is hidden once it reaches 100;
                // nothing makes it visible again for later loads in the same view.
                pb.progress = newProgress
                if (newProgress == 100) {
                    pb.visibility = View.GONE
                }
            }
        }

        webView.loadUrl("http://support.example")
    }
}
