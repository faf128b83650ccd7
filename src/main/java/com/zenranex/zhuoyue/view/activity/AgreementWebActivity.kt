/*
 * Shows one of two fixed web pages in a WebView, with a progress bar tracking the load. The page
 * is chosen from the title text that BaseActivity set from the "title" extra.
 */
package com.zenranex.zhuoyue.view.activity

import android.os.Bundle
import android.view.View
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.widget.ProgressBar

import com.zenranex.zhuoyue.R

class AgreementWebActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        // Set before super.onCreate so BaseActivity can find the title view, whose text is read
        // below to pick the page.
        setContentView(R.layout.zhuoyue_activity_webview)
        super.onCreate(savedInstanceState)
        val webView = findViewById<WebView>(R.id.zhuoyue_web_view)
        val pbWebView = findViewById<ProgressBar>(R.id.zhuoyue_pb_web_view)
        val webSettings = webView.settings
        webSettings.javaScriptEnabled = true
        webSettings.setSupportZoom(true)
        webSettings.domStorageEnabled = true
        webSettings.databaseEnabled = true
        // Each load step moves the bar; once progress reaches 100 the bar is hidden and never
        // shown again for this screen.
        webView.webChromeClient = object : WebChromeClient() {
            override fun onProgressChanged(view: WebView?, newProgress: Int) {
                super.onProgressChanged(view, newProgress)
                pbWebView.progress = newProgress
                if (newProgress == 100) pbWebView.visibility = View.GONE
            }
        }

        // tvTitle is null if the layout lacks the title view, so the comparison fails and the
        // second page loads; any title not matching the literal also falls to the second page.
        if (tvTitle?.text == "用户协议") {
            webView.loadUrl("https://pay.partner.example/payserver/option/userAgreement.html?appId=YOUR_APP_ID")
        } else {
            webView.loadUrl("https://sdk.vendor.example/pages/agreements/private.html")
        }
    }

}
