/*
 * Drives one login form through several screens (splash, sign in, sign up, forgot password, reset
 * password, contact confirmation and code entry). The screen is chosen from the "type" fragment
 * argument, and each screen shows or hides a shared set of fields. Each submit button runs a
 * validation method that marks every bad field. It then either launches TermsActivity (sign in and
 * sign up) or enqueues a Retrofit call built by Utils.RestClient. Sign in and sign up send their
 * request only from onActivityResult, using the model stored during validation. Callbacks save
 * session data in default shared preferences and ask the host, through OnLoginListener, to switch
 * screens; pending calls and the resend countdown are kept in fields so onDestroy can cancel them.
 */
package com.evritix.tracker.ui.tracker.login.fragments

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.CountDownTimer
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.Toast

import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatEditText
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.widget.NestedScrollView
import androidx.fragment.app.Fragment
import androidx.preference.PreferenceManager

import com.evritix.tracker.R
import com.evritix.tracker.others.Constants
import com.evritix.tracker.ui.device.add.models.InviteResponseModel
import com.evritix.tracker.ui.tracker.login.TermsActivity
import com.evritix.tracker.ui.tracker.login.models.ActivateModel
import com.evritix.tracker.ui.tracker.login.models.ActivateResponseModel
import com.evritix.tracker.ui.tracker.login.models.ForgotPasswordResponseModel
import com.evritix.tracker.ui.tracker.login.models.LoginModel
import com.evritix.tracker.ui.tracker.login.models.LoginResponseModel
import com.evritix.tracker.ui.tracker.login.models.RegisterModel
import com.evritix.tracker.ui.tracker.login.models.RegisterResponseModel
import com.evritix.tracker.util.Utils
import com.google.android.material.tabs.TabLayout
import com.google.android.material.textfield.TextInputLayout

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * viewState is fixed once in onCreateView. Moving to another state is passed to the host through
 * onFragmentChanged with a state string; only the confirm screen's tabs change the layout in
 * place.
 */
class LoginFragment : Fragment() {

    /**
     * Set only by loginValidation, just before TermsActivity opens with request code 302, and read
     * in onActivityResult. It must be initialised before a 302 RESULT_OK arrives.
     */
    private lateinit var loginModel: LoginModel
    /**
     * Set only by registerValidation before TermsActivity opens with request code 300, and read by
     * onActivityResult for that code.
     */
    private lateinit var registerModel: RegisterModel

    private lateinit var splashLayout: LinearLayout
    private lateinit var formLayout: NestedScrollView

    /**
     * formProgress and formBtnLayout swap visibility in showProgress and hideProgress. While a
     * request or the terms screen is pending, the spinner replaces the buttons so the form cannot
     * be submitted again.
     */
    private lateinit var formProgress: ProgressBar
    private lateinit var formBtnLayout: LinearLayout

    private lateinit var splashLogin: AppCompatButton
    private lateinit var splashRegister: AppCompatButton

    private lateinit var loginButton: AppCompatButton
    private lateinit var formTab: TabLayout
    private lateinit var formResend: AppCompatButton
    private lateinit var passwordHint: AppCompatTextView

    private lateinit var formLogo: AppCompatImageView
    private lateinit var formHeader1: AppCompatTextView
    private lateinit var formHeader2: AppCompatTextView

    private lateinit var formForgot: AppCompatTextView
    private lateinit var formCheckbox: CheckBox

    private lateinit var formFirstnameTIL: TextInputLayout
    private lateinit var formFirstnameET: AppCompatEditText

    private lateinit var formLastnameTIL: TextInputLayout
    private lateinit var formLastnameET: AppCompatEditText

    private lateinit var formEmailTIL: TextInputLayout
    private lateinit var formEmailET: AppCompatEditText

    private lateinit var formUsernameTIL: TextInputLayout
    private lateinit var formUsernameET: AppCompatEditText

    private lateinit var formMobileTIL: TextInputLayout
    private lateinit var formMobileET: AppCompatEditText

    private lateinit var formOtpTIL: TextInputLayout
    private lateinit var formOtpET: AppCompatEditText

    private lateinit var formPasswordTIL: TextInputLayout
    private lateinit var formPasswordET: AppCompatEditText

    private lateinit var formConPasswordTIL: TextInputLayout
    private lateinit var formConPasswordET: AppCompatEditText

    /**
     * 1 * 60000L = 60,000 ms, so the resend countdown lasts one minute. With the 1,000 ms interval
     * used in startStopCounter, that is about 60 onTick calls.
     */
    private val timeCountInMilliSeconds = 1 * 60000L//Resend count down

    private enum class TimerStatus {
        STARTED,
        STOPPED
    }

    private var countDownTimer: CountDownTimer? = null
    /**
     * Becomes STARTED only in onTick, not when the timer is built. Becomes STOPPED in onFinish or
     * when startStopCounter cancels a running timer.
     */
    private var timerStatus: TimerStatus = TimerStatus.STOPPED

    /**
     * Copied from the checkbox in loginValidation and written as "remember_user" by loginCallBack,
     * except when the response arrives in the "confirmcode" state, where false is written.
     */
    private var rememberUser: Boolean = false

    /**
     * Set in onAttach; every listener!! call depends on the fragment still being attached.
     */
    private var listener: OnLoginListener? = null

    /**
     * Each request is kept so onDestroy can cancel it. The activation request from
     * confirmationCodeValidation is stored in loginCall because it shares loginCallBack.
     */
    private var loginCall: Call<LoginResponseModel>? = null
    private var registerCall: Call<RegisterResponseModel>? = null
    private var forgotCall: Call<ForgotPasswordResponseModel>? = null
    private var resetCall: Call<InviteResponseModel>? = null
    private var activateCall: Call<ActivateResponseModel>? = null

    /**
     * One of "splash", "login", "register", "forgot", "reset", "confirm" or "confirmcode". It is
     * read from the arguments once, and the callbacks test it to choose the next step.
     */
    private var viewState = "splash"
    /**
     * True while TermsActivity is open for sign in or sign up. onActivityResult clears it on
     * RESULT_OK, so onResume restores the form only when the terms screen was left without
     * accepting.
     */
    private var isTerms = false

    /**
     * Starts as "forgot" and becomes "reset" only in resetValidation. In the "reset" state,
     * resetCallBack calls onLaunchLogin only after this change.
     */
    private var callType = "forgot"

    /**
     * The host activity must implement OnLoginListener. Any other host fails here with
     * ClassCastException, before any view is created.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is OnLoginListener)
            listener = context
        else
            throw ClassCastException(context.toString() +
                    " must implement LoginFragment.OnLoginListener")
    }

    /**
     * Views are bound before handleViewStates because every show method writes to the lateinit
     * view fields.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_login, container, false)
        initViews(view)
        handleViewStates()
        return view
    }

    /**
     * A Retrofit call reports isExecuted once it has been enqueued, so only calls that were sent
     * are cancelled. A cancelled call still reaches onFailure, which skips its toast after the
     * isCanceled check. Cancelling the timer stops later onTick and onFinish calls from touching
     * the views.
     */
    override fun onDestroy() {
        super.onDestroy()
        if (loginCall != null && loginCall!!.isExecuted)
            loginCall!!.cancel()
        if (registerCall != null && registerCall!!.isExecuted)
            registerCall!!.cancel()
        if (forgotCall != null && forgotCall!!.isExecuted)
            forgotCall!!.cancel()
        if (resetCall != null && resetCall!!.isExecuted)
            resetCall!!.cancel()
        if (activateCall != null && activateCall!!.isExecuted)
            activateCall!!.cancel()
        countDownTimer?.cancel()
    }

    /**
     * onActivityResult runs before onResume. On RESULT_OK isTerms is already false, so the spinner
     * stays up for the request. If the terms screen was closed without RESULT_OK, isTerms is still
     * true here and the buttons come back.
     */
    override fun onResume() {
        super.onResume()
        if((viewState== "register" || viewState== "login") && isTerms) {
            isTerms=false
            hideProgress()
        }
    }

    /**
     * Only the splash and forgot links are wired here. The submit and resend handlers depend on
     * the state and are set by the show methods.
     */
    private fun initViews(view: View) {
        splashLayout = view.findViewById(R.id.loginSplash)
        formLayout = view.findViewById(R.id.loginForm)

        formProgress = view.findViewById(R.id.loginFormProgress)
        formBtnLayout = view.findViewById(R.id.loginFormBtnLayout)

        splashLogin = view.findViewById(R.id.loginSplashSignin)
        splashRegister = view.findViewById(R.id.loginSplashSignup)

        loginButton = view.findViewById(R.id.loginFormButton)
        formTab = view.findViewById(R.id.loginFormTab)
        formResend = view.findViewById(R.id.loginFormResend)
        passwordHint = view.findViewById(R.id.loginFormPasswordHint)

        formLogo = view.findViewById(R.id.loginFormLogo)

        formHeader1 = view.findViewById(R.id.loginFormHeader1)
        formHeader2 = view.findViewById(R.id.loginFormHeader2)
        formForgot = view.findViewById(R.id.loginFormForgot)
        formCheckbox = view.findViewById(R.id.loginFormCheckBox)

        formFirstnameTIL = view.findViewById(R.id.loginFormFirstnameTIL)
        formFirstnameET = view.findViewById(R.id.loginFormFirstnameET)

        formLastnameTIL = view.findViewById(R.id.loginFormLastnameTIL)
        formLastnameET = view.findViewById(R.id.loginFormLastnameET)

        formEmailTIL = view.findViewById(R.id.loginFormEmailTIL)
        formEmailET = view.findViewById(R.id.loginFormEmailET)

        formUsernameTIL = view.findViewById(R.id.loginFormUsernameTIL)
        formUsernameET = view.findViewById(R.id.loginFormUsernameET)

        formMobileTIL = view.findViewById(R.id.loginFormMobileTIL)
        formMobileET = view.findViewById(R.id.loginFormMobileET)

        formOtpTIL = view.findViewById(R.id.loginFormOtpTIL)
        formOtpET = view.findViewById(R.id.loginFormOtpET)

        formPasswordTIL = view.findViewById(R.id.loginFormPasswordTIL)
        formPasswordET = view.findViewById(R.id.loginFormPasswordET)

        formConPasswordTIL = view.findViewById(R.id.loginFormConPasswordTIL)
        formConPasswordET = view.findViewById(R.id.loginFormConPasswordET)

        splashLogin.setOnClickListener { listener!!.onFragmentChanged("login") }
        splashRegister.setOnClickListener { listener!!.onFragmentChanged("register") }
        formForgot.setOnClickListener { listener!!.onFragmentChanged("forgot") }
    }

    private fun handleViewStates() {
        // Without arguments, or without a "type" key, the state stays "splash". A value that
        // matches no branch leaves every view as the layout inflates it.
        if (arguments != null) viewState = arguments!!.getString("type", "splash")
        when (viewState) {
            "confirmcode" -> showConfirmationCode()
            "register" -> showSignup()
            "forgot" -> showForgot()
            "login" -> showLogin()
            "reset" -> showReset()
            "splash" -> showSplash()
            "confirm" -> showConfirmation()
        }
    }

    /**
     * Each show method sets only the views it names, so the rest keep their inflated visibility.
     * Sign up, for example, hides the mobile field but leaves formOtpTIL as inflated.
     */
    private fun showSignup() {
        hideProgress()
        clearErrors()
        listener!!.onHideToolBar(false)
        listener!!.ontitleChanged(resources.getString(R.string.title_signup))
        loginButton.text = resources.getString(R.string.title_signup)
        formPasswordET.hint = resources.getString(R.string.title_password)
        formLayout.visibility = View.VISIBLE
        formFirstnameTIL.visibility = View.VISIBLE
        formLastnameTIL.visibility = View.VISIBLE
        formUsernameTIL.visibility = View.VISIBLE
        formEmailTIL.visibility = View.VISIBLE
        formMobileTIL.visibility = View.GONE
        formPasswordTIL.visibility = View.VISIBLE
        formConPasswordTIL.visibility = View.VISIBLE
        passwordHint.visibility = View.VISIBLE
        // The watcher rechecks the password on each change, so the strength message shows before
        // submit.
        formPasswordET.addTextChangedListener(generalTextWatcher)
        loginButton.setOnClickListener { registerValidation() }
    }

    /**
     * On the code entry screen, submit activates the account with the typed code and resend asks
     * for a new code for the email from Utils.getEmail. The countdown starts at once, so resend
     * stays disabled for the first minute.
     */
    private fun showConfirmationCode() {
        hideProgress()
        clearErrors()
        listener!!.onHideToolBar(false)
        listener!!.ontitleChanged(resources.getString(R.string.title_verification))
        formLayout.visibility = View.VISIBLE
        formResend.visibility = View.VISIBLE
        formHeader1.visibility = View.VISIBLE
        formHeader2.visibility = View.GONE
        formTab.visibility = View.GONE
        formOtpTIL.visibility = View.VISIBLE
        formMobileTIL.visibility = View.GONE
        formEmailTIL.visibility = View.GONE
        formOtpET.setText("")
        formHeader1.text = resources.getString(R.string.confirmation_code_content)
        loginButton.text = resources.getString(R.string.action_submit)
        formHeader1.textAlignment = View.TEXT_ALIGNMENT_CENTER
        loginButton.setOnClickListener { confirmationCodeValidation() }
        // The resendOtp response goes through resetCallBack, which in the "confirmcode" state
        // calls startStopCounter. Resend is enabled only after onFinish has set STOPPED, so that
        // call starts a fresh minute.
        formResend.setOnClickListener {
            showProgress()
            val email = Utils.getEmail(activity!!)
            resetCall = Utils.RestClient().resendOtp(email)
            resetCall!!.enqueue(resetCallBack())
        }
        startStopCounter()
    }

    private fun showLogin() {
        hideProgress()
        clearErrors()
        listener!!.onHideToolBar(true)
        formLayout.visibility = View.VISIBLE
        formLogo.visibility = View.VISIBLE
        loginButton.text = resources.getString(R.string.title_signin)
        formForgot.visibility = View.VISIBLE
        formCheckbox.visibility = View.VISIBLE
        formUsernameTIL.visibility = View.VISIBLE
        formPasswordTIL.visibility = View.VISIBLE
        formPasswordET.imeOptions = EditorInfo.IME_ACTION_DONE
        formPasswordET.hint = resources.getString(R.string.title_password)
        formUsernameET.hint = resources.getString(R.string.title_username_email)
        // If remembering the user was saved, the username is prefilled from Utils.getName and the
        // cursor is placed after its last character.
        if (Utils.isRememberUser(activity!!)) {
            formUsernameET.setText(Utils.getName(activity!!))
            formUsernameET.setSelection(Utils.getName(activity!!).length)
            formCheckbox.isChecked = true
        }
        loginButton.setOnClickListener { loginValidation() }
    }

    /**
     * Submit sends resendOtp for the typed email. On code 602, resetCallBack moves the host to the
     * "reset" state.
     */
    private fun showForgot() {
        hideProgress()
        clearErrors()
        listener!!.onHideToolBar(false)
        listener!!.ontitleChanged(resources.getString(R.string.forgot_password))
        loginButton.text = resources.getString(R.string.action_submit)
        formHeader1.visibility = View.VISIBLE
        formHeader2.visibility = View.GONE
        formEmailTIL.visibility = View.VISIBLE
        formPasswordTIL.visibility = View.GONE
        formConPasswordTIL.visibility = View.GONE
        formOtpTIL.visibility = View.GONE
        formResend.visibility = View.GONE
        formLayout.visibility = View.VISIBLE
        formHeader1.text = resources.getString(R.string.forgot_password_content)
        loginButton.setOnClickListener { forgotValidation() }
    }

    /**
     * The user types the emailed code and a new password twice. On this screen resend calls onBack
     * instead of sending a request, and the countdown starts when the screen opens.
     */
    private fun showReset() {
        hideProgress()
        clearErrors()
        listener!!.onHideToolBar(false)
        listener!!.ontitleChanged(resources.getString(R.string.title_reset_password))
        formHeader1.text = resources.getString(R.string.reset_password_title)
        formHeader2.text = resources.getString(R.string.reset_password_content)
        loginButton.text = resources.getString(R.string.action_submit)
        formHeader2.visibility = View.VISIBLE
        formLayout.visibility = View.VISIBLE
        formEmailTIL.visibility = View.GONE
        formPasswordTIL.visibility = View.VISIBLE
        formConPasswordTIL.visibility = View.VISIBLE
        formOtpTIL.visibility = View.VISIBLE
        formResend.visibility = View.VISIBLE
        formOtpET.setText("")
        formPasswordET.hint = resources.getString(R.string.title_new_password)
        formConPasswordET.textAlignment = View.TEXT_ALIGNMENT_CENTER
        formPasswordET.textAlignment = View.TEXT_ALIGNMENT_CENTER
        formHeader2.textAlignment = View.TEXT_ALIGNMENT_CENTER
        formResend.setOnClickListener { listener!!.onBack() }
        loginButton.setOnClickListener { resetValidation() }
        startStopCounter()
    }

    /**
     * Submit reuses forgotValidation, so the response is handled by the "confirm" branch of
     * resetCallBack, which moves the host to "confirmcode".
     */
    private fun showConfirmation() {
        hideProgress()
        clearErrors()
        listener!!.onHideToolBar(false)
        listener!!.ontitleChanged(resources.getString(R.string.title_verification))
        formLayout.visibility = View.VISIBLE
        formHeader1.visibility = View.VISIBLE
        formHeader2.visibility = View.VISIBLE
        formTab.visibility = View.GONE
        formResend.visibility = View.GONE
        formMobileTIL.visibility = View.GONE
        formOtpTIL.visibility = View.GONE
        formHeader1.textAlignment = View.TEXT_ALIGNMENT_VIEW_START
        formHeader2.textAlignment = View.TEXT_ALIGNMENT_VIEW_START
        formHeader1.text = resources.getString(R.string.confirmation_content)
        loginButton.text = resources.getString(R.string.action_submit)
        loginButton.setOnClickListener { forgotValidation() }
        tabSelector("mail")
        // Tab position 0 shows the email field and position 1 the mobile field; any other position
        // changes nothing.
        formTab.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab) {
                when {
                    formTab.selectedTabPosition == 0 -> tabSelector("mail")
                    formTab.selectedTabPosition == 1 -> tabSelector("mobile")
                }
            }

            override fun onTabReselected(tab: TabLayout.Tab) {}

            override fun onTabUnselected(tab: TabLayout.Tab) {}
        })
    }

    /**
     * No hideProgress here. Utils.setLogout runs every time this state is shown.
     */
    private fun showSplash() {
        clearErrors()
        listener!!.onHideToolBar(true)
        splashLayout.visibility = View.VISIBLE
        Utils.setLogout(activity!!)
    }

    /**
     * Every check runs before deciding, so both fields can show errors at once. On success the
     * request is not sent yet: it waits for TermsActivity to return with request code 302.
     */
    private fun loginValidation() {
        hideKeyboard()
        clearErrors()
        var isError = false
        val username = formUsernameET.text.toString()
        if (!Utils.isValidName(username)) {
            formUsernameTIL.error = resources.getString(R.string.error_username)
            isError = true
        }
        val password = formPasswordET.text.toString()
        if (!Utils.isValidLoginPassword(password)) {
            formPasswordTIL.error = resources.getString(R.string.error_password)
            isError = true
        }
        rememberUser = formCheckbox.isChecked
        if (!isError) {
            // The username is stored under "email" before the request is sent, so it stays stored
            // even if the login later fails.
            PreferenceManager.getDefaultSharedPreferences(activity).edit().putString(
                    "email",
                    username
            ).apply()
            loginModel = LoginModel(username, password)
            showProgress()
            isTerms = true
            val termIntent = Intent(activity!!, TermsActivity::class.java)
            termIntent.putExtra("type", "login")
            startActivityForResult(termIntent, 302)
        }
    }

    /**
     * The response goes to loginCallBack. On 602 the user is signed in directly; because viewState
     * is "confirmcode", remember_user is saved as false and the tutorial opens at position 2.
     */
    private fun confirmationCodeValidation() {
        hideKeyboard()
        clearErrors()
        var isError = false
        val otp = formOtpET.text.toString()
        if (!Utils.isValidOTP(otp)) {
            formOtpTIL.error = resources.getString(R.string.error_otp)
            isError = true
        }
        if (!isError) {
            showProgress()
            val email = Utils.getEmail(activity!!)
            loginCall = Utils.RestClient().activate(ActivateModel(otp, email, null))
            loginCall!!.enqueue(loginCallBack())
        }
    }

    /**
     * Shared by login and activation requests; viewState tells the two apart.
     */
    private fun loginCallBack(): Callback<LoginResponseModel> {
        return object : Callback<LoginResponseModel> {
            override fun onResponse(call: Call<LoginResponseModel>, response: Response<LoginResponseModel>) {
                hideProgress()
                // Any non-2xx HTTP status shows the general error. The body codes below are
                // checked only for 2xx responses.
                if (!response.isSuccessful) {
                    Toast.makeText(activity, resources.getString(R.string.error_operation),
                            Toast.LENGTH_SHORT).show()
                    return
                }
                // The 602 branch reads user with !!, so a success body without a user would throw
                // inside the callback.
                val loginModel = response.body()!!
                when (loginModel.code) {
                    602 -> {
                        PreferenceManager.getDefaultSharedPreferences(activity).edit()
                                .putString("user_id", loginModel.user!!.id)
                                .putString("name", loginModel.user.username)
                                .putString("email", loginModel.user.email)
                                .putString("profilePic", loginModel.user.profilePic)
                                .putBoolean("remember_user", if (viewState == "confirmcode") false else rememberUser)
                                .putString("token", loginModel.token)
                                .apply()
                        // If Utils.getTutorial is true, the host opens home. Otherwise it opens
                        // the tutorial at position 2 after code entry, or at position 1 after a
                        // normal login.
                        if (Utils.getTutorial(activity!!)) listener!!.onLaunchHome()
                        else listener!!.onLaunchTutorial(when (viewState == "confirmcode") {
                            true -> 2
                            false -> 1
                        })
                    }
                    // Code 603 shows the server message in a dialog. Code 604 moves to the code
                    // entry screen and toasts the message. Any other code only toasts.
                    603 -> loadAlertDialog(loginModel.message.toString())
                    604 -> {
                        listener!!.onFragmentChanged("confirmcode")
                        Toast.makeText(activity, loginModel.message, Toast.LENGTH_SHORT).show()
                    }
                    else -> Toast.makeText(activity, loginModel.message, Toast.LENGTH_SHORT).show()
                }
            }

            /**
             * hideProgress runs first, so the form returns even for cancelled calls. The toast is
             * skipped when the call was cancelled or the fragment is detached.
             */
            override fun onFailure(call: Call<LoginResponseModel>, t: Throwable) {
                hideProgress()
                if (call.isCanceled) return
                if (activity != null)
                    Toast.makeText(activity, resources.getString(R.string.error_operation),
                            Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * Used by both the forgot and confirm screens. The typed email is stored under "email" before
     * the request is sent.
     */
    private fun forgotValidation() {
        hideKeyboard()
        clearErrors()
        var isError = false
        val email = formEmailET.text.toString()
        if (!Utils.isValidEmail(email)) {
            formEmailTIL.error = resources.getString(R.string.error_email)
            isError = true
        }
        if (!isError) {
            showProgress()
            PreferenceManager.getDefaultSharedPreferences(activity).edit().putString("email", email).apply()
            resetCall = Utils.RestClient().resendOtp(email)
            resetCall!!.enqueue(resetCallBack())
        }
    }

    /**
     * Shared by the forgot, confirm, code-entry resend and reset requests. On code 602, viewState
     * picks the next step: "confirm" goes to "confirmcode"; "reset" launches login once callType
     * is "reset"; "forgot" goes to "reset"; "confirmcode" restarts the countdown. Other states do
     * nothing.
     */
    private fun resetCallBack(): Callback<InviteResponseModel> {
        return object : Callback<InviteResponseModel> {
            override fun onResponse(call: Call<InviteResponseModel>, response: Response<InviteResponseModel>) {
                hideProgress()
                if (!response.isSuccessful) {
                    Toast.makeText(activity, resources.getString(R.string.error_operation),
                            Toast.LENGTH_SHORT).show()
                    return
                }
                response.body()!!.apply {
                    if (this.code == 602) {
                        if (viewState!= "reset" && viewState== "confirm") {
                            listener!!.onFragmentChanged("confirmcode")
                        } else if (viewState== "reset") {
                            // callType becomes "reset" only after resetValidation has sent the new
                            // password.
                            if (callType == "reset") {
                                listener!!.onLaunchLogin()
                            }
                        } else if (viewState== "forgot") {
                            listener!!.onFragmentChanged("reset")
                        } else if (viewState== "confirmcode") {
                            startStopCounter()
                        }
                    } else {
                        // Any other code shows the server's message.
                        Toast.makeText(activity, this.message, Toast.LENGTH_SHORT).show()
                    }
                }
            }

            override fun onFailure(call: Call<InviteResponseModel>, t: Throwable) {
                hideProgress()
                if (call.isCanceled) return
                if (activity != null)
                    Toast.makeText(activity, resources.getString(R.string.error_operation),
                            Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * All six checks run before deciding, so several fields can show errors together. For example,
     * password "abc1" with confirmation "abc2" always gets the mismatch error, and gets a strength
     * error too if Utils.isPasswordValid rejects it.
     */
    private fun registerValidation() {
        hideKeyboard()
        clearErrors()
        var isError = false
        val firstname = formFirstnameET.text.toString()
        if (!Utils.isValidName(firstname)) {
            formFirstnameTIL.error = resources.getString(R.string.error_name)
            isError = true
        }
        val lastname = formLastnameET.text.toString()
        if (!Utils.isValidName(lastname)) {
            formLastnameTIL.error = resources.getString(R.string.error_name)
            isError = true
        }
        val email = formEmailET.text.toString()
        if (!Utils.isValidEmail(email)) {
            formEmailTIL.error = resources.getString(R.string.error_email)
            isError = true
        }
        val username = formUsernameET.text.toString()
        if (!Utils.isValidName(username)) {
            formUsernameTIL.error = resources.getString(R.string.error_username)
            isError = true
        }
        val password = formPasswordET.text.toString()
        // isPasswordValid returns a status and a message. Any status other than SUCCESS shows that
        // message under the field.
        val passwordCheck = Utils.isPasswordValid(activity!!, password)
        if (passwordCheck.status != Constants.passwordStatus.SUCCESS) {
            formPasswordTIL.error = passwordCheck.msg
            isError = true
        }
        // The two passwords are compared exactly, with no trimming and with case counted.
        if (password != formConPasswordET.text.toString()) {
            formConPasswordTIL.error = resources.getString(R.string.error_match_password)
            isError = true
        }
        if (!isError) {
            showProgress()
            isTerms = true
            // The request is not sent here. onActivityResult sends registerModel once
            // TermsActivity returns RESULT_OK for request code 300.
            registerModel = RegisterModel(firstname, lastname, username, password, email, null)
            val termIntent = Intent(activity!!, TermsActivity::class.java)
            termIntent.putExtra("type", "register")
            startActivityForResult(termIntent, 300)
        }
    }

    /**
     * On 602, the email returned by the server is saved, not the typed one, and the host moves to
     * code entry. Any other code toasts the server's message.
     */
    private fun registerCallBack(): Callback<RegisterResponseModel> {
        return object : Callback<RegisterResponseModel> {
            override fun onResponse(call: Call<RegisterResponseModel>, response: Response<RegisterResponseModel>) {
                hideProgress()
                if (!response.isSuccessful) {
                    Toast.makeText(activity, resources.getString(R.string.error_operation),
                            Toast.LENGTH_SHORT).show()
                    return
                }
                val registerModel = response.body()!!
                if (registerModel.code == 602) {
                    PreferenceManager.getDefaultSharedPreferences(activity).edit()
                            .putString("email", registerModel.data!!.email)
                            .apply()
                    listener!!.onFragmentChanged("confirmcode")
                } else {
                    Toast.makeText(activity, registerModel.message, Toast.LENGTH_SHORT).show()
                }
            }

            override fun onFailure(call: Call<RegisterResponseModel>, t: Throwable) {
                hideProgress()
                if (call.isCanceled) return
                if (activity != null)
                    Toast.makeText(activity, resources.getString(R.string.error_operation),
                            Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * The code, password strength and password match are all checked. The email comes from
     * Utils.getEmail rather than a field, because the email field is hidden on the reset screen.
     */
    private fun resetValidation() {
        hideKeyboard()
        clearErrors()
        var isError = false
        val otp = formOtpET.text.toString()
        if (!Utils.isValidOTP(otp)) {
            formOtpTIL.error = resources.getString(R.string.error_otp)
            isError = true
        }
        val password = formPasswordET.text.toString()
        val passwordCheck = Utils.isPasswordValid(activity!!, password)
        if (passwordCheck.status != Constants.passwordStatus.SUCCESS) {
            formPasswordTIL.error = passwordCheck.msg
            isError = true
        }
        if (password != formConPasswordET.text.toString()) {
            formConPasswordTIL.error = resources.getString(R.string.error_match_password)
            isError = true
        }
        if (!isError) {
            showProgress()
            // Set before enqueue so resetCallBack sees it when the response arrives.
            callType = "reset"
            val email = Utils.getEmail(activity!!)
            val forgotModel = ActivateModel(otp, email, password)
            resetCall = Utils.RestClient().resetPassword(forgotModel)
            resetCall!!.enqueue(resetCallBack())
        }
    }

    /**
     * Any selector other than "mail" shows the mobile layout.
     */
    private fun tabSelector(selector: String) {
        when (selector) {
            "mail" -> {
                formHeader2.text = resources.getString(R.string.tab_mail_content)
                formMobileTIL.visibility = View.GONE
                formEmailTIL.visibility = View.VISIBLE
            }
            else -> {
                formHeader2.text = resources.getString(R.string.tab_mobile_content)
                formMobileTIL.visibility = View.VISIBLE
                formEmailTIL.visibility = View.GONE
            }
        }
    }

    /**
     * Toggles the countdown. When stopped, it builds and starts a new one-minute timer. When
     * running, it cancels the timer and leaves resend disabled. For example, opening code entry
     * shows the remaining time on each tick; at 60 s onFinish restores the resend label and
     * enables the button.
     */
    private fun startStopCounter() {

        if (timerStatus == TimerStatus.STOPPED) {

            // initialize the countdown timer
            countDownTimer = object : CountDownTimer(timeCountInMilliSeconds, 1000) {
                // 1000 means, onTick function will be called at every 1000 milliseconds
                override fun onTick(millisUntilFinished: Long) {
                    // Set on every tick; the first tick comes right after start().
                    timerStatus = TimerStatus.STARTED
                    formResend.text = Utils.otpTimeFormatter(millisUntilFinished)
                    formResend.isEnabled = false
                }

                override fun onFinish() {
                    formResend.text = resources.getString(R.string.action_resend_code)
                    timerStatus = TimerStatus.STOPPED
                    formResend.isEnabled = true
                }
            }.start()

        } else {
            timerStatus = TimerStatus.STOPPED

            formResend.isEnabled = false
            // Here countDownTimer is non-null, because STARTED is only ever set from a timer's
            // onTick.
            countDownTimer!!.cancel()

        }
    }

    /**
     * Called by every show method and every validation, so errors from an earlier attempt or
     * screen do not remain.
     */
    fun clearErrors() {
        formUsernameTIL.error = null
        formFirstnameTIL.error = null
        formLastnameTIL.error = null
        formMobileTIL.error = null
        formEmailTIL.error = null
        formOtpTIL.error = null
        formPasswordTIL.error = null
        formConPasswordTIL.error = null
    }

    /**
     * Reached from each validation and from showProgress; it uses activity!!, so it only runs
     * while the fragment is attached.
     */
    fun hideKeyboard() {
        val inputManager = activity!!.getSystemService(
                Context.INPUT_METHOD_SERVICE) as InputMethodManager

        // fall back to a fresh view when nothing has focus
        val v = activity!!.currentFocus ?: View(activity)

        inputManager.hideSoftInputFromWindow(v.windowToken, 0)
    }

    /**
     * The host hides navigation while a request is pending. Every callback path calls
     * hideProgress, which reverses this.
     */
    private fun showProgress() {
        hideKeyboard()
        listener!!.onHideNavigation(true)
        formProgress.visibility = View.VISIBLE
        formBtnLayout.visibility = View.GONE
    }

    private fun hideProgress() {
        listener!!.onHideNavigation(false)
        formProgress.visibility = View.GONE
        formBtnLayout.visibility = View.VISIBLE
    }

    /**
     * The dialog only dismisses. Its button reads "Try Again" only in the "login" state and "Ok"
     * otherwise.
     */
    private fun loadAlertDialog(msg: String) {
        val dialog = AlertDialog.Builder(activity)
        dialog.setMessage(msg)
        dialog.setPositiveButton(if (viewState== "login") "Try Again" else "Ok") { _, _ -> }
        dialog.show()
    }

    /**
     * Attached only in showSignup. Empty text skips the check, so clearing the whole password
     * keeps the last error. A passing password sets the error to an empty string.
     */
    private val generalTextWatcher = object : TextWatcher {
        override fun afterTextChanged(editable: Editable) {}

        override fun beforeTextChanged(charSequence: CharSequence, i: Int, i1: Int, i2: Int) {}

        override fun onTextChanged(charSequence: CharSequence, i: Int, i1: Int, i2: Int) {
            if (charSequence.isNotEmpty()) {
                val password = formPasswordET.text.toString()
                val passwordCheck = Utils.isPasswordValid(activity!!, password)
                if (passwordCheck.status != Constants.passwordStatus.SUCCESS) {
                    formPasswordTIL.error = passwordCheck.msg
                } else {
                    formPasswordTIL.error = ""
                }
            }
        }
    }

    /**
     * Only a RESULT_OK for request codes 300 or 302 sends a request; any other result is ignored,
     * and onResume restores the form. Any exception thrown here is caught, logged, and the form is
     * shown again.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
         try {
            if (requestCode == 300 && resultCode == Activity.RESULT_OK) {
                //register
                isTerms = false
                showProgress()
                registerCall = Utils.RestClient().register(registerModel)
                registerCall!!.enqueue(registerCallBack())
            } else if (requestCode == 302 && resultCode == Activity.RESULT_OK) {
                //login
                isTerms = false
                showProgress()
                loginCall = Utils.RestClient().login(loginModel)
                loginCall!!.enqueue(loginCallBack())
            }
        } catch (e: Throwable) {
            e.printStackTrace()
            // The form comes back, as it does when the terms are not accepted.
            hideProgress()
        }
    }

    /**
     * The host sets the toolbar and title for each screen and handles navigation.
     * onFragmentChanged receives the same state strings that handleViewStates reads from the
     * "type" argument.
     */
    interface OnLoginListener {
        fun ontitleChanged(title: String)
        fun onHideToolBar(value: Boolean)
        fun onHideNavigation(value: Boolean)
        fun onLaunchLogin()
        fun onLaunchHome()
        /**
         * Called with 1 or 2, as chosen in loginCallBack.
         */
        fun onLaunchTutorial(position: Int)
        fun onFragmentChanged(title: String)
        fun onBack()
    }
}
