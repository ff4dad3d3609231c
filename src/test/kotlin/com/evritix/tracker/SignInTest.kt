/*
 * Walks the sign-in, sign-up and forgot-password flows of LoginActivity against the TestServer
 * rule by typing into the form fields and clicking its buttons. Signing in and signing up both
 * open TermsActivity for a result, and acceptTerms finishes that screen and hands its result back
 * so the flow can go on. Each test then waits for the server's answer and checks the next screen's
 * intent, the stored token and email, error texts, or what the server mailed.
 */
package com.evritix.tracker

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.view.View
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.preference.PreferenceManager
import com.evritix.tracker.others.KeyConstants
import com.evritix.tracker.ui.tracker.login.LoginActivity
import com.evritix.tracker.ui.tracker.login.TermsActivity
import com.evritix.tracker.ui.tracker.login.models.LoginModel
import com.evritix.tracker.ui.tutorial.TutorialActivity
import com.evritix.tracker.util.Utils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import java.time.Duration
import android.os.Looper

@RunWith(RobolectricTestRunner::class)
class SignInTest {
    @get:Rule
    val api = TestServer()

    private val app get() = RuntimeEnvironment.getApplication()
    private fun prefs() = PreferenceManager.getDefaultSharedPreferences(app)

    private fun splash(): LoginActivity = Robolectric.buildActivity(LoginActivity::class.java).setup().get()

    /** Accepts what TermsActivity shows and hands its result back to the screen that asked. */
    private fun acceptTerms(login: Activity, accepts: Int) {
        // startActivityForResult is recorded in both the for-result list and the started list, so
        // the second call drops it from the started list and later started-activity checks see
        // only the screen opened after sign-in.
        val request = shadowOf(login).nextStartedActivityForResult
        shadowOf(login).nextStartedActivity
        assertEquals(TermsActivity::class.java.name, request.intent.component!!.className)
        val terms = Robolectric.buildActivity(TermsActivity::class.java, request.intent).setup().get()
        // Sign-in accepts once and sign-up twice; either way the terms screen has to finish before
        // its result is passed back.
        repeat(accepts) { terms.click(R.id.loginTermsAccept) }
        assertTrue(terms.isFinishing)
        shadowOf(login).receiveResult(request.intent, shadowOf(terms).resultCode, shadowOf(terms).resultIntent)
    }

    private fun signIn(login: LoginActivity, name: String, password: String) {
        login.click(R.id.loginSplashSignin)
        login.type(R.id.loginFormUsernameET, name)
        login.type(R.id.loginFormPasswordET, password)
        login.click(R.id.loginFormButton)
        acceptTerms(login, 1)
    }

    @Test
    fun signInStoresTheSessionAndOpensTheTutorial() {
        api.account("ann")
        val login = splash()
        signIn(login, "ann", "Secret1!")
        waitUntil { shadowOf(login).peekNextStartedActivity() != null }
        val next = shadowOf(login).nextStartedActivity
        assertEquals(TutorialActivity::class.java.name, next.component!!.className)
        // A plain sign-in opens the tutorial with TUTORIAL 1; a finished sign-up gives 2.
        assertEquals(1, next.getIntExtra(KeyConstants.TUTORIAL, -1))
        assertNotNull(prefs().getString("token", null))
        assertEquals("ann@example.com", prefs().getString("email", null))

        // A part of the page that fails to load leaves the terms open; the page itself failing closes them.
        val terms = Robolectric.buildActivity(TermsActivity::class.java,
            Intent(app, TermsActivity::class.java).putExtra("type", "login")).setup().get()
        val web = terms.findViewById<WebView>(R.id.loginTermsWebView)!!
        // Reports a load error for an image; the flag says whether that request was the page
        // itself (main frame) or only a resource of it.
        val fail = { page: Boolean -> shadowOf(web).webViewClient.onReceivedError(web, object : WebResourceRequest {
            override fun getUrl(): Uri = Uri.parse("https://www.tracker-app.example/logo.png")
            override fun isForMainFrame() = page
            override fun isRedirect() = false
            override fun hasGesture() = false
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        }, object : WebResourceError() {
            override fun getErrorCode() = WebViewClient.ERROR_HOST_LOOKUP
            override fun getDescription(): CharSequence = "Host not found"
        }) }
        fail(false)
        assertFalse(terms.isFinishing)
        fail(true)
        assertTrue(terms.isFinishing)
    }

    @Test
    fun signInShowsAWrongPasswordAndAsksAnUnconfirmedUserForTheCode() {
        api.account("ann")
        val login = splash()
        signIn(login, "ann", "Wrong1!")
        waitUntil { ShadowAlertDialog.getLatestAlertDialog() != null }
        assertEquals("Invalid user name or password", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message)

        Utils.RestClient().register(com.evritix.tracker.ui.tracker.login.models.RegisterModel(
            "Bo", "Tester", "bo", "Secret1!", "bo@example.com", null)).execute()
        // Bo is registered but has not entered the mailed code, so sign-in shows the code field
        // and stores no token.
        val second = splash()
        signIn(second, "bo", "Secret1!")
        waitUntil { second.findViewById<View>(R.id.loginFormOtpTIL)?.visibility == View.VISIBLE }
        assertEquals(null, prefs().getString("token", null))
    }

    @Test
    fun signUpConfirmsTheCodeAfterAResend() {
        val login = splash()
        login.click(R.id.loginSplashSignup)
        login.type(R.id.loginFormFirstnameET, "Cy")
        login.type(R.id.loginFormLastnameET, "Tester")
        login.type(R.id.loginFormEmailET, "cy@example.com")
        login.type(R.id.loginFormUsernameET, "cy")
        login.type(R.id.loginFormPasswordET, "secret1!")
        login.type(R.id.loginFormConPasswordET, "secret1!")
        login.click(R.id.loginFormButton)
        // A lowercase-only password is caught on the form with the uppercase error, before any
        // terms screen opens.
        assertEquals(app.getString(R.string.PASSWORD_ERROR_NO_UPPERCASE),
            login.findViewById<com.google.android.material.textfield.TextInputLayout>(R.id.loginFormPasswordTIL)!!.error)
        assertTrue(shadowOf(login).peekNextStartedActivityForResult() == null)

        login.type(R.id.loginFormPasswordET, "Secret1!")
        login.type(R.id.loginFormConPasswordET, "Secret1!")
        login.click(R.id.loginFormButton)
        acceptTerms(login, 2)
        waitUntil { login.findViewById<View>(R.id.loginFormOtpTIL)?.visibility == View.VISIBLE }
        val first = api.server.mailedCode("cy@example.com")

        // The resend button starts disabled and is enabled once the main looper is moved 61
        // seconds on.
        assertFalse(login.findViewById<View>(R.id.loginFormResend)!!.isEnabled)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61))
        assertTrue(login.findViewById<View>(R.id.loginFormResend)!!.isEnabled)
        login.click(R.id.loginFormResend)
        waitUntil { api.server.mailedCode("cy@example.com") != first }

        // Only the newest mailed code is typed, so it confirms the account after the resend.
        login.type(R.id.loginFormOtpET, api.server.mailedCode("cy@example.com")!!)
        login.click(R.id.loginFormButton)
        waitUntil { shadowOf(login).peekNextStartedActivity() != null }
        assertEquals(2, shadowOf(login).nextStartedActivity.getIntExtra(KeyConstants.TUTORIAL, -1))
        assertNotNull(prefs().getString("token", null))
    }

    @Test
    fun forgotPasswordResetsItAndReturnsToTheSplash() {
        api.account("dee")
        val login = splash()
        login.click(R.id.loginSplashSignin)
        login.click(R.id.loginFormForgot)
        login.type(R.id.loginFormEmailET, "dee@example.com")
        login.click(R.id.loginFormButton)
        waitUntil { login.findViewById<View>(R.id.loginFormOtpTIL)?.visibility == View.VISIBLE }
        val code = api.server.mailedCode("dee@example.com")!!
        // Changes only the first digit, to 1 if it was 0 and to 0 otherwise, so the typed code
        // always differs from the mailed one.
        login.type(R.id.loginFormOtpET, (if (code.startsWith("0")) "1" else "0") + code.drop(1))
        login.type(R.id.loginFormPasswordET, "Newpass1!")
        login.type(R.id.loginFormConPasswordET, "Newpass1!")
        login.click(R.id.loginFormButton)
        waitUntil { ShadowToast.getTextOfLatestToast() == "Wrong code" }
        login.type(R.id.loginFormOtpET, code)
        login.click(R.id.loginFormButton)
        // With the right code the password is reset, the screen finishes and LoginActivity starts
        // again from the splash.
        waitUntil { login.isFinishing }
        val again: Intent = shadowOf(login).nextStartedActivity
        assertEquals(LoginActivity::class.java.name, again.component!!.className)
        // Signing in with the new password through the REST client returns the code that is
        // checked here.
        assertEquals(602, Utils.RestClient().login(LoginModel("dee", "Newpass1!")).execute().body()!!.code)
    }
}
