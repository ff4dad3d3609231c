/*
 * Provides a shared base for activities that handles pushed invitations and notifications,
 * push-token registration, sign-out and marker icons. On each create it logs analytics, shows any
 * pending device invitation and uploads the push token until the server confirms it. While the
 * activity is resumed, one receiver listens for local broadcasts and turns them into notification
 * or invite dialogs. Accepting an invite sends a Retrofit request behind a blocking progress
 * dialog, then clears the stored invite. Sign-out removes the push registration before clearing
 * the task stack and opening login, and onDestroy cancels in-flight invite and token calls.
 */
package com.evritix.tracker.ui

import android.annotation.SuppressLint
import android.app.AlertDialog
import android.app.ProgressDialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Bundle
import android.provider.Settings
import android.view.LayoutInflater
import android.view.View
import android.widget.Toast

import androidx.annotation.ColorInt
import androidx.annotation.DrawableRes
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.res.ResourcesCompat
import androidx.core.graphics.drawable.DrawableCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.preference.PreferenceManager

import com.evritix.tracker.R
import com.evritix.tracker.firebase.BroadCastKeys
import com.evritix.tracker.ui.device.add.models.InviteResponseModel
import com.evritix.tracker.ui.device.info.models.InvitationModel
import com.evritix.tracker.ui.tracker.login.LoginActivity
import com.evritix.tracker.ui.tracker.login.models.FcmModel
import com.evritix.tracker.ui.tracker.login.models.FcmRemoveModel
import com.evritix.tracker.util.Utils
import com.google.android.gms.maps.model.BitmapDescriptor
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.iid.FirebaseInstanceId

import okhttp3.ResponseBody

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

open class BaseActivity : AppCompatActivity() {

    /**
     * Holds the latest token-upload call so onDestroy can cancel it; checkFcmUpdated assigns it.
     */
    var fcmCall: Call<InviteResponseModel>? = null

    var fotaCall: Call<InviteResponseModel>? = null

    /**
     * Holds the accept-invite request so onDestroy can cancel it if the activity goes away
     * mid-request.
     */
    private var inviteCall: Call<InviteResponseModel>? = null

    /**
     * Created by showProgressDialog; hideProgressDialog dereferences it with !!, so it must be
     * shown before it is hidden.
     */
    var progressDialog: ProgressDialog? = null

    /**
     * Registered in onResume and unregistered in onPause, so broadcast dialogs only appear while
     * this activity is in the foreground.
     */
    private var notificationBroadcastReceiver = NotificationReceiver()

    /**
     * Set in onCreate; before that, logFragment does nothing because of the safe call.
     */
    var mFirebaseAnalytics: FirebaseAnalytics? = null


    /**
     * Sends an ACCEPTED status for the device using the stored session token and blocks the UI
     * with a progress dialog until a callback arrives.
     */
    private fun acceptInvitation(deviceId: String?) {
        val progressMessage: String = resources.getString(R.string.please_wait)
        showProgressDialog(progressMessage)
        val restClient = Utils.RestClient()
        val acceptCall = restClient.acceptDeviceInvite(
            Utils.getToken(applicationContext),
            deviceId,
            InvitationModel("ACCEPTED")
        )
        inviteCall = acceptCall
        acceptCall.enqueue(object : Callback<InviteResponseModel> {
            override fun onFailure(call: Call<InviteResponseModel>, t: Throwable) {
                // A cancelled call comes from onDestroy, so it returns before touching the dialog
                // or the UI. The stored invite is also left in place, so onCreate will offer it
                // again.
                if (call.isCanceled)
                    return
                hideProgressDialog()
                updatePreferences()
                Toast.makeText(applicationContext, "Operation failed.", Toast.LENGTH_SHORT)
                    .show()
            }

            override fun onResponse(
                call: Call<InviteResponseModel>,
                response: Response<InviteResponseModel>
            ) {
                hideProgressDialog()
                if (response.isSuccessful) {
                    val responseModel = response.body()
                    if (responseModel != null) {
                        // Only body code 602 counts as accepted and broadcasts
                        // ACCEPT_INVITE_BROADCAST with data=true for listeners to refresh. Any
                        // other code, even on HTTP success, only shows the server message.
                        if (responseModel.code == 602) {
                            val acceptIntent = Intent(BroadCastKeys.ACCEPT_INVITE_BROADCAST)
                            acceptIntent.putExtra("data", true)
                            LocalBroadcastManager.getInstance(this@BaseActivity)
                                .sendBroadcast(acceptIntent)
                            Toast.makeText(
                                applicationContext,
                                responseModel.message,
                                Toast.LENGTH_SHORT
                            )
                                .show()
                        } else {
                            Toast.makeText(
                                applicationContext,
                                responseModel.message,
                                Toast.LENGTH_SHORT
                            )
                                .show()
                        }
                    } else {
                        Toast.makeText(applicationContext, "Something wen't wrong", Toast.LENGTH_SHORT)
                            .show()
                    }
                } else {
                    Toast.makeText(applicationContext, "Operation failed.", Toast.LENGTH_SHORT)
                        .show()
                }
                // Clears the stored invite after every response, successful or not, so the invite
                // dialog does not reappear on the next onCreate.
                updatePreferences()
            }
        })
    }

    /**
     * Runs only when a session token exists. With no stored push token, it reads the current
     * Firebase token. If that is still null, nothing happens until a later onCreate.
     */
    private fun checkFcm() {
        if (Utils.getToken(applicationContext) != null) {
            if (Utils.getFCM(this) == null) {
                val token = FirebaseInstanceId.getInstance().token
                if (token != null) {
                    val preference = PreferenceManager.getDefaultSharedPreferences(this)
                    // A newly stored token is flagged unsaved so that checkFcmUpdated uploads it.
                    preference.edit().putString("fcm_token", token)
                        .putBoolean("fcm_saved", false).apply()
                    checkFcmUpdated()
                }
            } else
                checkFcmUpdated()
        }
    }

    @SuppressLint("HardwareIds")
    private fun checkFcmUpdated() {
        // Skips the upload once fcm_saved is true. Otherwise it sends the token, this device's
        // ANDROID_ID and the platform "android".
        if (!Utils.isFCMSaved(this)) {
            val fcmToken = Utils.getFCM(this)
            val deviceId = Settings.Secure.getString(
                applicationContext.contentResolver,
                Settings.Secure.ANDROID_ID
            )
            val fcmModel = FcmModel(fcmToken, deviceId, "android")
            val apiService = Utils.RestClient()
            val fcmCall =
                apiService.fcm(Utils.getToken(this), fcmModel)
            // The local val shadows the field, so the explicit this. is needed to keep the call
            // cancellable.
            this.fcmCall = fcmCall
            fcmCall.enqueue(object : Callback<InviteResponseModel> {
                override fun onFailure(call: Call<InviteResponseModel>, t: Throwable) {}
                override fun onResponse(
                    call: Call<InviteResponseModel>,
                    response: Response<InviteResponseModel>
                ) {
                    // Only HTTP 200 marks the token saved. Failures and other statuses leave the
                    // flag false, so the upload is retried on the next onCreate.
                    if (response.code() == 200) {
                        val p = PreferenceManager.getDefaultSharedPreferences(this@BaseActivity)
                        p.edit().putBoolean("fcm_saved", true).apply()
                    }
                }
            })
        }
    }

    private fun hideProgressDialog() {
        // Throws if no progress dialog was ever shown; its only caller is acceptInvitation, which
        // shows one first.
        progressDialog!!.dismiss()
    }

    @SuppressLint("HardwareIds")
    private fun logout() {
        val deviceId = Settings.Secure.getString(
            applicationContext.contentResolver,
            Settings.Secure.ANDROID_ID
        )
        val fcmRemoveModel = FcmRemoveModel(deviceId)
        val restClient = Utils.RestClient()
        val call = restClient.removeFcm(Utils.getToken(this), fcmRemoveModel)
        call.enqueue(object : Callback<ResponseBody> {
            override fun onResponse(
                call: Call<ResponseBody>,
                response: Response<ResponseBody>
            ) {
                if (!response.isSuccessful) {
                    if (!isFinishing)
                        Toast.makeText(
                            applicationContext,
                            "Failed to complete operation, try again later.",
                            Toast.LENGTH_SHORT
                        )
                            .show()
                    return
                }
                gotoLogin()
            }

            override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                if (isFinishing) return
                Toast.makeText(
                    applicationContext,
                    "Failed to complete operation, try again later.",
                    Toast.LENGTH_SHORT
                )
                    .show()
            }
        })
    }

    /**
     * Shows a non-cancellable invite dialog, so the user must accept or decline. A null title
     * falls back to the app name. Declining only clears the stored invite and sends nothing to the
     * server.
     */
    private fun showInviteDialog(messageTitle: String?, messageBody: String?, deviceId: String?) {
        if (!isFinishing) {
            val alertDialog = AlertDialog.Builder(this)
            if (messageTitle != null)
                alertDialog.setTitle(messageTitle)
            else
                alertDialog.setTitle(getString(R.string.app_name))
            alertDialog.setMessage(messageBody)
            alertDialog.setIcon(R.mipmap.ic_launcher)
            alertDialog.setCancelable(false)
            alertDialog.setPositiveButton(
                resources.getString(R.string.txt_accept)
            ) { _, _ ->
                acceptInvitation(deviceId)
            }
            alertDialog.setNegativeButton(
                resources.getString(R.string.txt_decline)
            ) { dialog, _ ->
                updatePreferences()
                dialog?.dismiss()
            }
            alertDialog.show()
        }
    }

    @SuppressLint("InflateParams")
    private fun showNotificationAlertDialog(messageTitle: String?, messageBody: String?) {
        if (!isFinishing) {
            val builder: AlertDialog.Builder = AlertDialog.Builder(this)
            val inflater: LayoutInflater = this.layoutInflater
            val dialogView: View =
                inflater.inflate(R.layout.item_notification_dialog, null)
            builder.setView(dialogView)
            val title = dialogView.findViewById<AppCompatTextView>(R.id.notificationMessage)
            val notificationTitle = dialogView.findViewById<AppCompatTextView>(R.id.notificationTitle)
            val ok = dialogView.findViewById<AppCompatButton>(R.id.notificationOk)
            if (messageTitle != null)
                notificationTitle.text = messageTitle
            else
                notificationTitle.text = getString(R.string.app_name)
            title.text = messageBody ?: "NA"
            val alertDialog = builder.create()
            val window = alertDialog.window
            window?.setBackgroundDrawableResource(R.drawable.dialog_background)
            ok.setOnClickListener {
                alertDialog.dismiss()
            }
            alertDialog.setCancelable(false)
            alertDialog.show()
        }
    }

    /**
     * Non-cancellable so the user cannot dismiss it while the invite request runs; each call
     * builds a new dialog and reassigns the field.
     */
    private fun showProgressDialog(progressMessage: String) {
        progressDialog = ProgressDialog(this)
        progressDialog?.setCancelable(false)
        progressDialog?.setMessage(progressMessage)
        progressDialog?.show()
    }

    /**
     * Writes null to the three InvitedDevice keys. apply() saves asynchronously, so the clear is
     * not instant on disk.
     */
    private fun updatePreferences() {
        val preference = PreferenceManager.getDefaultSharedPreferences(applicationContext)
        preference.edit().putString("InvitedDeviceId", null)
            .putString("InvitedDeviceTitle", null)
            .putString("InvitedDeviceBody", null).apply()
    }

    /**
     * Marks the session logged out, then starts LoginActivity with NEW_TASK and CLEAR_TASK so Back
     * cannot return to signed-in screens.
     */
    fun gotoLogin() {
        Utils.setLogout(this)
        val intent = Intent(this, LoginActivity::class.java)
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
        startActivity(intent)
    }

    fun logFragment(fragmentName: String){
        // Passing null as the class override makes analytics record the fragment name under this
        // activity.
        mFirebaseAnalytics?.setCurrentScreen(this, fragmentName, null)
    }

    /**
     * Asks for confirmation; only "Sign Out" triggers the server call in logout, and "Cancel" just
     * closes the dialog.
     */
    fun logoutDialog() {
        val alertDialog = AlertDialog.Builder(this)
        alertDialog.setTitle(R.string.app_name)
        alertDialog.setMessage("You are about to sign out of the app")
        alertDialog.setIcon(R.mipmap.ic_launcher)
        alertDialog.setPositiveButton(
            "Sign Out"
        ) { _, _ -> logout() }
        alertDialog.setNegativeButton(
            "Cancel"
        ) { dialog, _ -> dialog?.cancel() }
        alertDialog.show()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Marks the app as in the foreground here as well as in onResume.
        App.activityResumed()
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this)
        // A pending invitation id saved in preferences is offered again on every create until
        // accept or decline clears it.
        if (Utils.getInvitationId(applicationContext) != null) {
            val title = Utils.getInvitationTitle(applicationContext)
            val body = Utils.getInvitationBody(applicationContext)
            showInviteDialog(title, body, Utils.getInvitationId(applicationContext))
        }
        // Runs on every create, so an unconfirmed token upload keeps retrying.
        checkFcm()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Only calls that were already enqueued are cancelled; cancellation reaches onFailure,
        // which checks isCanceled (invite) or does nothing (token).
        if (inviteCall != null)
            if (inviteCall!!.isExecuted)
                inviteCall!!.cancel()
        if (fcmCall != null)
            if (fcmCall!!.isExecuted)
                fcmCall?.cancel()
    }

    override fun onPause() {
        super.onPause()
        App.activityPaused()
        // One unregister is enough because LocalBroadcastManager removes every filter registered
        // for this receiver instance.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(notificationBroadcastReceiver)
    }

    override fun onResume() {
        super.onResume()
        App.activityResumed()
        // The same receiver instance is registered twice, once for each action, and onReceive
        // tells the two apart by action.
        LocalBroadcastManager.getInstance(this)
            .registerReceiver(
                notificationBroadcastReceiver,
                IntentFilter(BroadCastKeys.NOTIFICATION_BROADCAST)
            )
        LocalBroadcastManager.getInstance(this)
            .registerReceiver(
                notificationBroadcastReceiver,
                IntentFilter(BroadCastKeys.INVITE_BROADCAST)
            )
    }

    /**
     * Draws the drawable at its intrinsic size into an ARGB_8888 bitmap, tints it with the given
     * color and wraps it as a map marker icon. The !! throws if the resource cannot be loaded.
     */
    fun vectorToBitmap(@DrawableRes id: Int, @ColorInt color: Int): BitmapDescriptor {
        val vectorDrawable = ResourcesCompat.getDrawable(resources, id, null)
        val bitmap = Bitmap.createBitmap(
            vectorDrawable!!.intrinsicWidth,
            vectorDrawable.intrinsicHeight, Bitmap.Config.ARGB_8888
        )
        val canvas = Canvas(bitmap)
        vectorDrawable.setBounds(0, 0, canvas.width, canvas.height)
        DrawableCompat.setTint(vectorDrawable, color)
        vectorDrawable.draw(canvas)
        return BitmapDescriptorFactory.fromBitmap(bitmap)
    }

    /**
     * Declared inner so it can open this activity's dialogs. A notification needs messageBody; an
     * invite needs message, while its title and deviceId may be null and are passed on as they
     * are.
     */
    inner class NotificationReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            if (intent != null) {
                if (intent.action == BroadCastKeys.NOTIFICATION_BROADCAST) {
                    val messageTitle = intent.getStringExtra("messageTitle")
                    val messageBody = intent.getStringExtra("messageBody")
                    if (messageBody != null) {
                        showNotificationAlertDialog(messageTitle, messageBody)
                    }
                } else if (intent.action == BroadCastKeys.INVITE_BROADCAST) {
                    val title = intent.getStringExtra("title")
                    val message = intent.getStringExtra("message")
                    val deviceId = intent.getStringExtra("deviceId")
                    if (message != null) {
                        showInviteDialog(title, message, deviceId)
                    }
                }
            }
        }
    }
}
