/*
 * Opens one WebViews page in a WebView and names the toolbar after the enum constant.
 */
package com.evritix.tracker.ui

import android.os.Bundle
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import com.evritix.tracker.R
import com.evritix.tracker.others.KeyConstants

/**
 * Loads the page passed as a WebViews under the "page" extra, under a toolbar whose back arrow
 * closes the screen.
 */
class WebViewActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_webview)
        // The extra must be a WebViews; if it is missing, the cast throws and the screen fails to
        // open.
        val page = intent.getSerializableExtra(KeyConstants.PAGE) as WebViews
        val toolbar: Toolbar = findViewById(R.id.toolbar)
        setSupportActionBar(toolbar)
        // The title is the constant's name with underscores turned into spaces, so CHANGE_PASSWORD
        // reads "CHANGE PASSWORD".
        supportActionBar?.title = page.name.replace('_', ' ')
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        toolbar.setNavigationOnClickListener { onBackPressed() }
        val webView: WebView = findViewById(R.id.webView)
        // With a WebViewClient set, links the page follows load in this WebView rather than in an
        // outside browser.
        webView.webViewClient = WebViewClient()
        webView.settings.javaScriptEnabled = true
        webView.loadUrl(page.url)
    }
}
