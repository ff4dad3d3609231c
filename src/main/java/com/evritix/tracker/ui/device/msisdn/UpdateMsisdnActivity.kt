/*
 * A two-step screen for changing a device's mobile number. It parses a device record passed as
 * JSON in the "data" extra, asks for a number with a country code, then asks for a password, and
 * sends both with the device id to the server. The field layoutPosition selects the step, and
 * loadUi redraws the views and toolbar title to match it. The toolbar's next action runs the check
 * for the current step, and back goes from the password step to the number step. The pending
 * request is kept so that onDestroy can cancel it.
 */
package com.evritix.tracker.ui.device.msisdn

import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.LinearLayout
import android.widget.Toast

import androidx.appcompat.app.ActionBar
import androidx.appcompat.widget.AppCompatEditText
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.Toolbar

import com.evritix.tracker.R
import com.evritix.tracker.network.APIService
import com.evritix.tracker.ui.BaseActivity
import com.evritix.tracker.ui.device.add.models.InviteResponseModel
import com.evritix.tracker.ui.device.msisdn.models.UpdateMsisdnModel
import com.evritix.tracker.ui.tracker.models.DeviceModel
import com.evritix.tracker.util.Utils
import com.google.android.material.textfield.TextInputLayout
import com.google.gson.Gson
import com.hbb20.CountryCodePicker

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class UpdateMsisdnActivity : BaseActivity() {
    /**
     * Raw JSON text from the intent, kept only so it can be parsed into dataBean.
     */
    private var dataModel: String? = null
    /**
     * Assigned only when the "data" extra exists, so initViews and updateMsisdn must not run on
     * the path that finishes early.
     */
    private lateinit var dataBean: DeviceModel.DataBean
    private lateinit var password: String
    /**
     * Country code followed by the typed digits, assigned by mobileValidation before step 1 is
     * shown, so updateMsisdn can read it.
     */
    private lateinit var mobile: String
    /**
     * 0 means number entry and 1 means password entry; loadUi treats any value other than 1 like
     * 0.
     */
    private var layoutPosition: Int = 0
    /**
     * Held so onDestroy can cancel it; onFailure then recognises the cancellation and returns
     * early.
     */
    private var updateCall: Call<InviteResponseModel>? = null
    /**
     * True from enqueue until a response or a failure that was not a cancellation; while it is
     * true the next action does nothing and returns false.
     */
    private var isLoading: Boolean = false
    lateinit var toolbarLayout: Toolbar
    lateinit var actionBarSupport: ActionBar

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_update_msisdn)
        val gson = Gson()
        // A missing bundle and a missing "data" string both end the screen with the same toast,
        // and the toolbar and views are set up only on the success path.
        if (intent.extras != null) {
            if (intent.getStringExtra("data") != null) {
                dataModel = intent.getStringExtra("data")
                dataBean = gson.fromJson(dataModel, DeviceModel.DataBean::class.java)
                // Must come before initViews, because loadUi writes actionBarSupport.title, which
                // is assigned here.
                setUpToolbar()
                initViews()
            } else {
                Toast.makeText(applicationContext, "Something went wrong", Toast.LENGTH_LONG)
                    .show()
                finish()
            }
        } else {
            Toast.makeText(applicationContext, "Something went wrong", Toast.LENGTH_LONG)
                .show()
            finish()
        }
    }

    private fun initViews() {
        // Prefills the current number and puts the cursor at its end; with a null msisdn the field
        // stays empty.
        if (dataBean.msisdn != null) {
            findViewById<AppCompatEditText>(R.id.updateMsisdnMobileET).setText(
                dataBean.msisdn
            )
            findViewById<AppCompatEditText>(R.id.updateMsisdnMobileET).setSelection(
                findViewById<AppCompatEditText>(R.id.updateMsisdnMobileET).text.toString().length
            )
        }
        loadUi()
    }

    /**
     * Shows one step's views and hides the other's. The mobile error is cleared only when showing
     * step 0, and the password error is left as it was.
     */
    private fun loadUi() {
        if (layoutPosition == 1) {
            findViewById<AppCompatTextView>(R.id.updateMsisdntext1).setText(R.string.text_enter_password)
            findViewById<AppCompatTextView>(R.id.updateMsisdntext2).visibility = View.GONE
            findViewById<LinearLayout>(R.id.updateMsisdnCodePickerLayout).visibility = View.GONE
            findViewById<AppCompatImageView>(R.id.updateMsisdnImage).visibility = View.GONE
            findViewById<AppCompatTextView>(R.id.updateMsisdnImageText).visibility = View.GONE
            findViewById<TextInputLayout>(R.id.updateMsisdnPasswordTIL).visibility = View.VISIBLE
            actionBarSupport.title = getString(R.string.title_enter_password)
        } else {
            findViewById<AppCompatTextView>(R.id.updateMsisdntext1).setText(R.string.title_enter_mobile)
            findViewById<AppCompatTextView>(R.id.updateMsisdntext2).visibility = View.VISIBLE
            findViewById<LinearLayout>(R.id.updateMsisdnCodePickerLayout).visibility = View.VISIBLE
            findViewById<AppCompatImageView>(R.id.updateMsisdnImage).visibility = View.VISIBLE
            findViewById<AppCompatTextView>(R.id.updateMsisdnImageText).visibility = View.VISIBLE
            findViewById<TextInputLayout>(R.id.updateMsisdnPasswordTIL).visibility = View.GONE
            findViewById<TextInputLayout>(R.id.updateMsisdnMobileTIL).error = null
            actionBarSupport.title = getString(R.string.title_enter_number)
        }
    }

    private fun mobileValidation() {
        hideKeyboard()
        findViewById<TextInputLayout>(R.id.updateMsisdnMobileTIL).error = null
        val updateMsisdnMobileET =
            findViewById<AppCompatEditText>(R.id.updateMsisdnMobileET).text.toString()
        // Requires more than 8 characters, so a 9-digit entry passes and 8 digits shows the error.
        // The chosen country code is then prefixed, e.g. "91" + "987654321" gives "91987654321".
        if (updateMsisdnMobileET.length > 8) {
            // Only the typed digits are checked; the country code is added afterwards with no
            // separator.
            mobile = findViewById<CountryCodePicker>(R.id.updateMsisdnCodePicker).selectedCountryCode + updateMsisdnMobileET
            layoutPosition = 1
            loadUi()
        } else {
            findViewById<TextInputLayout>(R.id.updateMsisdnMobileTIL).error = getString(R.string.error_mobile)
        }
    }

    /**
     * Any non-empty password submits the request; an empty one shows an error and stays on step 1.
     */
    private fun passwordValidation() {
        hideKeyboard()
        findViewById<TextInputLayout>(R.id.updateMsisdnPasswordTIL).error = null
        password =
            findViewById<AppCompatEditText>(R.id.updateMsisdnPasswordET).text.toString()
        if (password.isNotEmpty()) {
            updateMsisdn()
        } else {
            findViewById<TextInputLayout>(R.id.updateMsisdnPasswordTIL).error = getString(R.string.error_password)
        }
    }

    private fun setUpToolbar() {
        toolbarLayout = findViewById(R.id.toolbar)
        setSupportActionBar(toolbarLayout)
        // The !! throws if the toolbar did not become the support action bar.
        actionBarSupport = supportActionBar!!
        actionBarSupport.setDisplayShowHomeEnabled(true)
        actionBarSupport.setDisplayHomeAsUpEnabled(true)
        toolbarLayout.setNavigationOnClickListener {
            onBackPressed()
        }
    }



     /**
      * Sends the device's _id with the combined number and the password, authorised by
      * Utils.getToken, and handles the result on the callback.
      */
     private fun updateMsisdn() {
        isLoading = true
        val service: APIService = Utils.RestClient()
        updateCall = service.updateMsisdn(
            Utils.getToken(this),
            UpdateMsisdnModel(dataBean._id, mobile, password)
        )
        updateCall!!.enqueue(object : Callback<InviteResponseModel> {
            override fun onResponse(
                call: Call<InviteResponseModel>,
                response: Response<InviteResponseModel>
            ) {
                // Cleared before any branch, so the next action works again after an error
                // response or an empty body.
                isLoading = false
                if (!response.isSuccessful) {
                    Toast.makeText(
                        applicationContext,
                        "Operation failed",
                        Toast.LENGTH_SHORT
                    ).show()
                    return
                }
                // A successful response with a null body ends here with no toast and no change to
                // the screen.
                val responseModel: InviteResponseModel = response.body() ?: return
                if (responseModel.message != null) {
                    Toast.makeText(applicationContext, responseModel.message, Toast.LENGTH_SHORT).show()
                }
                // Code 602 closes the screen after the message is shown. Code 605 puts the
                // message, or "Invalid mobile" if there is none, under the password field. Any
                // other code leaves the screen as it is.
                if (responseModel.code == 602) {
                    finish()
                } else if (responseModel.code == 605) {
                    findViewById<TextInputLayout>(R.id.updateMsisdnPasswordTIL).error = responseModel.message ?: "Invalid mobile"
                }
            }

            override fun onFailure(call: Call<InviteResponseModel>, t: Throwable) {
                // Cancellation only comes from onDestroy, so returning here avoids a toast after
                // the screen is gone; isLoading is left set.
                if (call.isCanceled) {
                    return
                }
                isLoading = false
                Toast.makeText(applicationContext, "Operation failed", Toast.LENGTH_SHORT)
                    .show()
            }
        })
    }



    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        val inflater = menuInflater
        inflater.inflate(R.menu.menu_next, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id = item.itemId
        if (id == R.id.action_next) {
            if (!isLoading) {
                // While isLoading is false, the tap runs the check for the step on screen; only a
                // passed password check starts a request.
                if (layoutPosition == 1)  passwordValidation() else mobileValidation()
                return true
            }
            // While a request is pending, the tap is reported as not handled.
            return false
        }
        return super.onOptionsItemSelected(item)
    }

    private fun hideKeyboard() {
        // Check if no view has focus:
        val inputManager = getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
        // Uses the focused view's window token when there is one, else the token of a new View.
        val view = currentFocus
        if (view != null) {
            inputManager.hideSoftInputFromWindow(view.windowToken, 0)
        } else {
            inputManager.hideSoftInputFromWindow(View(applicationContext).windowToken, 0)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        if (updateCall != null) {
            // Only calls that have been enqueued are cancelled; a call that was never started is
            // left alone.
            if (updateCall!!.isExecuted) {
                updateCall!!.cancel()
            }
        }
    }

    override fun onBackPressed() {
        // On step 1, back returns to number entry and keeps the typed number; the toolbar's up
        // arrow also comes here through setUpToolbar.
        if (layoutPosition == 1) {
            layoutPosition = 0
            loadUi()
        } else
            super.onBackPressed()
    }
}
