/*
 * Shows six notification switches for one tracker device and keeps them in step with the current
 * user's flags on the server. On creation it reads the device from the "data" argument and fetches
 * its users; a 602 reply feeds setDeviceData, which copies the matching user's flags into fields,
 * and updateSwitch then sets the switches. After that, each toggle goes through onCheckedChanged
 * to updateData, which sends all six values. On acceptance the values are written into the stored
 * user entry; on any other outcome the switches are reset from that entry. The isFlagsUpdated
 * field gates sending, and a 601 code in either reply restarts the app at ChooseTrackerActivity.
 */
package com.evritix.tracker.ui.device.info.fragments

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.RelativeLayout
import android.widget.Toast

import androidx.appcompat.widget.SwitchCompat
import androidx.fragment.app.Fragment

import com.evritix.tracker.R
import com.evritix.tracker.ui.BaseActivity
import com.evritix.tracker.ui.device.add.models.InviteResponseModel
import com.evritix.tracker.ui.device.info.interfaces.InfoInterface
import com.evritix.tracker.ui.device.info.models.DeviceDetailModel
import com.evritix.tracker.ui.device.info.models.NotificationModel
import com.evritix.tracker.ui.tracker.activity.ChooseTrackerActivity
import com.evritix.tracker.ui.tracker.models.DeviceModel
import com.evritix.tracker.util.Utils
import com.google.gson.Gson

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class NotificationSettingsFragment : Fragment(), CompoundButton.OnCheckedChangeListener {
    private lateinit var dataPB : RelativeLayout
    /**
     * Stays false while the switches are being set from stored flags, including before the first
     * load finishes, so onCheckedChanged sends nothing during that time.
     */
    private var isFlagsUpdated = false
    /**
     * The six flags below hold the current user's stored values, with all false until a matching
     * user entry has been read.
     */
    private var powerOnFlag = false
    private var powerOffFlag = false
    private var safezoneInFlag = false
    private var safezoneOutFlag = false
    private var goalFlag = false
    private var batteryFlag = false
    private var userId : String? = null
    private var email : String? = null
    private var listener: InfoInterface? = null
    private var dataBean: DeviceModel.DataBean? = null
    lateinit var batteryBtn: SwitchCompat
    lateinit var powerOnBtn: SwitchCompat
    lateinit var powerOffBtn: SwitchCompat
    lateinit var safezoneInBtn: SwitchCompat
    lateinit var safezoneOutBtn: SwitchCompat
    lateinit var reportBtn: SwitchCompat
    /**
     * Holds the latest update request so the next toggle can cancel it and onDestroy can cancel it
     * too.
     */
    private var deviceCall: Call<InviteResponseModel>? = null
    private var deviceDataCall: Call<DeviceDetailModel>? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_notification_settings, container, false)
        val gson = Gson()
        // The arguments must carry a "data" JSON string for a DeviceModel.DataBean, and the `!!`
        // throws if there are no arguments.
        dataBean = gson.fromJson(arguments!!.getString("data"), DeviceModel.DataBean::class.java)
        userId = Utils.getUserId(activity!!)
        email = Utils.getEmail(activity!!)
        initViews(view)
        // The initial load runs once per created view, and the switches stay inert until its 602
        // reply arrives.
        getDeviceData()
        return view
    }

    private fun getDeviceData() {
        dataPB.visibility = View.VISIBLE
        // The request needs the auth token and the device `_id` parsed from the arguments.
        deviceDataCall = Utils.RestClient().deviceDetails(Utils.getToken(activity!!), dataBean!!._id!!)
        deviceDataCall!!.enqueue(object : Callback<DeviceDetailModel?>{
            override fun onFailure(call: Call<DeviceDetailModel?>, t: Throwable) {
                // onDestroy cancels this call, and returning here keeps a toast and onBack from
                // firing for a fragment that is going away.
                if (call.isCanceled) {return}

                Toast.makeText(activity, "Operation failed", Toast.LENGTH_SHORT).show()
                listener?.onBack()
            }

            override fun onResponse(call: Call<DeviceDetailModel?>, response: Response<DeviceDetailModel?>) {
                if (response.isSuccessful) {
                    val responseData = response.body()
                    if (null != responseData && responseData.success!!) {
                        // The progress layout is hidden only on this branch, because every other
                        // branch leaves the screen through onBack.
                        dataPB.visibility = View.GONE

                        when {
                            // Code 601 starts ChooseTrackerActivity with NEW_TASK and CLEAR_TASK,
                            // which clears the existing task so the chooser becomes its root.
                            responseData.code == 601 -> {
                                Toast.makeText(activity, responseData.message, Toast.LENGTH_SHORT).show()
                                val intent =
                                    Intent(activity, ChooseTrackerActivity::class.java)
                                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
                                startActivity(intent)
                            }
                            responseData.code == 602 -> {
                                val data = responseData.data
                                // Only the users list is taken from the reply, while the rest of
                                // dataBean keeps the values from the arguments.
                                dataBean!!.users = data!!.users
                                setDeviceData()
                            }
                            else -> {
                                Toast.makeText(activity, responseData.message, Toast.LENGTH_SHORT).show()
                                listener?.onBack()
                            }
                        }
                    } else {
                        Toast.makeText(activity, responseData!!.message, Toast.LENGTH_SHORT).show()
                        listener?.onBack()
                    }
                } else {
                    Toast.makeText(activity, "Operation failed", Toast.LENGTH_SHORT).show()
                    listener?.onBack()
                }
            }

        })

    }

    /**
     * Builds the request body from the live switch states, with the power pair and the safezone
     * pair grouped into nested objects.
     */
    private fun getSelectedData() : NotificationModel {
        return NotificationModel(batteryBtn.isChecked, reportBtn.isChecked,
            NotificationModel.PowerNotification(powerOnBtn.isChecked, powerOffBtn.isChecked),
            NotificationModel.SafezoneNotification(safezoneInBtn.isChecked, safezoneOutBtn.isChecked)
        )
    }

    private fun initViews(view: View) {
        dataPB = view.findViewById(R.id.notificationProgressLayout)
        batteryBtn = view.findViewById(R.id.notificationBattery)
        powerOnBtn = view.findViewById(R.id.notificationPowerOn)
        powerOffBtn = view.findViewById(R.id.notificationPowerOff)
        safezoneInBtn = view.findViewById(R.id.notificationSafezoneIn)
        safezoneOutBtn = view.findViewById(R.id.notificationSafezoneOut)
        reportBtn = view.findViewById(R.id.notificationReport)

        batteryBtn.setOnCheckedChangeListener(this)
        powerOnBtn.setOnCheckedChangeListener(this)
        powerOffBtn.setOnCheckedChangeListener(this)
        safezoneInBtn.setOnCheckedChangeListener(this)
        safezoneOutBtn.setOnCheckedChangeListener(this)
        reportBtn.setOnCheckedChangeListener(this)
    }

    /**
     * Finds the entry whose user `_id` equals the signed-in userId and copies its flags. For
     * example, with users [A, B] and userId equal to B's id, B's flags are used; if no entry
     * matches, the fields keep their previous values and the switches are still set from them.
     */
    private fun setDeviceData() {
        isFlagsUpdated = false
        for (data in dataBean!!.users!!) {
            if (null != data!!.userId && data.userId!!._id!!.contentEquals(userId!!)) {
                powerOnFlag = data.notificationFlags!!.powerNotification!!.isPowerOn
                powerOffFlag = data.notificationFlags!!.powerNotification!!.isPowerOff
                safezoneInFlag = data.notificationFlags!!.safezoneNotification!!.isSafezoneIn
                safezoneOutFlag = data.notificationFlags!!.safezoneNotification!!.isSafezoneOut
                goalFlag = data.notificationFlags!!.isGoalNotification
                batteryFlag = data.notificationFlags!!.isBatteryNotification
                break
            }
        }
        updateSwitch()
    }

    private fun updateData() {
        // Captures the values at send time so that a 602 reply stores exactly what was sent, even
        // if the switches change again before the reply arrives.
        val isPowerOnOn = powerOnBtn.isChecked
        val isPowerOffOn = powerOffBtn.isChecked
        val isSafezoneInOn = safezoneInBtn.isChecked
        val isSafezoneOutOn = safezoneOutBtn.isChecked
        val isEmailReportOn = reportBtn.isChecked
        val isBatteryOn = batteryBtn.isChecked

        // A cancelled request returns early without hiding this, which is fine because its
        // replacement shows it and hides it when it finishes.
        dataPB.visibility = View.VISIBLE

        // Each request carries all six flags, so an earlier one still in flight is cancelled.
        deviceCall?.cancel()
        deviceCall = Utils.RestClient().updateAlertSettings(Utils.getToken(activity!!), dataBean!!._id!!, getSelectedData())

        deviceCall!!.enqueue(object : Callback<InviteResponseModel?>{
            override fun onFailure(call: Call<InviteResponseModel?>, t: Throwable) {
                // This covers cancellations made by a later toggle as well as by onDestroy.
                if (call.isCanceled) {return}

                dataPB.visibility = View.GONE
                Toast.makeText(activity, "Operation failed", Toast.LENGTH_SHORT).show()
                // The switches go back to the flags the server still has.
                setDeviceData()
            }

            override fun onResponse(
                call: Call<InviteResponseModel?>,
                response: Response<InviteResponseModel?>
            ) {
                if (response.isSuccessful) {
                    val responseData = response.body()
                    dataPB.visibility = View.GONE
                    if (null != responseData && responseData.success!!) {
                        // A 601 code here is handled the same way as in getDeviceData.
                        if (responseData.code == 601) {
                            Toast.makeText(activity, responseData.message, Toast.LENGTH_SHORT).show()
                            val intent =
                                Intent(activity, ChooseTrackerActivity::class.java)
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
                            startActivity(intent)
                        } else if (responseData.code == 602) {
                            Toast.makeText(activity, responseData.message, Toast.LENGTH_SHORT).show()
                            // Code 602 means the server accepted the change, so the captured
                            // values become the stored flags.
                            updateDeviceData(isPowerOnOn, isPowerOffOn, isBatteryOn, isSafezoneInOn, isSafezoneOutOn, isEmailReportOn)
                        } else {
                            Toast.makeText(activity, "Something wen't wrong", Toast.LENGTH_SHORT).show()
                            // Any other code resets the switches to the stored flags, which undoes
                            // the toggle on screen.
                            setDeviceData()
                        }
                    } else {
                        Toast.makeText(activity, "Something wen't wrong", Toast.LENGTH_SHORT).show()
                        setDeviceData()
                    }

                } else {
                    dataPB.visibility = View.GONE
                    Toast.makeText(activity, "Operation failed", Toast.LENGTH_SHORT).show()
                    setDeviceData()
                }
            }

        })

    }

    /**
     * Uses the same user-matching rule as setDeviceData, changes that entry's flags in place and
     * then reapplies them to the switches. The email report value is stored as the goal
     * notification, which setDeviceData reads back into reportBtn.
     */
    private fun updateDeviceData(powerOn: Boolean, powerOff: Boolean, battery: Boolean, safezoneIn: Boolean, safezoneOut: Boolean, emailReport: Boolean) {

        for (index in 0 until dataBean!!.users!!.size) {
            val data = dataBean!!.users!![index]

            if (null != data!!.userId && data.userId!!._id!!.contentEquals(userId!!)) {
                data.notificationFlags!!.setBatteryNotification(battery)
                data.notificationFlags!!.setGoalNotification(emailReport)
                data.notificationFlags!!.powerNotification!!.isPowerOn = powerOn
                data.notificationFlags!!.powerNotification!!.isPowerOff = powerOff
                data.notificationFlags!!.safezoneNotification!!.setSafezoneIn(safezoneIn)
                data.notificationFlags!!.safezoneNotification!!.setSafezoneOut(safezoneOut)
                break
            }
        }

        setDeviceData()
    }

    /**
     * Setting a switch to its current state does not fire the change listener. Any switch that
     * does change fires it while isFlagsUpdated is still false, so no request is sent.
     */
    private fun updateSwitch() {
        powerOnBtn.isChecked = powerOnFlag
        powerOffBtn.isChecked = powerOffFlag
        safezoneInBtn.isChecked = safezoneInFlag
        safezoneOutBtn.isChecked = safezoneOutFlag
        reportBtn.isChecked = goalFlag
        batteryBtn.isChecked = batteryFlag

        // From here on, user toggles are sent to the server.
        isFlagsUpdated = true
    }

    /**
     * Each switch change sends the full set of six flags, not just the one toggled. Every change
     * therefore issues its own update request, which replaces and cancels the one before it.
     */
    override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {
        // Switch changes made while applying the stored flags are not sent to the server
        if (isFlagsUpdated) {
            // Toggling three switches quickly sends three requests, and only the last one is left
            // running.
            updateData()
        }
    }

    override fun onResume() {
        super.onResume()
        (activity as BaseActivity).logFragment(NotificationSettingsFragment::class.java.simpleName)
        listener?.onMenuShow(false)
        listener?.onTitleChange(getString(R.string.notification_settings))
    }

    /**
     * The host must implement InfoInterface because the listener is later used for onBack,
     * onMenuShow and onTitleChange.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is InfoInterface) {
            listener = context
        } else {
            throw ClassCastException("$context must implement DeviceInfoFragment.InfoInterface")
        }
    }

    /**
     * isExecuted is true once a call has been enqueued. Cancelling makes its onFailure run with
     * isCanceled set, which those callbacks ignore.
     */
    override fun onDestroy() {
        super.onDestroy()
        if (deviceCall != null) {
            if (deviceCall!!.isExecuted) {
                deviceCall?.cancel()
            }
        }
        if (deviceDataCall != null) {
            if (deviceDataCall!!.isExecuted) {
                deviceDataCall?.cancel()
            }
        }
    }
}
