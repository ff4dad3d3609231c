/*
 * Decides where a launch goes and hosts the login screens. onCreate clears stored alert and invite
 * keys and checks Google Play services. With no saved token, it shows the login layout and a first
 * fragment. With a token, it stores any push-alert extras and checks the token over REST, then
 * opens the tracker, the chooser or the tutorial, or logs out and restarts. Fragments call back
 * through OnLoginListener and SsoInterface to swap fragments, set the title and show or hide the
 * toolbar and up arrow. Those toolbar calls need setUpToolbar to have run first.
 */
package com.evritix.tracker.ui.tracker.login

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.ActionBar
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.preference.PreferenceManager
import com.crashlytics.android.Crashlytics
import com.evritix.tracker.R
import com.evritix.tracker.others.KeyConstants
import com.evritix.tracker.ui.device.add.models.InviteResponseModel
import com.evritix.tracker.ui.tracker.activity.ChooseTrackerActivity
import com.evritix.tracker.ui.tracker.activity.TrackerActivity
import com.evritix.tracker.ui.tracker.login.fragments.LoginFragment
import com.evritix.tracker.ui.sso.fragments.SplashFragment
import com.evritix.tracker.ui.sso.fragments.SsoFragment
import com.evritix.tracker.ui.sso.interfaces.SsoInterface
import com.evritix.tracker.ui.tutorial.TutorialActivity
import com.evritix.tracker.util.Utils
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import io.fabric.sdk.android.Fabric
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class LoginActivity : AppCompatActivity(),
        LoginFragment.OnLoginListener, SsoInterface {


    internal var type: String? = null
    /**
     * Read once in onCreate and reused when the retry dialog runs the validation again.
     */
    internal var token: String? = null
    /**
     * These two lateinit fields are only assigned in setUpToolbar, which runs only when no token
     * is stored. A toolbar or title callback before that throws
     * UninitializedPropertyAccessException.
     */
    lateinit var actionBarSupport: ActionBar
    lateinit var toolbarLayout: Toolbar

    /**
     * The position argument is dropped; only the title reaches the action bar.
     */
    override fun setTitle(title: String, position: Int) = ontitleChanged(title)

    override fun launchHome() = onLaunchHome()

    override fun launchTutorial(position: Int) = onLaunchTutorial(position)

    override fun onFragmentChanged(type: String) {
        launchFragment(type)
    }

    override fun onBack() {
        onBackPressed()
    }

    /**
     * Unlike home(), this sets no task flags and finishes only this activity.
     */
    override fun onLaunchHome() {
        startActivity(Intent(this, ChooseTrackerActivity::class.java))
        finish()
    }

    override fun onLaunchLogin() {
        reLogin()
    }

    override fun onLaunchTutorial(position: Int) {
        val mIntent = Intent(this, TutorialActivity::class.java)
        // Clearing the task means Back from the tutorial cannot return here. The token path passes
        // position 1.
        mIntent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
        mIntent.putExtra(KeyConstants.TUTORIAL, position)
        startActivity(mIntent)
        finish()
    }


    override fun onHideToolBar(value: Boolean) {
        toolbarLayout.visibility = if (value) View.GONE else View.VISIBLE
    }

    override fun onHideNavigation(value: Boolean) {
        if (value) {
            actionBarSupport.setDisplayHomeAsUpEnabled(false)
        } else
            actionBarSupport.setDisplayHomeAsUpEnabled(true)
    }

    override fun ontitleChanged(title: String) {
        actionBarSupport.title = title
    }

    /**
     * With exactly one entry (the first fragment), the activity finishes instead of leaving the
     * container empty. Otherwise the top fragment is popped, and the default handling runs only
     * when nothing could be popped.
     */
    override fun onBackPressed() {
        if (supportFragmentManager.backStackEntryCount == 1) {
            finish()
        } else if (!supportFragmentManager.popBackStackImmediate()) {
            super.onBackPressed()
        } else if (supportFragmentManager.backStackEntryCount < 0) {
            super.onBackPressed()
        }

    }

    /**
     * "sso" gives SsoFragment and "terms" gives SplashFragment. Any other value, including the
     * "splash" used by onCreate, gives LoginFragment.
     */
    private fun launchFragment(type: String) {
        val fragment = when (type) {
            "sso" -> SsoFragment()
            "terms" -> SplashFragment()
            else -> LoginFragment()
        }
        val bundle = Bundle()
        // The same string is handed to the fragment and used as its back stack name.
        bundle.putString("type", type)
        fragment.arguments = bundle
        val fragmentTransaction = supportFragmentManager.beginTransaction()
        fragmentTransaction.replace(R.id.container_fl_login, fragment)
        // Every call adds one entry, so after the first launch the count is 1, which onBackPressed
        // treats as "close the activity".
        fragmentTransaction.addToBackStack(type)
        fragmentTransaction.commit()
    }

    /**
     * Runs on every create, so values left by an earlier notification are dropped. onCreate then
     * writes back only what the current intent carries.
     */
    private fun updatePreferences() {
        PreferenceManager.getDefaultSharedPreferences(applicationContext).edit()
                .putBoolean("isUpdate", false)
                .putString("deviceId", null)
                .putString("InvitedDeviceId", null)
                .putString("InvitedDeviceTitle", null)
                .putString("InvitedDeviceBody", null)
                .apply()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Fabric.with(this, Crashlytics())
        // This happens before the Play services check, so the keys are cleared even when the check
        // fails.
        updatePreferences()

        // When this returns false, no layout is set and nothing else happens in onCreate.
        if (isGooglePlayServicesAvailable(this)) {
            token = Utils.getToken(this)
            if (token == null) {
                setContentView(R.layout.activity_login)
                setUpToolbar()
                launchFragment("splash")
            } else {
                // Extras come from a notification tap and carry alertType and deviceId.
                if (intent.extras != null) {
                    val alertType = intent.extras!!.get("alertType")
                    val deviceId: Any? = intent.extras!!.get("deviceId")
                    // For example, alertType "battery" with deviceId 12 stores "12" under
                    // deviceId. Other alert types are ignored unless they equal "device-invite".
                    if (alertType != null && (alertType == "power" || alertType == "battery" || alertType == "safezone" || alertType == "fota") && deviceId != null) {
                        PreferenceManager.getDefaultSharedPreferences(this).edit()
                                .putString("deviceId", deviceId.toString())
                                .apply()
                    } else if (alertType != null && alertType == "device-invite") {
                        val title: Any?
                        val body: Any?
                        title = intent.extras!!.get("title")
                        body = intent.extras!!.get("body")
                        // A missing title or body is stored as no value, so the invite dialog falls
                        // back to the texts of Utils.getInvitationTitle and getInvitationBody.
                        PreferenceManager.getDefaultSharedPreferences(this).edit()
                                .putString("InvitedDeviceId", deviceId.toString())
                                .putString("InvitedDeviceTitle", title?.toString())
                                .putString("InvitedDeviceBody", body?.toString())
                                .apply()
                    }
                }
                // Runs after the extras are written, so they are stored before any next screen
                // starts.
                isTokenValid(token.toString())
            }
        }
    }

    /**
     * Any status other than SUCCESS returns false. Google's resolution dialog is shown only when
     * the error is user-resolvable.
     */
    fun isGooglePlayServicesAvailable(activity: Activity): Boolean {
        val googleApiAvailability = GoogleApiAvailability.getInstance()
        val status = googleApiAvailability.isGooglePlayServicesAvailable(activity)
        if (status != ConnectionResult.SUCCESS) {
            if (googleApiAvailability.isUserResolvableError(status)) {
                googleApiAvailability.getErrorDialog(activity, status, 2404).show()
            }
            return false
        }
        return true
    }

    private fun home() {
        val mIntent = Intent(this, ChooseTrackerActivity::class.java)
        // Clearing the task also removes this activity, so no finish() call is needed here.
        mIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        startActivity(mIntent)
    }

    /**
     * Asynchronous: the outcome only arrives in the callbacks, and onCreate returns before it
     * does.
     */
    private fun isTokenValid(token: String) {
        val call = Utils.RestClient().isValid(token)
        call.enqueue(object : Callback<InviteResponseModel> {
            override fun onResponse(call: Call<InviteResponseModel>, response: Response<InviteResponseModel>) {
                if (response.isSuccessful) {
                    val login = response.body()
                    // Only code 602 in a non-null body counts as a valid token. Any other code, or
                    // an empty body, clears the alert keys and logs out.
                    if (login != null && login.code == 602) {
                        // When getTutorial is true and both a default device id and IMEI are
                        // stored, the tracker opens for that device. If either is missing, the
                        // chooser opens. When getTutorial is false, the tutorial opens at position
                        // 1.
                        if (Utils.getTutorial(applicationContext)) {
                            if (Utils.getDefaultDeviceId(applicationContext) != null && Utils.getDefaultDeviceImei(applicationContext) != null) {
                                val mIntent = Intent(this@LoginActivity, TrackerActivity::class.java)
                                mIntent.putExtra("deviceId", Utils.getDefaultDeviceId(applicationContext))
                                mIntent.putExtra("deviceImei", Utils.getDefaultDeviceImei(applicationContext))
                                mIntent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
                                mIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                                startActivity(mIntent)
                            } else {
                                home()
                            }
                        } else {
                            onLaunchTutorial(1)
                        }
                    } else {
                        // These are the same keys updatePreferences clears, except isUpdate.
                        PreferenceManager.getDefaultSharedPreferences(applicationContext).edit()
                                .putString("deviceId", null)
                                .putString("InvitedDeviceId", null)
                                .putString("InvitedDeviceTitle", null)
                                .putString("InvitedDeviceBody", null)
                                .apply()
                        reLogin()
                    }
                } else {
                    // A non-2xx HTTP status lands here, while network errors reach onFailure.
                    retryDialog()
                }
            }

            override fun onFailure(call: Call<InviteResponseModel>, t: Throwable) {
                // Cancelled calls end silently, without a dialog.
                if (!call.isCanceled) {
                    retryDialog()
                }
            }
        }
        )
    }

    /**
     * Restarts this activity with its own intent and no transition animation, so onCreate runs
     * again and reads the token afresh after logout.
     */
    private fun reLogin() {
        Utils.setLogout(this)
        val intent = intent
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)
        finish()
        startActivity(intent)
    }

    private fun retryDialog() {
        // Skipped while the activity is finishing, since a dialog cannot attach to a closing
        // window.
        if (!this@LoginActivity.isFinishing) {
            //show dialog
            val builder = AlertDialog.Builder(this)
            builder.setTitle(getString(R.string.app_name))
            builder.setIcon(R.mipmap.ic_launcher)
            // Not cancelable, so the user must pick Retry, which reruns isTokenValid with the
            // saved token, or cancel, which closes the activity.
            builder.setCancelable(false)
            builder.setMessage("Error retrieving information from server")
            builder.setPositiveButton("Retry") { _, _ -> isTokenValid(token.toString()) }
            builder.setNegativeButton("cancel") { _, _ -> finish() }
            builder.show()
        }
    }


    /**
     * Must run after setContentView, because the toolbar is looked up in the inflated layout. The
     * toolbar's back arrow goes through the same back-stack logic as the system Back button.
     */
    private fun setUpToolbar() {
        toolbarLayout = findViewById(R.id.toolbar)
        setSupportActionBar(toolbarLayout)
        actionBarSupport = supportActionBar!!
        actionBarSupport.title = this.resources.getString(R.string.title_login)
        actionBarSupport.setDisplayShowHomeEnabled(true)
        actionBarSupport.setDisplayHomeAsUpEnabled(true)
        toolbarLayout.setNavigationOnClickListener { onBackPressed() }
    }


}
