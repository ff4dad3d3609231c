/*
 * Shows legal pages in a WebView and returns RESULT_OK once the user accepts the privacy policy
 * page. The "type" extra chooses the flow: "login" opens straight on the privacy policy, and any
 * other value opens on terms first, with accept then moving on to the privacy policy.
 * TermsWebViewClient swaps the button row and progress bar as pages load, and closes the screen if
 * the main page fails.
 */
package com.evritix.tracker.ui.tracker.login

import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import android.view.View
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.Toast

import androidx.appcompat.app.ActionBar
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.Toolbar

import com.evritix.tracker.R

class TermsActivity : AppCompatActivity() {

    private lateinit var loginTermsWebView: WebView
    private lateinit var loginTermsAccept: AppCompatButton
    private lateinit var loginTermsDecline: AppCompatButton
    private lateinit var loginTermsBtn: LinearLayout
    private lateinit var progressBar: ProgressBar
    /**
     * Compared with "login" in loadURL; it holds the string form of the "type" extra.
     */
    private var show: String = "login"
    /**
     * 1 means the terms page and 2 the privacy page; once set to 2 it is never lowered.
     */
    private var position: Int = 1

    private lateinit var toolbar: Toolbar
    private lateinit var sActionBar: ActionBar

    private fun loadURL() {

        // Example: show "login" with position 1 sets position to 2 and loads the privacy policy,
        // so a single accept finishes; show "signup" with position 1 loads the terms page.
        val loadUrl = if (position == 2 || show == "login") {
            position = 2
            sActionBar.title = resources.getString(R.string.title_privacy_policy)
            "https://www.tracker-app.example/appprivacypolicy/"
        } else {
            sActionBar.title = resources.getString(R.string.title_terms_condition)
            "https://www.tracker-app.example/apptc/"
        }

        loginTermsWebView.loadUrl(loadUrl)
    }

    private fun setUpToolbar() {
        toolbar = this.findViewById(R.id.toolbar)
        this.setSupportActionBar(toolbar)

        // setSupportActionBar was called just above, so the action bar is set when this line runs;
        // loadURL later writes its title.
        sActionBar = this.supportActionBar!!
        sActionBar.setDisplayShowHomeEnabled(true)
        sActionBar.setDisplayHomeAsUpEnabled(true)


        // Up navigation finishes without setting a result, the same as decline.
        toolbar.setNavigationOnClickListener { finish() }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_terms)

        // A missing extra gives "null" here, which leads to the terms-first path.
        show = intent.getStringExtra("type").toString()

        // This must run before loadURL, which sets the title on sActionBar and would otherwise
        // touch an uninitialized lateinit.
        setUpToolbar()

        loginTermsWebView = findViewById(R.id.loginTermsWebView)
        loginTermsAccept = findViewById(R.id.loginTermsAccept)
        loginTermsDecline = findViewById(R.id.loginTermsDecline)
        loginTermsBtn = findViewById(R.id.loginTermsBtn)
        progressBar = findViewById(R.id.loginTermsProgress)

        // The client is set before the first load so that every page start and finish toggles the
        // button row.
        loginTermsWebView.webViewClient = TermsWebViewClient()
        loginTermsWebView.settings.javaScriptEnabled = true
        loginTermsWebView.settings.builtInZoomControls = false
        loginTermsWebView.settings.displayZoomControls = false
        loginTermsWebView.settings.cacheMode = WebSettings.LOAD_DEFAULT


        loginTermsAccept.setOnClickListener {

            // The second accept in the terms-first flow, or the first in the login flow, returns
            // RESULT_OK to the caller.
            if (position == 2) {
                val intent = Intent()
                setResult(RESULT_OK, intent)
                finish()
            } else {
                position = 2
                loadURL()
            }
        }

        loginTermsDecline.setOnClickListener {
            finish()
        }


        loadURL()
    }


    inner class TermsWebViewClient : WebViewClient() {
        override fun onPageFinished(view: WebView, url: String) {
            loginTermsBtn.visibility = View.VISIBLE
            progressBar.visibility = View.GONE

            super.onPageFinished(view, url)
        }

        /**
         * The button row stays hidden while a page loads, so accept can't step the flow in the
         * middle of a load.
         */
        override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
            loginTermsBtn.visibility = View.GONE
            progressBar.visibility = View.VISIBLE

            super.onPageStarted(view, url, favicon)
        }

        override fun onReceivedError(
            view: WebView,
            request: WebResourceRequest,
            error: WebResourceError
        ) {
            // This fires for any failed request on the page; only a failed main document closes
            // the screen, without setting a result.
            if (!request.isForMainFrame) return
            Toast.makeText(applicationContext, "Something wen't wrong", Toast.LENGTH_LONG)
                .show()
            finish()
        }
    }
}
