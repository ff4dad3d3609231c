/*
 * Runs SSO sign-in inside an embedded WebView and turns the redirect into a stored session.
 * onViewCreated sets up the WebView with MyWebViewClient and loads Constants.SSO_LOGIN. When a
 * page whose URL matches the redirect pattern starts loading, its code parameter goes to
 * checkLogin, which enqueues a Retrofit token check. A good response with an accepted role stores
 * the user fields and token in the default shared preferences, then asks the SsoInterface host to
 * open either home or the tutorial. Failed checks show a toast and reload the login page.
 * isLoading and loginCall are shared by the WebView callback, the Retrofit callbacks and
 * onDestroy.
 */
package com.evritix.tracker.ui.sso.fragments

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.preference.PreferenceManager

import com.evritix.tracker.R
import com.evritix.tracker.others.Constants
import com.evritix.tracker.ui.sso.interfaces.SsoInterface
import com.evritix.tracker.ui.sso.models.SsoResponseModel
import com.evritix.tracker.util.Utils

import kotlinx.android.synthetic.main.fragment_sso.view.*

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class SsoFragment : Fragment() {

    /**
     * The host activity, set in onAttach.
     */
    var listener: SsoInterface? = null
    /**
     * Stops a second matching redirect from starting a new check while one is pending; both
     * callbacks reset it, except a cancelled failure.
     */
    var isLoading = false
    /**
     * Held so that onDestroy can cancel the request that is still pending.
     */
    var loginCall: Call<SsoResponseModel>? = null

    private fun checkLogin(loginCode: String) {

        if (isLoading) return
        isLoading = true

        // checkToken returns a Call that has not run yet; enqueue runs it in the background, and
        // on Android, Retrofit delivers the callbacks on the main thread.
        val client = Utils.RestClient().checkToken(loginCode)
        loginCall = client
        client.enqueue(object : Callback<SsoResponseModel> {
            override fun onFailure(call: Call<SsoResponseModel>, t: Throwable) {
                // A cancel from onDestroy lands here, and returning early keeps a destroyed
                // fragment from touching resources or its view.
                if (call.isCanceled) return

                isLoading = false
                Toast.makeText(
                    activity,
                    resources.getString(R.string.error_something),
                    Toast.LENGTH_LONG
                ).show()
                // Reloading the SSO page lets the user try signing in again.
                initWebView()
            }

            override fun onResponse(
                call: Call<SsoResponseModel>,
                response: Response<SsoResponseModel>
            ) {
                isLoading = false

                if (response.isSuccessful) {
                    val res = response.body()
                    // Both HTTP success and a body status of 200 are required; a null body takes
                    // the error branch.
                    if (res != null && res.status == 200) {

                        // A missing or empty role, or the role "DOGWALKER", is refused:
                        // error_user_type is shown, nothing is stored and the login page reloads.
                        // The !! is reached only when the role is non-empty, so data and userInfo
                        // are not null there.
                        if (res.data?.userInfo?.role.isNullOrEmpty() || res.data!!.userInfo!!.role == "DOGWALKER") {
                            Toast.makeText(
                                activity,
                                resources.getString(R.string.error_user_type),
                                Toast.LENGTH_LONG
                            ).show()
                            initWebView()
                            return
                        }

                        // apply updates the in-memory preferences at once and writes to disk in
                        // the background, so the next screen can already read these values.
                        PreferenceManager.getDefaultSharedPreferences(activity)
                            .edit()
                            .putString("user_id", res.data!!.userInfo?.id)
                            .putString("name", res.data!!.userInfo?.name)
                            .putString("email", res.data!!.userInfo?.email)
                            .putString("profilePic", res.data!!.userInfo?.profilePic)
                            .putString("role", res.data!!.userInfo?.role)
                            .putString("token", res.data!!.idToken)
                            .apply()

                        // Utils.getTutorial decides the next screen: when it returns true, home
                        // opens; otherwise launchTutorial is called with 1.
                        if (Utils.getTutorial(activity!!)) {
                            listener?.launchHome()
                        } else {
                            listener?.launchTutorial(1)
                        }
                    } else {
                        Toast.makeText(
                            activity,
                            resources.getString(R.string.error_something),
                            Toast.LENGTH_LONG
                        ).show()
                        initWebView()
                    }
                } else {
                    Toast.makeText(
                        activity,
                        resources.getString(R.string.error_something),
                        Toast.LENGTH_LONG
                    ).show()
                    initWebView()
                }
            }

        })
    }

    /**
     * This also serves as the retry after each failed check, restarting the SSO flow from its
     * first page.
     */
    private fun initWebView() {
        val url = Constants.SSO_LOGIN
        requireView().ssoWebView.loadUrl(url)
    }

    /**
     * INVISIBLE keeps the WebView's layout space while the progress view shows, so nothing shifts
     * when it comes back.
     */
    private fun showProgress(visibility: Boolean) {
        if (visibility) {
            requireView().ssoProgress?.visibility = View.VISIBLE
            requireView().ssoWebView?.visibility = View.INVISIBLE
        } else {
            requireView().ssoProgress?.visibility = View.GONE
            requireView().ssoWebView?.visibility = View.VISIBLE
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)

        if (context is SsoInterface) {
            this.listener = context
        } else {
            throw ClassCastException("$context must implement SsoFragment.SsoInterface")
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_sso, container, false)
    }

    /**
     * Only a call that has already been enqueued is cancelled; its onFailure then sees isCanceled
     * and returns.
     */
    override fun onDestroy() {
        super.onDestroy()
        if (loginCall != null && loginCall!!.isExecuted) {
            loginCall?.cancel()
        }
    }

    override fun onDetach() {
        super.onDetach()
    }

    /**
     * On every resume, the title is set and the up arrow is shown, unlike the splash screen, which
     * hides it.
     */
    override fun onResume() {
        super.onResume()
        listener?.setTitle(resources.getString(R.string.login_to_rogers), 2)

        (activity as AppCompatActivity)?.supportActionBar?.show()
        (activity as AppCompatActivity)?.supportActionBar?.setDisplayShowHomeEnabled(true)
        (activity as AppCompatActivity)?.supportActionBar?.setDisplayHomeAsUpEnabled(true)
    }

    inner class MyWebViewClient : WebViewClient() {
        override fun onPageFinished(view: WebView, url: String) {
            super.onPageFinished(view, url)
            showProgress(false)
        }

        /**
         * Each page start shows progress, and onPageFinished hides it again.
         */
        override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
            showProgress(true)
            // The SSO redirect carries the login code to be checked against the backend
            val regexPattern = "https://sso\\.tracker\\.example/\\?code=(.*)&state=123"
            // matches needs the whole URL to fit the pattern. A redirect ending in
            // "?code=abc&state=123" matches, and getQueryParameter then yields "abc". A URL with
            // anything after the state value does not match.
            val match = regexPattern.toRegex().matches(url)

            if (match) {
                val uri: Uri = Uri.parse(url)
                val responseCode: String? =
                    uri.getQueryParameter("code")

                // A match whose code is empty is handled like any other page.
                if (responseCode.isNullOrEmpty()) {
                    super.onPageStarted(view, url, favicon)
                    return
                }
                // On a usable code, the default onPageStarted is skipped; the page keeps loading,
                // so onPageFinished still hides the progress view.
                checkLogin(responseCode)
            } else {
                super.onPageStarted(view, url, favicon)
            }

        }

    }

    /**
     * loadUrl runs last so that the client and settings are in place before the first page starts;
     * JavaScript is enabled for the SSO pages.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val webView: WebView = requireView().ssoWebView
        webView.webViewClient = MyWebViewClient()
        val webSettings: WebSettings = webView.settings
        webSettings.javaScriptEnabled = true
        webSettings.builtInZoomControls = false
        webSettings.displayZoomControls = false
        webSettings.cacheMode = WebSettings.LOAD_DEFAULT
        initWebView()
    }

}
