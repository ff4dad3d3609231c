/*
 * Lets the user invite someone to a device, named by the `device_id` and `device_name` intent
 * extras. The invite goes out as a dog walker invite when the `type` extra is `"dog_walker"` and
 * as a user invite otherwise. `onCreate` reads the extras and sets the alert text and the toolbar.
 * The contact icon leads through a permission dialog or a permission request to the system contact
 * picker, and the picker's result fills the name and email fields. The send menu item checks both
 * fields and enqueues one Retrofit call, picking the endpoint by type. `isLoading` blocks a second
 * send while that call runs, and `inviteCall` lets `onDestroy` cancel it.
 */
package com.evritix.tracker.ui.device.invite

import android.Manifest
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.database.Cursor
import android.provider.ContactsContract
import android.text.method.ScrollingMovementMethod
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.AutoCompleteTextView
import android.widget.RelativeLayout
import android.widget.Toast
import android.os.Bundle

import androidx.appcompat.app.ActionBar
import androidx.appcompat.widget.AppCompatAutoCompleteTextView
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.preference.PreferenceManager

import com.evritix.tracker.R
import com.evritix.tracker.ui.BaseActivity
import com.evritix.tracker.ui.device.add.models.InviteModel
import com.evritix.tracker.ui.device.add.models.InviteResponseModel
import com.evritix.tracker.util.PermissionUtils
import com.evritix.tracker.util.Utils
import com.google.android.material.textfield.TextInputLayout

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class InviteActivity : BaseActivity() {
    /**
     * Set by `showProgress` and cleared by `hideProgress`; `onOptionsItemSelected` ignores the
     * send item while it is true.
     */
    private var isLoading = false
    private lateinit var toolbarLayout: Toolbar
    private lateinit var actionBarSupport: ActionBar
    /**
     * Holds the last enqueued invite request so that `onDestroy` can cancel it.
     */
    private var inviteCall: Call<InviteResponseModel>? = null
    private var deviceName: String? = null
    private var deviceId: String? = null
    /**
     * Only compared with `"dog_walker"`; any other value, null included, leads to the user invite
     * text, title and endpoint.
     */
    private var type: String? = null

    /**
     * Request code passed to `startActivityForResult` in `getContacts` and matched in
     * `onActivityResult`.
     */
    private var PICK_CONTACT_REQUEST = 355

    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_invite_users)

        // With no extras at all, the activity shows an error toast and closes before the contact
        // icon or the toolbar is set up.
        if (intent.extras != null) {

            deviceName = intent?.getStringExtra("device_name")
            deviceId = intent?.getStringExtra("device_id")
            type = intent?.getStringExtra("type")
            if (type == "dog_walker") {
                findViewById<AppCompatTextView>(R.id.tv_alert_msg).text =
                    resources.getText(R.string.invite_dog_walker_txt)
            } else {
                findViewById<AppCompatTextView>(R.id.tv_alert_msg).text =
                    resources.getText(R.string.invite_user_txt)
            }
            findViewById<AppCompatImageView>(R.id.invite_contact).setOnClickListener {
                checkContactPermission()
            }
            // Both values are later needed to build the `InviteModel`. If either is missing the
            // screen closes and `setUpToolbar` is skipped, so a screen that stays open always has
            // both.
            if (deviceId == null || deviceName == null) {
                Toast.makeText(applicationContext, "Unknown error occurred", Toast.LENGTH_LONG)
                    .show()
                finish()
            } else {
                setUpToolbar()
            }
        } else {
            Toast.makeText(
                applicationContext,
                resources.getString(R.string.error_something),
                Toast.LENGTH_LONG
            ).show()
            finish()
        }
    }

    /**
     * Opens the system picker with its type narrowed to email data rows. The chosen row comes back
     * to `onActivityResult` under `PICK_CONTACT_REQUEST`.
     */
    private fun getContacts() {
        val intent = Intent(
            Intent.ACTION_PICK,
            ContactsContract.Contacts.CONTENT_URI
        )
        intent.type = ContactsContract.CommonDataKinds.Email.CONTENT_TYPE
        startActivityForResult(intent, PICK_CONTACT_REQUEST)
    }

    /**
     * Without READ_CONTACTS, shows a dialog whose accept button asks for the permission through
     * `PermissionUtils` and whose cancel button only closes it. With the permission, opens the
     * picker at once. A grant of the later request arrives in `onRequestPermissionsResult`, which
     * also opens the picker.
     */
    private fun checkContactPermission() {
        if (ContextCompat.checkSelfPermission(
                applicationContext,
                Manifest.permission.READ_CONTACTS
            ) != PackageManager.PERMISSION_GRANTED
        ) {

            val dialog = AlertDialog.Builder(this@InviteActivity)
            val item =
                layoutInflater.inflate(com.evritix.tracker.R.layout.item_notification_dialog, null)
            dialog.setView(item)

            val message = item.findViewById<AppCompatTextView>(com.evritix.tracker.R.id.notificationMessage)
            val title = item.findViewById<AppCompatTextView>(com.evritix.tracker.R.id.notificationTitle)
            val buttonOk =
                item.findViewById<AppCompatButton>(com.evritix.tracker.R.id.notificationOk)
            val buttonCancel =
                item.findViewById<AppCompatButton>(com.evritix.tracker.R.id.notificationCancel)

            title.text = "Permission for accessing contacts"
            if (type != "dog_walker") {
                message.text = resources.getText(R.string.invite_user_txt)
            } else {
                message.text = resources.getText(R.string.invite_dog_walker_txt)
            }
            message.movementMethod = ScrollingMovementMethod()
            val permissiondialog: AlertDialog = dialog.create()

            if (permissiondialog.window != null) {
                permissiondialog.window!!
                    .setBackgroundDrawableResource(com.evritix.tracker.R.drawable.dialog_background)
            }
            buttonOk.text = getString((com.evritix.tracker.R.string.accept_txt))
            buttonOk.setOnClickListener {
                permissiondialog.dismiss()
                PermissionUtils.checkContactPermission(this)
            }
            buttonCancel.visibility = View.VISIBLE
            buttonCancel.text = "CANCEL INVITATION"

            buttonCancel.setOnClickListener {

                permissiondialog.dismiss()
            }

            // Not cancelable, so only the two buttons close the dialog.
            permissiondialog.setCancelable(false)
            permissiondialog.show()
        } else {
            if (ContextCompat.checkSelfPermission(
                    applicationContext,
                    Manifest.permission.READ_CONTACTS
                ) == PackageManager.PERMISSION_GRANTED
            ) {
                getContacts()
            } else {
                if (PreferenceManager.getDefaultSharedPreferences(applicationContext)
                        .getBoolean("menifest_permission", false)
                ) {
                    Toast.makeText(this, "Contact permission denied", Toast.LENGTH_SHORT).show()
                } else {
                    PermissionUtils.checkContactPermission(this)
                }
            }
        }

    }

    /**
     * Any result other than RESULT_OK, whatever the request code, shows the failure toast. An OK
     * result is handled only for the picker code with non-null data.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == RESULT_OK) {
            if (requestCode == PICK_CONTACT_REQUEST) {
                if (data != null) {
                    contactPicked(data)
                }
            }
        } else {
            Toast.makeText(applicationContext, "Contact fetch failed", Toast.LENGTH_SHORT)
                .show()
        }
    }

    /**
     * Reads `_ID` and `DISPLAY_NAME` from the first row of the picked URI and puts the name in the
     * name field with the caret at the end. It then queries email rows matching that id and writes
     * each email found into the email field. A null email cursor is thrown into the catch, which
     * shows the same toast as any other lookup error.
     */
    private fun contactPicked(data: Intent) {
        val cr = contentResolver
        var cur: Cursor? = null
        try {
            cur = cr.query(data.data!!, null, null, null, null)

            if (cur != null) {
                // The result of `moveToFirst` is not checked; on an empty cursor the `getString`
                // below throws and ends in the catch block.
                cur.moveToFirst()
                val id = cur.getString(cur.getColumnIndex(ContactsContract.Contacts._ID))
                val name = cur.getString(cur.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME))
                if (name != null) {
                    findViewById<AppCompatAutoCompleteTextView>(R.id.inviteNameET).setText(name)
                    findViewById<AppCompatAutoCompleteTextView>(R.id.inviteNameET).setSelection(
                        findViewById<AutoCompleteTextView>(
                            R.id.inviteNameET
                        ).length()
                    )
                }

                val emailCursor = cr.query(
                    ContactsContract.CommonDataKinds.Email.CONTENT_URI,
                    null,
                    ContactsContract.CommonDataKinds.Email._ID + " = ?",
                    arrayOf(id), null
                )
                if (emailCursor != null) {
                    // Each matching row overwrites the email field, so with several matches the
                    // last one stays.
                    while (emailCursor.moveToNext()) {
                        val email =
                            emailCursor.getString(emailCursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA))
                        if (email != null) {
                            findViewById<AppCompatAutoCompleteTextView>(R.id.inviteEmailET).setText(
                                email
                            )
                            findViewById<AppCompatAutoCompleteTextView>(R.id.inviteEmailET).setSelection(
                                findViewById<AutoCompleteTextView>(
                                    R.id.inviteEmailET
                                ).length()
                            )
                        }
                    }

                    emailCursor.close()
                } else {
                    throw NullPointerException()
                }
                cur.close()


            }
        } catch (ignore: Exception) {
            Toast.makeText(applicationContext, "Contact fetch failed", Toast.LENGTH_SHORT)
                .show()
        } finally {
            // Also releases the contact cursor when a lookup above throws.
            cur?.close()
        }

    }


    /**
     * The title follows `type`, and the navigation icon acts as back. If no support action bar
     * exists after `setSupportActionBar`, this throws.
     */
    private fun setUpToolbar() {
        toolbarLayout = findViewById(R.id.toolbar)
        setSupportActionBar(toolbarLayout)
        actionBarSupport = supportActionBar ?: throw NullPointerException()
        actionBarSupport.setDisplayShowHomeEnabled(true)
        actionBarSupport.setDisplayHomeAsUpEnabled(true)
        actionBarSupport.title =
            if (type != "dog_walker") getString(R.string.action_invite_user) else getString(R.string.action_invite_dog_walker)
        toolbarLayout.setNavigationOnClickListener { onBackPressed() }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_send, menu)
        return true
    }


    /**
     * Send is ignored while `isLoading` is true. Every item, send included, is still passed on to
     * the superclass.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.action_send -> {
                if (!isLoading) showValidation()
            }
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Clears both errors first so a corrected field loses its old message. Both fields are checked
     * before deciding, so both errors can show at once. Only when neither fails are the device
     * values unwrapped and the invite sent; `onCreate` already closed the screen if either was
     * null.
     */
    private fun showValidation() {
        hideKeyboard()
        findViewById<TextInputLayout>(R.id.inviteEmailTIL).error = null
        findViewById<TextInputLayout>(R.id.inviteNameTIL).error = null

        val email = findViewById<AppCompatAutoCompleteTextView>(R.id.inviteEmailET).text.toString()
        val name = findViewById<AutoCompleteTextView>(R.id.inviteNameET).text.toString()

        var hasError = false
        if (!Utils.isValidEmail((email))) {
            hasError = true
            findViewById<TextInputLayout>(R.id.inviteEmailTIL).error = "Enter a valid email"
        }
        if (!Utils.isValidName((name))) {
            hasError = true
            findViewById<TextInputLayout>(R.id.inviteNameTIL).error = "Enter a valid name"
        }

        if (!hasError) {
            val id: String = deviceId ?: throw NullPointerException()
            val dName: String = deviceName ?: throw NullPointerException()
            sendInvite(id, email, name, dName)
        }
    }

    /**
     * `showProgress` runs before the call. Both branches of `onResponse` hide it again. On success
     * the body's message is shown, if it has one, and the screen closes. On a non-2xx response a
     * toast says the operation failed and the form stays filled in.
     */
    private fun sendInvite(deviceId: String, email: String, name: String, deviceName: String) {
        showProgress()
        val request: Call<InviteResponseModel> = if (type == "dog_walker") {
            Utils.RestClient().sendWalkerInvite(
                Utils.getToken(this),
                InviteModel(
                    deviceId,
                    email,
                    name,
                    deviceName
                )
            )
        } else {
            Utils.RestClient()
                .sendInvite(Utils.getToken(this), InviteModel(deviceId, email, name, deviceName))
        }
        inviteCall = request
        request.enqueue(object : Callback<InviteResponseModel> {
            override fun onResponse(
                call: Call<InviteResponseModel>,
                response: Response<InviteResponseModel>
            ) {
                hideProgress()
                if (response.isSuccessful) {
                    // A successful response with an empty body throws here.
                    val responseBody = response.body()!!
                    if (responseBody.message != null) {
                        Toast.makeText(
                            applicationContext, responseBody.message,
                            Toast.LENGTH_LONG
                        ).show()
                    }
                    finish()
                } else {
                    Toast.makeText(applicationContext, "Operation failed", Toast.LENGTH_SHORT)
                        .show()
                }
            }

            override fun onFailure(call: Call<InviteResponseModel>, t: Throwable) {
                // A cancelled call, such as the one `onDestroy` cancels, returns without touching
                // views or showing a toast.
                if (call.isCanceled) return
                hideProgress()
                Toast.makeText(applicationContext, "Operation failed", Toast.LENGTH_SHORT).show()
            }
        })
    }

    /**
     * Falls back to the token of a new, unattached View when nothing has focus.
     */
    fun hideKeyboard() {
        (getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager).hideSoftInputFromWindow(
            (currentFocus ?: View(applicationContext)).windowToken, 0
        )
    }

    /**
     * Swaps the alert text for the progress overlay; `hideProgress` reverses both changes and
     * clears `isLoading`.
     */
    private fun showProgress() {
        isLoading = true
        findViewById<AppCompatTextView>(R.id.tv_alert_msg).visibility = View.GONE
        findViewById<RelativeLayout>(R.id.progressBar).visibility = View.VISIBLE
    }

    private fun hideProgress() {
        isLoading = false
        findViewById<AppCompatTextView>(R.id.tv_alert_msg).visibility = View.VISIBLE
        findViewById<RelativeLayout>(R.id.progressBar).visibility = View.GONE
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Only a grant of the contact request, in a result with exactly one entry, opens the
        // picker; a denial does nothing here.
        if (requestCode == PermissionUtils.REQUEST_PERMISSION_CONTACT && (grantResults.size == 1 && (grantResults[0] == PackageManager.PERMISSION_GRANTED))) {
            getContacts()
        }
    }

    /**
     * Cancels only a call that has already been enqueued. Its `onFailure` then sees `isCanceled`
     * and returns early.
     */
    override fun onDestroy() {
        super.onDestroy()
        inviteCall?.let {
            if (it.isExecuted) it.cancel()
        }
    }
}
