/*
 * Shows the management menu for one tracker and routes each tap to a sub-screen, an invite or
 * history activity, or a remove-user request. The device JSON from the fragment arguments is
 * parsed into dataBean in onCreateView, and onViewCreated binds the menu views and computes the
 * first isAdmin value. Each onResume fetches the device details again, which replaces dataBean,
 * re-serializes deviceData and recomputes isAdmin, so later taps use the latest data. isLoading,
 * set only through showProgress, stops a second fetch or removal from starting while one is in
 * flight. onDestroy cancels the requests that have started so their callbacks return early.
 */
package com.evritix.tracker.ui.device.info.fragments

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.fragment.app.Fragment
import androidx.preference.PreferenceManager

import com.bumptech.glide.Glide
import com.evritix.tracker.R
import com.evritix.tracker.ui.BaseActivity
import com.evritix.tracker.ui.device.add.models.InviteResponseModel
import com.evritix.tracker.ui.device.history.HistoryActivity
import com.evritix.tracker.ui.device.info.interfaces.InfoInterface
import com.evritix.tracker.ui.device.info.models.DeviceDetailModel
import com.evritix.tracker.ui.device.info.models.RemoveModel
import com.evritix.tracker.ui.device.invite.InviteActivity
import com.evritix.tracker.ui.tracker.activity.ChooseTrackerActivity
import com.evritix.tracker.ui.tracker.models.DeviceModel
import com.evritix.tracker.util.Utils
import com.google.gson.Gson

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Screen listing the management actions for one device. The device arrives as JSON under the
 * "data" argument, and each sub-screen is handed that same JSON. isAdmin gates the safe-zone and
 * invite actions. It is true when the stored email equals the device owner, and each refresh sets
 * it again from the owner it reports.
 */
class DeviceManageFragment : Fragment(), View.OnClickListener {
    /**
     * JSON handed to each sub-fragment under "data". It starts as the argument string and is
     * replaced by a fresh serialization of dataBean after each successful refresh.
     */
    private var deviceData: String? = null
    private lateinit var gson: Gson
    private lateinit var dataPB: RelativeLayout
    private lateinit var manageTV: AppCompatTextView
    private lateinit var inviteTV: AppCompatTextView
    private lateinit var trackerBTN: LinearLayout
    private lateinit var notificationBtn: LinearLayout
    private lateinit var safezoneBtn: LinearLayout
    private lateinit var historyBtn: LinearLayout
    private lateinit var deleteTV: AppCompatTextView
    private lateinit var powerBtn:LinearLayout
    private lateinit var shareBtn:LinearLayout
    private lateinit var shareLL:LinearLayout
    private lateinit var shareIv:AppCompatImageView
    /**
     * Parsed device record. Its _id keys every request, and its name and owner feed the invite
     * extras and the delete dialog title.
     */
    private var dataBean: DeviceModel.DataBean? = null
    /**
     * Requests are kept in fields so onDestroy can cancel them.
     */
    private var deviceCall: Call<DeviceDetailModel>? = null
    private var deleteUserCall: Call<InviteResponseModel>? = null
    private var flagCall: Call<InviteResponseModel>? = null
    private var removeUserCall: Call<InviteResponseModel>? = null
    private var listener: InfoInterface? = null
    /**
     * Shared busy flag for getDeviceData and removeUser. While it is true, a new call to either
     * method does nothing.
     */
    private var isLoading: Boolean = false
    private var isAdmin:Boolean =false
    private var userId:String?=null
    private var email:String?=null

    /**
     * Fetches the device by dataBean._id and acts on the returned code: 604 flags "isUpdate" and
     * goes back, 602 refreshes local state, 601 restarts at the tracker chooser, and any other
     * code finishes the activity. It runs on every onResume. The isLoading guard skips a fetch
     * that overlaps one still pending.
     */
    private fun getDeviceData() {
        if (!isLoading) {
            showProgress(true)
            val deviceReq = Utils.RestClient().deviceDetails(Utils.getToken(activity!!), dataBean?._id)
            this@DeviceManageFragment.deviceCall = deviceReq
            deviceReq?.enqueue(object : Callback<DeviceDetailModel> {
                override fun onResponse(call: Call<DeviceDetailModel>, response: Response<DeviceDetailModel>) {
                    // The spinner is hidden first so that every branch below, including the
                    // navigating ones, leaves isLoading false.
                    showProgress(false)
                    if (response.isSuccessful) {
                        val body = response.body()
                        // A null body or a success value of false skips the code checks and
                        // finishes the host activity.
                        if (body != null && body.success!!) {
                            if (body.code == 604) {
                                Toast.makeText(activity, body.message, Toast.LENGTH_SHORT).show()
                                // Records "isUpdate" in the default preferences before going back,
                                // so another screen that reads the flag can tell that device data
                                // changed.
                                PreferenceManager.getDefaultSharedPreferences(activity).edit()
                                        .putBoolean("isUpdate", true)
                                        .apply()
                                listener?.onBack()
                            } else if (body.code == 602){
                                // isAdmin is set again from the owner in the response, not the
                                // argument copy. For example, a stored email equal to
                                // body.data.owner makes it true, and a null email makes it false.
                                isAdmin = email!=null && dataBean!!.owner!=null && email==body.data!!.owner
                                dataBean = body.data

                                // Re-serializing means the sub-screens opened later get the
                                // refreshed record rather than the original argument string.
                                deviceData = gson.toJson(dataBean, DeviceModel.DataBean::class.java)

                            } else if (body.code == 601){
                                Toast.makeText(activity, body.message, Toast.LENGTH_SHORT).show()
                                // CLEAR_TASK with NEW_TASK empties the task, so the chooser
                                // becomes the only screen and Back cannot return here.
                                val intent = Intent(activity, ChooseTrackerActivity::class.java)
                                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
                                startActivity(intent)                            } else {
                                Toast.makeText(activity, body.message, Toast.LENGTH_SHORT).show()
                                activity?.finish()
                            }
                        } else {
                            activity?.finish()
                        }
                    } else {
                        // The HTTP call completed but with a non-2xx status. This goes back
                        // through the host, unlike the finish used for a failed body.
                        Toast.makeText(activity, "Operation failed", Toast.LENGTH_SHORT).show()
                        listener?.onBack()
                    }
                }

                override fun onFailure(call: Call<DeviceDetailModel>, t: Throwable) {
                    // A call cancelled in onDestroy arrives here. Returning early avoids toasting
                    // or navigating from a fragment that is gone.
                    if (call.isCanceled) return
                    // The toast is skipped once the fragment is detached, but the host is still
                    // told to go back.
                    if (!isDetached) {
                        Toast.makeText(activity, "Operation failed", Toast.LENGTH_SHORT).show()
                    }
                    listener?.onBack()
                }
            })

        }
    }

    private fun deleteDevice() {
        val inviteModelCall = Utils.RestClient().deleteDevice(Utils.getToken(activity!!), dataBean!!._id!!)
        this@DeviceManageFragment.deleteUserCall = inviteModelCall
        inviteModelCall!!.enqueue(object : Callback<InviteResponseModel> {
            override fun onResponse(call: Call<InviteResponseModel>, response: Response<InviteResponseModel>) {
                if (!response.isSuccessful) {
                    Toast.makeText(activity, "Operation failed", Toast.LENGTH_SHORT).show()
                    return
                }
                val body = response.body()
                if (body!!.code == 602) {
                    PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean("isUpdate", true)
                            .putString("defaultDeviceId", null)
                            .putString("defaultDeviceImei", null)
                            .apply()
                    Toast.makeText(activity, "Device deleted.", Toast.LENGTH_SHORT).show()
                    val intent = Intent(activity, ChooseTrackerActivity::class.java)
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
                    startActivity(intent)
                }
            }

            override fun onFailure(call: Call<InviteResponseModel>, t: Throwable) {
                if (call.isCanceled) return
                Toast.makeText(activity, "Operation failed", Toast.LENGTH_SHORT).show()
            }
        })
    }

    /**
     * Asks the server to remove the current user from this device. The RemoveModel is built from
     * the stored user id and email together with dataBean._id. Only code 602 is acted on. Any
     * other code in a successful response hides the spinner and does nothing else.
     */
    private fun removeUser(){
        if (!isLoading) {
            showProgress(true)

            val data= RemoveModel(Utils.getUserId(activity!!),dataBean!!._id,Utils.getEmail(activity!!))
            val deviceReq = Utils.RestClient().removeUser(Utils.getToken(activity!!), data)
            this@DeviceManageFragment.removeUserCall = deviceReq
            deviceReq!!.enqueue(object : Callback<InviteResponseModel> {
                override fun onResponse(call: Call<InviteResponseModel>, response: Response<InviteResponseModel>) {
                    showProgress(false)
                    if (response.isSuccessful) {
                        val body = response.body()
                        if (body!!.code == 602) {
                            // Flags "isUpdate" so the device list can be reloaded, then restarts
                            // the task at the tracker chooser. That mirrors the 601 path in
                            // getDeviceData.
                            PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean(
                                "isUpdate",
                                true
                            )
                                .apply()
                            Toast.makeText(
                                activity,
                                "Device deleted.", Toast.LENGTH_SHORT
                            ).show()
                            val intent = Intent(activity, ChooseTrackerActivity::class.java)
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
                            startActivity(intent)
                        }

                    } else {
                        Toast.makeText(activity, "Operation failed", Toast.LENGTH_SHORT).show()
                    }
                }

                override fun onFailure(call: Call<InviteResponseModel>, t: Throwable) {
                    if (call.isCanceled) return
                    // The spinner is hidden only for a real failure. A cancelled call returns
                    // first because the view is being torn down.
                    showProgress(false)
                    Toast.makeText(activity, resources.getString(R.string.error_something), Toast.LENGTH_LONG).show()
                }
            })

        }
    }

    /**
     * The host activity must implement InfoInterface. Otherwise attaching throws
     * ClassCastException, so onResume can use listener!! without a check.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        listener = if (context is InfoInterface) context else throw ClassCastException(context.toString() + " must implement DeviceInfoFragment.InfoInterface")
    }

    override fun onClick(view: View) {
        // One bundle is created per tap and used by at most one of the branches below.
        val bundle: Bundle = Bundle()
        when (view.id) {
            R.id.manageInfo -> {
                val fragment = DeviceInfoFragment()
                bundle.putString("data", deviceData)
                fragment.arguments = bundle
                // Each sub-screen replaces the shared container and is added to the back stack
                // under its own name. Popping it back resumes this fragment, and onResume then
                // fetches the device again.
                parentFragmentManager.beginTransaction()
                        .replace(R.id.container_fl_login, fragment)
                        .addToBackStack("info")
                        .commit()
            }
            R.id.manageSaveZone -> {
                // isAdmin comes from the last refresh, or from onViewCreated if no refresh has
                // succeeded yet. Non-owners get the generic permission dialog.
                if (isAdmin) {
                    val fragment = SafeZoneListFragment()
                    bundle.putString("data", deviceData)
                    fragment.arguments = bundle
                    parentFragmentManager.beginTransaction()
                        .replace(R.id.container_fl_login, fragment)
                        .addToBackStack("safe")
                        .commit()
                }else{
                    showAlerts(null)
                }
            }
            R.id.manageNotificationSettings -> {
                val fragment = NotificationSettingsFragment()
                bundle.putString("data", deviceData)
                fragment.arguments = bundle
                parentFragmentManager.beginTransaction()
                        .replace(R.id.container_fl_login, fragment)
                        .addToBackStack("notification")
                        .commit()
            }
            R.id.manageUsers -> {
                val fragment = ManageUserFragment()
                bundle.putString("data", deviceData)
                fragment.arguments = bundle
                parentFragmentManager.beginTransaction()
                        .replace(R.id.container_fl_login, fragment)
                        .addToBackStack("manageusers")
                        .commit()
            }

            R.id.manageInviteUsers -> {
              if (isAdmin) {
                  val intent = Intent(activity,InviteActivity::class.java)
                  intent.putExtra("device_name", dataBean!!.name)
                  intent.putExtra("device_id", dataBean!!._id)
                  // The invite entries differ only in the "type" extra: "other" here and
                  // "dog_walker" below.
                  intent.putExtra("type", "other")
                  startActivity(intent)
                }else{
                  showAlerts(null)
              }


            }
            R.id.manageInviteDogWalker -> {
                if (isAdmin) {
                    val intent = Intent(activity,InviteActivity::class.java)
                    intent.putExtra("device_name", dataBean!!.name)
                    intent.putExtra("device_id", dataBean!!._id)
                    intent.putExtra("type", "dog_walker")
                    startActivity(intent
                    )
                }else{
                    showAlerts(null)
                }

            }
            R.id.manageLocationHistroy -> {
                var intent = Intent(activity,HistoryActivity::class.java)
                // History gets a new serialization of dataBean rather than deviceData. After a
                // refresh the two hold the same record.
                var toJson = Gson().toJson(dataBean)
                intent.putExtra("data", toJson)
                startActivity(intent
                )
            }
            R.id.manageDelete -> {
                // Confirming the dialog runs removeUser. Cancel just dismisses it.
                val builder = android.app.AlertDialog.Builder(activity)
                builder.setTitle(dataBean!!.name)
                builder.setMessage("Are you sure you want to delete this tracker?")
                builder.setPositiveButton(
                    "Delete"
                ) { dialog, which ->
                    removeUser()
                }
                builder.setNegativeButton(
                    "cancel"
                ) { dialog, _ -> dialog.cancel() }
                builder.show()
            }
            R.id.managePowerSavingMode -> {
                val fragment = PowerSavingModeFragment()
                bundle.putString("data", deviceData)
                fragment.arguments = bundle
                parentFragmentManager.beginTransaction()
                    .replace(R.id.container_fl_login, fragment)
                    .addToBackStack("power")
                    .commit()
            }
            R.id.manageShareDevice -> {
                // Expands or collapses the share section and swaps the arrow icon to match.
                if (shareLL.visibility == View.VISIBLE){
                    shareLL.visibility = View.GONE
                    Glide.with(shareIv.context)
                        .load(R.drawable.ic_arrow_right)
                        .into(shareIv)
                }else{
                    shareLL.visibility = View.VISIBLE
                    Glide.with(shareIv.context)
                        .load(R.drawable.ic_arrow_down)
                        .into(shareIv)
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        gson = Gson()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val rootView = inflater.inflate(R.layout.fragment_manage_device, container, false)
        gson = Gson()
        // The "data" argument must be present. Without it, fromJson on a null string yields a null
        // dataBean, and the dataBean!! reads in onViewCreated would throw.
        deviceData = arguments?.getString("data")
        dataBean = gson.fromJson(deviceData, DeviceModel.DataBean::class.java)
        return rootView
    }

    /**
     * The device call is cancelled whatever its state. The other calls are cancelled only if they
     * have executed.
     */
    override fun onDestroy() {
        super.onDestroy()
        // Only calls that have started are cancelled. Cancelling them makes the callbacks see
        // isCanceled and return early.
        deviceCall?.cancel()
        if (removeUserCall != null) {
            if (removeUserCall!!.isExecuted) {
                removeUserCall!!.cancel()
            }
        }
        if (deleteUserCall != null) {
            if (deleteUserCall!!.isExecuted) {
                deleteUserCall!!.cancel()
            }
        }
        if (flagCall != null) {
            if (flagCall!!.isExecuted) {
                flagCall!!.cancel()
            }
        }
    }

    override fun onResume() {
        super.onResume()
        (activity as BaseActivity).logFragment(DeviceManageFragment::class.java.simpleName)
        this.listener!!.onMenuShow(true)
        this.listener!!.onTitleChange(getString(R.string.nav_manage_devices))
        // Refreshing on every resume keeps isAdmin and deviceData current after a sub-screen has
        // changed the device.
        getDeviceData()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // userId and email are cached here. getDeviceData later compares email with the owner in
        // each response.
        userId = Utils.getUserId(requireActivity())
        email = Utils.getEmail(requireActivity())

        shareBtn = view.findViewById(R.id.manageShareDevice)
        shareBtn.setOnClickListener(this)

        shareLL = view.findViewById(R.id.manageShareDeviceLayout)
        shareIv = view.findViewById(R.id.manageShareDeviceIv)

        // The spinner layout is bound before the first getDeviceData runs in onResume, which needs
        // it through showProgress.
        dataPB = view.findViewById(R.id.infoProgressLayout)
        inviteTV = view.findViewById(R.id.manageInviteUsers)
        inviteTV.setOnClickListener(this)
        val invitedogwalkerTV = view.findViewById<AppCompatTextView>(R.id.manageInviteDogWalker)
        invitedogwalkerTV.setOnClickListener(this)
        manageTV = view.findViewById(R.id.manageUsers)
        manageTV.setOnClickListener(this)
        trackerBTN = view.findViewById(R.id.manageInfo)
        trackerBTN.setOnClickListener(this)
        notificationBtn = view.findViewById(R.id.manageNotificationSettings)
        notificationBtn.setOnClickListener(this)
        historyBtn = view.findViewById(R.id.manageLocationHistroy)
        historyBtn.setOnClickListener(this)
        safezoneBtn = view.findViewById(R.id.manageSaveZone)
        safezoneBtn.setOnClickListener(this)
        powerBtn = view.findViewById(R.id.managePowerSavingMode)
        powerBtn.setOnClickListener(this)
        deleteTV = view.findViewById(R.id.manageDelete)
        deleteTV.setOnClickListener(this)


        Utils.getUserId(requireActivity())
        val email = Utils.getEmail(requireActivity())
        // Initial admin check against the owner in the argument JSON. Until a refresh succeeds,
        // this value alone decides the admin-only actions.
        if(email!=null && dataBean!!.owner!=null && email==dataBean!!.owner){
            isAdmin=true
        }
    }

    /**
     * Keeps the busy flag and the spinner visibility in step, so checking isLoading matches what
     * the user sees.
     */
    private fun showProgress(loading: Boolean) {
        isLoading = loading
        dataPB.visibility = if (loading) View.VISIBLE else View.GONE
    }

    /**
     * With a null message, as every shown caller passes, the dialog shows the error_permission
     * string with a single Ok button that dismisses it.
     */
    private fun showAlerts(message: String?) {
        val builder = AlertDialog.Builder(activity!!)
        builder.setMessage(message ?: getString(R.string.error_permission))
        builder.setNegativeButton(
            "Ok"
        ) { dialog, _ -> dialog.cancel() }

        builder.show()

    }
}
