/*
 * Shows the pay help page, an HTML file bundled in the app's assets, in a WebView with JavaScript,
 * zoom, DOM storage and database storage turned on. A WebChromeClient copies the load progress
 * onto the progress bar.
 */
package com.zenranex.zhuoyue.view.activity

import android.os.Bundle
import android.view.View
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.widget.ProgressBar
import com.zenranex.zhuoyue.R

class PayHelpActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        setContentView(R.layout.zhuoyue_activity_webview)
        super.onCreate(savedInstanceState)
        val webView = findViewById<WebView>(R.id.zhuoyue_web_view)
        val pbView = findViewById<ProgressBar>(R.id.zhuoyue_pb_web_view)
        val settings = webView.settings
        settings.javaScriptEnabled = true
        settings.setSupportZoom(true)
        settings.domStorageEnabled = true
        settings.databaseEnabled = true
        webView.webChromeClient = object : WebChromeClient() {
            override fun onProgressChanged(view: WebView?, newProgress: Int) {
                super.onProgressChanged(view, newProgress)
                pbView.progress = newProgress
                // The bar is hidden once loading reports 100, and nothing here makes it visible
                // again for later loads in this activity.
                if (newProgress == 100) {
                    pbView.visibility = View.GONE
                }
            }
        }
        webView.loadUrl("file:///android_asset/zhuoyue_payhelp.html")
    }
}
