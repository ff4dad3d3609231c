/*
 * Shows the terms and privacy screen that comes before sign-in. Two text views each get a string
 * whose second half is an un-underlined link that opens WebViewActivity on a WebViews page. A
 * button moves on to LoginActivity only while the terms view is checked. The host activity must
 * implement SsoInterface, which onAttach enforces and onResume uses to set the title. The spans
 * are built in onViewCreated because both span helpers reach their views through requireView(),
 * which needs the layout from onCreateView.
 */
package com.evritix.tracker.ui.sso.fragments

import android.content.Context
import android.content.Intent
import android.content.Intent.FLAG_ACTIVITY_CLEAR_TASK
import android.content.Intent.FLAG_ACTIVITY_CLEAR_TOP
import android.content.Intent.FLAG_ACTIVITY_NEW_TASK
import android.graphics.Color
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableString
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment

import com.evritix.tracker.R
import com.evritix.tracker.ui.WebViewActivity
import com.evritix.tracker.ui.WebViews
import com.evritix.tracker.ui.sso.interfaces.SsoInterface
import com.evritix.tracker.ui.tracker.login.LoginActivity

import kotlinx.android.synthetic.main.fragment_splash.view.*

class SplashFragment : Fragment() {

    // Assigned in onAttach to the host activity; calls go through ?. so they are skipped while it
    // is null.
    var listener: SsoInterface? = null

    // The WebViews value travels as the "page" extra, so WebViewActivity must read it under that
    // same key.
    private fun launchWebView(page: WebViews){
        val intent = Intent(activity, WebViewActivity::class.java)
        intent.putExtra("page", page)
        startActivity(intent)
    }

    // Example: if the strings were "Read our" and "Privacy Policy", text is "Read our Privacy
    // Policy" and the span runs from index 8 to 23, covering the joining space and the policy
    // words while the lead-in stays plain.
    private fun setPrivacySpan(){
        val privacy = resources.getString(R.string.login_terms_3)
        val policy = resources.getString(R.string.privacy_policy)
        val text = "$privacy $policy"
        val spannableString = SpannableString(text)

        val clickableSpan: ClickableSpan = object : ClickableSpan() {
            override fun onClick(textView: View) {
                launchWebView(WebViews.PRIVACY)
            }

            // Replaces the default link look with no underline and the termsColor resource instead
            // of the theme link colour.
            override fun updateDrawState(ds: TextPaint) {
                super.updateDrawState(ds)
                ds.isUnderlineText = false
                ds.color =
                    ContextCompat.getColor(requireView().splashPolicy.context, R.color.termsColor)
            }
        }
        // With SPAN_EXCLUSIVE_EXCLUSIVE, text inserted at either edge of the range does not join
        // the link.
        spannableString.setSpan(clickableSpan, privacy.length, text.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        requireView().splashPolicy.text = spannableString
        // Without LinkMovementMethod the TextView does not pass taps to the ClickableSpan, and the
        // transparent highlight hides the tap flash.
        requireView().splashPolicy.movementMethod = LinkMovementMethod.getInstance();
        requireView().splashPolicy.highlightColor = Color.TRANSPARENT
    }

    // Builds the label the same way as setPrivacySpan, with the link on the second terms string
    // opening the terms page; splashTerms is also the acceptance box the button reads.
    private fun setTermsSpan(){
        val terms = resources.getString(R.string.login_terms)
        val terms2 = resources.getString(R.string.login_terms_2)
        val text = "$terms $terms2"
        val spannableString = SpannableString(text)

        val clickableSpan: ClickableSpan = object : ClickableSpan() {
            override fun onClick(textView: View) {
                launchWebView(WebViews.TERMS)
            }

            override fun updateDrawState(ds: TextPaint) {
                super.updateDrawState(ds)
                ds.isUnderlineText = false
                ds.color =
                    ContextCompat.getColor(requireView().splashPolicy.context, R.color.termsColor)
            }
        }
        spannableString.setSpan(clickableSpan, terms.length, text.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        requireView().splashTerms.text = spannableString
        requireView().splashTerms.movementMethod = LinkMovementMethod.getInstance();
        requireView().splashTerms.highlightColor = Color.TRANSPARENT
    }

    // Throws at attach time, so a host without SsoInterface fails at once rather than at the first
    // listener call.
    override fun onAttach(context: Context) {
        super.onAttach(context)

        if (context is SsoInterface) {
            this.listener = context
        } else {
            throw ClassCastException("$context must implement SplashFragment.SsoInterface")
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        return inflater.inflate(R.layout.fragment_splash, container, false)
    }

    // Runs on every return to this screen, so the title and the hidden up arrow come back even
    // after another fragment changed them.
    override fun onResume() {
        super.onResume()
        listener?.setTitle(resources.getString(R.string.terms_and_condition), 4)

        (activity as AppCompatActivity)?.supportActionBar?.show()
        (activity as AppCompatActivity)?.supportActionBar?.setDisplayShowHomeEnabled(false)
        (activity as AppCompatActivity)?.supportActionBar?.setDisplayHomeAsUpEnabled(false)

    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        setPrivacySpan()
        setTermsSpan()

        // The checked state is read at tap time, not when the listener is set.
        requireView().splashButton.setOnClickListener {
            val isChecked = requireView().splashTerms.isChecked
            if(isChecked){
                // The flags that take effect, NEW_TASK with CLEAR_TASK, start LoginActivity in a
                // fresh task, so Back does not return to this screen.
                val intent = Intent(activity, LoginActivity::class.java)
                        .setFlags(FLAG_ACTIVITY_CLEAR_TOP)
                        .setFlags(FLAG_ACTIVITY_NEW_TASK or FLAG_ACTIVITY_CLEAR_TASK)
                startActivity(intent)
            }else{
                // The user stays on this screen until the terms box is checked.
                Toast.makeText(activity, "Please accept the policy", Toast.LENGTH_LONG).show()
            }

        }


    }

}
