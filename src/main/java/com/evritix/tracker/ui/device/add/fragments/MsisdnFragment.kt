/*
 * Takes the IMEI, key and name passed in by the IMEI step, asks for a mobile number with a country
 * code picker, and when the next action passes validation sends all four as multipart parts to the
 * add-device endpoint. A blocking progress dialog stays up while the request runs. The response
 * then opens ConfirmationFragment with the returned device data as JSON, puts an error on the
 * number field, or shows a toast. The pending call is kept in deviceCall so onDestroy can cancel
 * it and close the dialog. As in the IMEI step, the host must implement OnMsisdnListener and be a
 * BaseActivity.
 */
package com.evritix.tracker.ui.device.add.fragments

import android.app.ProgressDialog
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.LinearLayout
import android.widget.Toast
import androidx.appcompat.widget.AppCompatEditText
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.fragment.app.Fragment
import com.evritix.tracker.R
import com.evritix.tracker.ui.BaseActivity
import com.evritix.tracker.ui.device.add.models.BluetoothDeviceModel
import com.evritix.tracker.ui.device.info.models.DeviceDetailModel
import com.evritix.tracker.ui.tracker.models.DeviceModel
import com.evritix.tracker.util.Utils
import com.google.android.material.textfield.TextInputLayout
import com.google.gson.Gson
import com.hbb20.CountryCodePicker
import okhttp3.MediaType
import okhttp3.RequestBody
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class MsisdnFragment : Fragment() {

    private lateinit var msisdnET: AppCompatEditText
    private lateinit var codePicker: CountryCodePicker
    private var codePickerLayout: LinearLayout? = null
    private lateinit var msisdnTIL: TextInputLayout
    var deviceModel: BluetoothDeviceModel? = null
    var imei: String? = null
    var key: String? = null
    var name: String? = null
    /**
     * Replaced on each showProgressDialog call; hideProgressDialog dismisses it but keeps the
     * reference.
     */
    private var progressDialog: ProgressDialog? = null
    /**
     * Holds the add-device request so onDestroy can cancel it; stays null until a number passes
     * validation.
     */
    private var deviceCall: Call<DeviceDetailModel>? = null
    var isUpdate = false

    interface OnMsisdnListener {
        fun OnToolbarTitleListener(title: String)
        fun OnToolBarNavigationVisible(state: Boolean)
    }

    private var listener: OnMsisdnListener? = null

    override fun onAttach(context: Context) {
        super.onAttach(context)

        if (context is OnMsisdnListener) {
            listener = context
        } else {
            throw ClassCastException(
                context.toString()
                        + " must implement MsisdnFragment.OnMsisdnListener"
            )
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setHasOptionsMenu(true)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.menu_next, menu)
    }

    override fun onCreateView(
        inflater: LayoutInflater, parent: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        val view: View = inflater.inflate(R.layout.fragment_update_msisdn, parent, false)

        // These keys match the bundle ManualImeiFragment builds; addDevice needs all three
        // non-null because it asserts them with !!.
        if (arguments != null) {
            imei = arguments?.getString("imei")
            key = arguments?.getString("key")
            name = arguments?.getString("name")
        } else {
            // Without arguments the fragment asks the activity to go back, but still inflates and
            // sets up its view below.
            activity!!.onBackPressed()
        }

        initViews(view)

        return view
    }

    private fun initViews(view: View) {
        // The layout has a device name field that this step hides; the prefix, country-code icon
        // and mobile field are made visible.
        view.findViewById<TextInputLayout>(R.id.deviceNameTIL).visibility = View.GONE
        view.findViewById<AppCompatTextView>(R.id.titleTV).setText(R.string.title_enter_mobile)
        view.findViewById<AppCompatTextView>(R.id.msisdnPrefixATV).visibility = View.VISIBLE
        view.findViewById<AppCompatImageView>(R.id.ccpIcon).visibility = View.VISIBLE
        codePicker = view.findViewById(R.id.updateMsisdnCodePicker)
        msisdnTIL = view.findViewById(R.id.updateMsisdnMobileTIL)
        msisdnTIL.visibility = View.VISIBLE
        msisdnET = view.findViewById(R.id.updateMsisdnMobileET)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.action_next -> msisdnValidation()
        }

        return super.onOptionsItemSelected(item)
    }

    private fun hideKeyboard() {
        val view = activity!!.currentFocus
        if (view != null) {
            val inputMethodManager =
                activity!!.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            inputMethodManager.hideSoftInputFromWindow(view.windowToken, 0)
        }
    }

    private fun msisdnValidation() {
        var isError = false

        hideKeyboard()
        msisdnTIL.error = null

        val msisdn = msisdnET.text.toString()
        // The bounds apply to the typed digits before the country code is added: 7 to 15
        // characters pass, so 6 or 16 fail.
        if (msisdn.length < 7 || msisdn.length > 15) {
            isError = true
            msisdnTIL.error = getString(R.string.error_mobile)
        }

        if (!isError) {
            // For a selected code of "44" and typed "1234567", the number sent is "441234567".
            val number = codePicker.selectedCountryCode + msisdn
            addDevice(number)
        }
    }

    private fun addDevice(msisdn: String) {
        // Each field is sent as a multipart text part. The null arguments leave the other optional
        // fields of addDevice unset.
        val nameBody = RequestBody.create(MediaType.parse("multipart/form-data"), name!!)
        val imeiBody = RequestBody.create(MediaType.parse("multipart/form-data"), imei!!)
        val keyBody = RequestBody.create(MediaType.parse("multipart/form-data"), key!!)
        val msisdnBody = RequestBody.create(MediaType.parse("multipart/form-data"), msisdn)

        val message = resources.getString(R.string.adding_tracker)
        // The dialog cannot be cancelled, so the user cannot close it while the call runs; only
        // hideProgressDialog closes it.
        showProgressDialog(message)

        // The token is read from the activity at send time, and the parts match addDevice's
        // parameters by position, with key and number near the end.
        deviceCall = Utils.RestClient().addDevice(
            Utils.getToken(activity!!),
            nameBody,
            imeiBody,
            null,
            null,
            null,
            null,
            null,
            null,
            null,
            keyBody,
            msisdnBody,
            null
        )

        // The callback can run after the user has left; onDestroy cancels the call so that
        // onFailure returns early.
        deviceCall?.enqueue(object : Callback<DeviceDetailModel> {
            override fun onFailure(call: Call<DeviceDetailModel>, t: Throwable) {
                // Here cancellation comes from onDestroy, which already closed the dialog, so no
                // toast is shown.
                if (call.isCanceled) {
                    return
                }

                Toast.makeText(context, "Operation Failed.", Toast.LENGTH_SHORT).show()
                hideProgressDialog()
            }

            override fun onResponse(
                call: Call<DeviceDetailModel>,
                response: Response<DeviceDetailModel?>
            ) {
                // Closed first, so every branch below leaves the dialog closed.
                hideProgressDialog()

                // A non-2xx response and an empty body both end in the same generic toast.
                if (response.isSuccessful) {
                    val responseModel = response.body()
                    if (responseModel != null) {
                        // The outcome is read from the body's code inside a successful HTTP
                        // response; 602 moves on to confirmation.
                        if (responseModel.code != null && responseModel.code == 602) {

                            val fragment: Fragment = ConfirmationFragment()
                            val bundle = Bundle()
                            bundle.putString(
                                "data",
                                Gson().toJson(responseModel.data, DeviceModel.DataBean::class.java)
                            )
                            fragment.arguments = bundle
                            // commitAllowingStateLoss is used because the response can arrive
                            // after the activity saved its state, when a plain commit would throw.
                            parentFragmentManager.beginTransaction().replace(
                                R.id.container_fl_device,
                                fragment
                            ).addToBackStack("confirm").commitAllowingStateLoss()
                        } else if (responseModel.code != null && responseModel.code == 605) {
                            // Code 605 keeps the user on this form with the error on the number
                            // field, using the server's message when one is given.
                            msisdnTIL.error = if (responseModel.message == null) {
                                resources.getString(R.string.error_mobile)
                            } else {
                                responseModel.message
                            }
                        } else {
                            // Any other code shows the server's message as is.
                            Toast.makeText(
                                context,
                                responseModel.message,
                                Toast.LENGTH_SHORT
                            ).show()
                        }
                    } else {
                        Toast.makeText(context, "Operation Failed.", Toast.LENGTH_SHORT).show()
                    }
                } else {
                    Toast.makeText(context, "Operation Failed.", Toast.LENGTH_SHORT).show()
                }
            }
        })
    }

    override fun onResume() {
        super.onResume()

        (activity as BaseActivity).logFragment(MsisdnFragment::class.java.simpleName)

        if (listener != null) {
            // Runs on every resume, so returning here from the confirmation step sets the title
            // again.
            listener?.OnToolbarTitleListener(getString(R.string.title_enter_number))
        }

        listener?.OnToolBarNavigationVisible(true)

    }

    /**
     * The call is only cancelled if it was started, so leaving before pressing "next" does nothing
     * here. The progress dialog, which the cancelled callback leaves alone, is dismissed.
     */
    override fun onDestroy() {
        super.onDestroy()

        if (deviceCall != null && deviceCall!!.isExecuted)
            deviceCall?.cancel()
        // Runs even when no call was made; hideProgressDialog does nothing if no dialog was ever
        // created.
        hideProgressDialog()
    }

    fun hideProgressDialog() {
        // Does nothing until a dialog has been shown.
        if (progressDialog != null) {
            progressDialog?.dismiss()
        }
    }

    fun showProgressDialog(progressMessage: String) {
        // Each call builds a new dialog for the current activity with the given message.
        progressDialog = ProgressDialog(activity)
        progressDialog?.setCancelable(false)
        progressDialog?.setMessage(progressMessage)
        progressDialog?.show()
    }

}
