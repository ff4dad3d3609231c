/*
 * Shows the details of one tracker device and lets the user edit it. The device arrives as JSON
 * under the "data" argument and is decoded into a DataBean when the view is created. After that,
 * the views are bound and the stored user id and email are read. Each resume refetches the device
 * from the REST client, and the server's code decides the outcome: 602 fills the screen, 601
 * restarts at the tracker chooser, 604 flags an update and goes back, and anything else finishes
 * the activity. The host must implement InfoInterface and be a BaseActivity.
 */
package com.evritix.tracker.ui.device.info.fragments

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatImageButton
import androidx.appcompat.widget.AppCompatTextView
import androidx.fragment.app.Fragment
import androidx.preference.PreferenceManager

import com.bumptech.glide.Glide
import com.evritix.tracker.R
import com.evritix.tracker.ui.BaseActivity
import com.evritix.tracker.ui.device.edit.EditDeviceActivity
import com.evritix.tracker.ui.device.info.interfaces.InfoInterface
import com.evritix.tracker.ui.device.info.models.DeviceDetailModel
import com.evritix.tracker.ui.device.msisdn.UpdateMsisdnActivity
import com.evritix.tracker.ui.tracker.activity.ChooseTrackerActivity
import com.evritix.tracker.ui.tracker.models.DeviceModel.DataBean
import com.evritix.tracker.util.Utils
import com.google.gson.Gson

import de.hdodenhof.circleimageview.CircleImageView

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Also acts as the click listener for the three edit buttons registered in onViewCreated.
 */
class DeviceInfoFragment : Fragment(), View.OnClickListener {

    lateinit var deviceImage: CircleImageView
    lateinit var batteryTv: AppCompatTextView
    lateinit var imeiTv: AppCompatTextView
    lateinit var msisdnTv: AppCompatTextView
    lateinit var timestampTv: AppCompatTextView
    lateinit var versionTv: AppCompatTextView
    lateinit var nameTv: AppCompatTextView
    lateinit var dataPB: RelativeLayout
    lateinit var imageBtn: AppCompatImageButton
    lateinit var msisdnBtn: AppCompatImageButton
    lateinit var nameBtn: AppCompatImageButton
    /**
     * Raw JSON from the "data" argument, kept alongside its decoded form.
     */
    private var deviceData: String? = null
    /**
     * Decoded in onCreateView; its _id drives the fetch, a 602 response refreshes its category and
     * name, and it is serialized again when an edit screen opens.
     */
    private var dataBean: DataBean? = null
    /**
     * The in-flight detail request, kept so a new fetch or onDestroy can cancel it.
     */
    private var deviceCall: Call<DeviceDetailModel>? = null
    private var userId: String? = null
    private var email: String? = null
    /**
     * Becomes true only when a 602 response names the stored email as owner; it gates device
     * editing.
     */
    private var isAdmin: Boolean = false
    private var isUpdated: Boolean = false
    /**
     * The host activity, captured in onAttach; used to go back and to set the menu and title.
     */
    private var listener: InfoInterface? = null

    /**
     * Until a 602 response has proved ownership, isAdmin is false, so the permission alert shows
     * instead of the editor.
     */
    private fun editDevice() {
        /*If the user is admin, allow edit otherwise show an alert*/
        if (isAdmin) {
            val activity = Intent(activity, EditDeviceActivity::class.java)
            activity.putExtra("data", Gson().toJson(dataBean, DataBean::class.java))
            startActivity(activity)
        } else {
            showAlerts(null)
        }
    }

    private fun getDeviceData() {
        dataPB.visibility = View.VISIBLE
        // Cancelling the previous call stops a quick second resume from producing two responses;
        // the cancelled call ends in onFailure, which returns silently.
        deviceCall?.cancel()
        // Needs an attached activity and a dataBean with an _id.
        deviceCall = Utils.RestClient().deviceDetails(Utils.getToken(activity!!), dataBean!!._id!!)
        deviceCall!!.enqueue(object : Callback<DeviceDetailModel> {
            override fun onResponse(call: Call<DeviceDetailModel>, response: Response<DeviceDetailModel>) {
                // A non-2xx HTTP status shows a toast and asks the host to go back.
                if (!response.isSuccessful) {
                    Toast.makeText(activity, "Operation failed", Toast.LENGTH_SHORT).show()
                    listener!!.onBack()
                    return
                }

                val data = response.body()
                // If success is false, control skips every code check and reaches the toast and
                // finish at the end.
                if (data?.success!!) {
                    dataPB.visibility = View.GONE
                    // Code 601 sends the user to ChooseTrackerActivity with the task cleared, so
                    // no screen remains to return to.
                    if (data.code != null && data.code == 601) {
                        Toast.makeText(activity, data.message, Toast.LENGTH_SHORT).show()
                        val activity = Intent(activity, ChooseTrackerActivity::class.java)
                        activity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                        activity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
                        startActivity(activity)
                        return
                    }

                    if (data.code != null && data.code == 604) {
                        Toast.makeText(activity, data.message, Toast.LENGTH_SHORT).show()
                        // The "isUpdate" flag is written to the default shared preferences before
                        // going back, so readers of that preference see it afterward.
                        PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean("isUpdate", true).apply()
                        listener!!.onBack()
                        return
                    }

                    // Code 602 is the only path that fills the screen and hides nothing but the
                    // progress layout.
                    if (data.code != null && data.code == 602) {
                        /*set the device info*/
                        val deviceDetail = data.data

                        // Ownership is only ever granted here, never revoked, for the life of this
                        // fragment.
                        if (email != null) {
                            if ((deviceDetail!!.owner != null && email == deviceDetail.owner)) {
                                isAdmin = true
                            }
                        }

                        /*set the marker color*/
                        val category = deviceDetail!!.category
                        val url = category!!.icon
                        // The marker color is derived from battery, power-off state, last update
                        // and safe-zone data; the returned string must be a format
                        // Color.parseColor accepts.
                        val color = Utils.getMarkerColor(deviceDetail.bat, deviceDetail.isPowerOff,
                                deviceDetail.updatedAt, deviceDetail.isInsideSafeZone, deviceDetail.safezoneCount)
                        // Copying these back keeps the JSON sent to the edit screens in line with
                        // the server's values.
                        dataBean!!.category = deviceDetail.category
                        dataBean!!.name = deviceDetail.name

                        deviceImage.borderColor = Color.parseColor(color)
                        // The category icon loads from its URL, with the pet icon shown while
                        // loading and on error.
                        Glide.with(deviceImage.context).load(url)
                                .error(R.drawable.ic_tracker_pet)
                                .placeholder(R.drawable.ic_tracker_pet).into(deviceImage)

                        // The single variable name is reused in turn for each field shown below.
                        var name = deviceDetail.name
                        if (!isEmptyString(name)) {
                            nameTv.text = name
                        } else {
                            nameTv.text = "NA"
                        }

                        batteryTv.text = Utils.setBatteryText(deviceDetail.bat, deviceDetail.isPowerOff,
                                deviceDetail.updatedAt)

                        name = deviceDetail.updatedAt
                        if (!isEmptyString(name)) {
                            timestampTv.text = Utils.convertAlertTime(name)
                        } else {
                            timestampTv.text = "NA"
                        }

                        // IMEI, MSISDN and firmware come from the arguments' DataBean, not from
                        // the response.
                        name = dataBean!!.imei
                        if (!isEmptyString(name)) {
                            imeiTv.text = name
                        } else {
                            imeiTv.text = "NA"
                        }

                        name = dataBean!!.msisdn
                        // The MSISDN edit button appears only when no number is known, so the user
                        // can add one.
                        if (!isEmptyString(name)) {
                            msisdnTv.text = name
                            msisdnBtn.visibility = View.GONE
                        } else {
                            msisdnTv.text = "NA"
                            msisdnBtn.visibility = View.VISIBLE
                        }

                        name = dataBean!!.firmwareVersion
                        // Firmware checks only for null, so a blank or "null" string is shown as
                        // it is rather than as "NA".
                        if (name != null) {
                            versionTv.text = name
                        } else {
                            versionTv.text = "NA"
                        }

                        return
                    }

                    // A successful response with any code other than 601, 602 or 604 shows the
                    // server message and closes the activity.
                    Toast.makeText(activity, data.message, Toast.LENGTH_SHORT).show()
                    activity!!.finish()
                    return
                }
                Toast.makeText(activity, data.message, Toast.LENGTH_SHORT).show()
                activity!!.finish()
            }

            override fun onFailure(call: Call<DeviceDetailModel>, error: Throwable) {
                // A cancelled call, from a refetch or from onDestroy, ends without a toast or
                // navigation.
                if (call.isCanceled)
                    return

                Toast.makeText(activity, "Operation failed", Toast.LENGTH_SHORT).show()
                listener!!.onBack()
            }
        })
    }

    /**
     * A null message falls back to the permission error string; the single "Ok" button just
     * dismisses the dialog.
     */
    private fun showAlerts(message: String?) {
        val builder = AlertDialog.Builder(activity!!)
        if (message != null)
            builder.setMessage(message)
        else
            builder.setMessage(resources.getString(R.string.error_permission))

        builder.setNegativeButton("Ok") { dialog, id ->
            dialog.cancel()
        }
        builder.show()
    }

    fun isEmptyString(text: String?): Boolean {
        // Trimming drops every char up to a space, so "  null \n" becomes "null" and counts as
        // empty, as do null and "".
        return text == null || text.trim { it <= ' ' }.isEmpty() || text.trim { it <= ' ' } == "null"
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The host must implement InfoInterface, otherwise attaching throws.
        if (context is InfoInterface)
            listener = context
        else
            throw ClassCastException("$context must implement DeviceInfoFragment.InfoInterface")
    }

    override fun onClick(view: View) {
        when (view.id) {
            // The image and name edit buttons both lead to editDevice; the MSISDN edit below is
            // not gated by isAdmin.
            R.id.infoDeviceImageEdit, R.id.infoDeviceEdit -> {
                editDevice()
            }
            R.id.infoMsisdnEdit -> {
                val activity = Intent(activity, UpdateMsisdnActivity::class.java)
                activity.putExtra("data", Gson().toJson(dataBean, DataBean::class.java))
                startActivity(activity)
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_device_info, container, false)
        // The arguments must carry the device JSON under "data".
        deviceData = arguments!!.getString("data")
        dataBean = Gson().fromJson(deviceData, DataBean::class.java)

        return view
    }

    override fun onDestroy() {
        super.onDestroy()
        /*If the call has already been started, cancel it*/
        if (deviceCall != null)
            // Only a started call is cancelled, so its callback cannot run against a destroyed
            // fragment.
            if (deviceCall!!.isExecuted)
                if (deviceCall != null)
                    deviceCall!!.cancel()
    }

    override fun onResume() {
        super.onResume()
        (activity as BaseActivity).logFragment(DeviceInfoFragment::class.java.simpleName)
        listener?.onMenuShow(false)
        listener?.onTitleChange(getString(R.string.action_tracker_info))
        // Refetching on every resume refreshes the screen after returning from the edit
        // activities.
        getDeviceData()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        batteryTv = view.findViewById(R.id.infoBattery)
        imeiTv = view.findViewById(R.id.infoImei)
        msisdnTv = view.findViewById(R.id.infoMsisdn)
        timestampTv = view.findViewById(R.id.infoReportedTime)
        versionTv = view.findViewById(R.id.infoFrimwareVersion)
        nameTv = view.findViewById(R.id.infoDeviceName)
        dataPB = view.findViewById(R.id.infoProgressLayout)

        imageBtn = view.findViewById(R.id.infoDeviceImageEdit)
        nameBtn = view.findViewById(R.id.infoDeviceEdit)
        msisdnBtn = view.findViewById(R.id.infoMsisdnEdit)
        // All three buttons share onClick, which tells them apart by view id.
        msisdnBtn.setOnClickListener(this)
        imageBtn.setOnClickListener(this)
        nameBtn.setOnClickListener(this)

        deviceImage = view.findViewById(R.id.infoDeviceImage)
        userId = Utils.getUserId(activity!!)
        // The email read here is what the 602 branch compares with the device owner.
        email = Utils.getEmail(activity!!)
    }
}
