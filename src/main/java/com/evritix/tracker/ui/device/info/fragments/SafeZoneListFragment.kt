/*
 * Shows a device's safe zones in a list fetched from the server and lets the user edit, delete or
 * create zones. The device arrives as a JSON string in the "data" argument. It is parsed into
 * dataBean for ids and names, and the raw string is forwarded unchanged to SafeZoneActivity.
 * getDeviceData switches between the progress, list and error views. deleteSafezone runs a
 * one-minute countdown overlay until the server answers. isLoading is shared by both flows and
 * blocks the create action while either is busy, and the host activity must implement
 * InfoInterface to receive title, menu and back events.
 */
package com.evritix.tracker.ui.device.info.fragments

import android.annotation.SuppressLint
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.CountDownTimer
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.Toast

import androidx.appcompat.widget.AppCompatTextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.evritix.tracker.R
import com.evritix.tracker.ui.BaseActivity
import com.evritix.tracker.ui.device.add.models.InviteResponseModel
import com.evritix.tracker.ui.device.info.adapter.SafeZoneAdapter
import com.evritix.tracker.ui.device.info.interfaces.InfoInterface
import com.evritix.tracker.ui.device.info.models.SafeZoneResponseModel
import com.evritix.tracker.ui.device.safezone.SafeZoneActivity
import com.evritix.tracker.ui.tracker.dialogs.RestartDialogActivity
import com.evritix.tracker.ui.tracker.models.DeviceModel
import com.evritix.tracker.util.Utils
import com.google.gson.Gson
import com.wang.avi.AVLoadingIndicatorView

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class SafeZoneListFragment : Fragment() {

    /**
     * Set the first time a fetch returns an empty list or code 603, so the create screen opens
     * automatically only once per fragment instance. Later empty results show the error text
     * instead.
     */
    private var autoLaunch:Boolean = false
    /**
     * Made true by showProgress and by every countdown tick. Cleared by hideProgress, showError
     * and stopTimer.
     */
    private var isLoading:Boolean = false
    /**
     * Raw device JSON, kept so it can be passed to SafeZoneActivity exactly as received.
     */
    private var deviceData :String ? =  null
    private var listener: InfoInterface? = null
    private var deviceAdapter: SafeZoneAdapter? = null
    /**
     * Replaced by the server's list on each successful fetch. Adapter callback positions are used
     * directly as indexes into it.
     */
    private var safezoneList :MutableList<SafeZoneResponseModel.DataBean> ?= null
    private var dataBean :DeviceModel.DataBean ? = null
    /**
     * Both calls are kept in fields so onDestroy and stopTimer can cancel them.
     */
    private var safeZoneCall: Call<SafeZoneResponseModel>? = null
    private var safeZoneDeleteCall: Call<InviteResponseModel>? = null
    private var countDownTimer: CountDownTimer? = null

    private lateinit var timerPb: RelativeLayout
    private lateinit var timerProgress: AVLoadingIndicatorView
    private lateinit var timerTime: AppCompatTextView
    private lateinit var timerTitle: AppCompatTextView
    private lateinit var dataPB: ProgressBar
    private lateinit var listRecycler: RecyclerView
    private lateinit var errorText: AppCompatTextView

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Throws ClassCastException when the host activity does not implement InfoInterface, so
        // listener is non-null after a normal attach.
        if (context is InfoInterface)
            listener = context
        else
            throw ClassCastException("$context must implement SafeZoneListFragment.InfoInterface")
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        val view: View = inflater.inflate(R.layout.include_recyclerview, container, false)
        safezoneList = ArrayList()
        val gson = Gson()
        // The fragment must be created with an arguments Bundle, or this line throws.
        // getDeviceData later dereferences dataBean with !!, so "data" must hold a device JSON.
        deviceData = arguments!!.getString("data")
        dataBean = gson.fromJson(deviceData,  DeviceModel.DataBean::class.java)
        initViews(view)
        return view
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.menu_create, menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Create is ignored while a fetch or a delete countdown is running. The superclass result
        // is returned either way.
        if (item.itemId == R.id.action_create && !isLoading)
            launchSafeZone(0)
        return super.onOptionsItemSelected(item)
    }

    override fun onResume() {
        super.onResume()
        (activity as BaseActivity).logFragment(SafeZoneListFragment::class.java.simpleName)
        if(listener != null) listener!!.onMenuShow(false)
        if(listener != null) listener!!.onTitleChange(getString(R.string.action_safe_zones))

        // Runs on every resume, so the list reloads after returning from SafeZoneActivity.
        getDeviceData()
    }

    @SuppressLint("RestrictedApi")
    private fun initViews(view: View) {
        // The timer views form the countdown overlay used only while a deletion is pending.
        timerPb = view.findViewById(R.id.timerParent)
        timerProgress = view.findViewById(R.id.timerProgress)
        timerTime = view.findViewById(R.id.timerTime)
        timerTitle = view.findViewById(R.id.timerTitle)
        timerTitle.text = resources.getString(R.string.txt_update_safezone)

        dataPB =view.findViewById(R.id.pb_devices)
        listRecycler = view.findViewById(R.id.rv_devices)
        errorText = view.findViewById(R.id.no_dev_tv_devices)
        errorText.text = resources.getString((R.string.no_safezone_found))
    }

    private fun getDeviceData() {
        // Shows the spinner and sets isLoading before the request starts. Each response path then
        // ends in hideProgress, showError or leaving the screen.
        showProgress()
        safeZoneCall = Utils.RestClient().getSafeZone(Utils.getToken(
                activity!!), dataBean!!._id!!)

        safeZoneCall!!.enqueue(object : Callback<SafeZoneResponseModel> {
            override fun onResponse(call: Call<SafeZoneResponseModel?>, response: Response<SafeZoneResponseModel?>) {
                hideProgress()
                // Any non-2xx HTTP status makes the fragment ask the host to go back.
                if (!response.isSuccessful) {
                    Toast.makeText(activity, "Operation failed", Toast.LENGTH_SHORT).show()
                    if(listener != null) listener!!.onBack()
                    return
                }
                val model = response.body()!!
                // Code 602 with items fills the list. An empty 602 list or code 603 opens the
                // create screen the first time and shows the error text afterwards. Any other code
                // shows the error text plus the server's message.
                if (model.code == 602) {
                    safezoneList = model.data as MutableList<SafeZoneResponseModel.DataBean>?
                    if (safezoneList!!.size > 0) {
                        listRecycler.layoutManager = LinearLayoutManager(activity, RecyclerView.VERTICAL, false)
                        deviceAdapter = SafeZoneAdapter(safezoneList, object : SafeZoneAdapter.OnZoneAdapterListener {
                            override fun onItemClick(position: Int) {
                                val intent = Intent(activity, SafeZoneActivity::class.java)
                                intent.putExtra("data", deviceData)
                                // Editing sends position 2, isUpdate true and the tapped zone as
                                // JSON. launchSafeZone sends position 0 and isUpdate false.
                                intent.putExtra("position", 2)
                                intent.putExtra("isUpdate", true)
                                val gson = Gson()
                                intent.putExtra("safezoneData", gson.toJson(safezoneList!![position], SafeZoneResponseModel.DataBean::class.java))
                                startActivity(intent)
                            }

                            override fun onDeleteClick(position: Int) {
                                val builder = AlertDialog.Builder(activity)
                                builder.setTitle(dataBean!!.name)
                                builder.setMessage("Do you want to delete ${safezoneList!![position].name} ?")
                                // Only Yes deletes, reusing the position captured when the delete
                                // icon was tapped.
                                builder.setPositiveButton("Yes") { _, _ -> deleteSafezone(position)}
                                builder.setNegativeButton("No") { dialog, _ -> dialog.cancel() }
                                builder.show()
                            }
                        })
                        listRecycler.adapter = deviceAdapter
                    } else {
                        // Example: the first fetch is empty, so the create screen opens and
                        // autoLaunch becomes true. When the user returns, onResume fetches again,
                        // and if it is still empty the error text is shown rather than reopening
                        // the screen.
                        if(!autoLaunch){
                            autoLaunch = true
                            launchSafeZone(0)
                        }else {
                            showError()
                        }
                    }
                } else if (model.code == 603){
                    if(!autoLaunch){
                        autoLaunch = true
                        launchSafeZone(0)
                    }else {
                        showError()
                    }
                }else {
                    showError()
                    Toast.makeText(activity, model.message, Toast.LENGTH_SHORT).show()
                }
            }

            override fun onFailure(call: Call<SafeZoneResponseModel?>, t: Throwable) {
                // Calls cancelled in onDestroy end here silently, without a toast or onBack.
                if (call.isCanceled)
                    return
                Toast.makeText(activity, "Operation failed", Toast.LENGTH_SHORT).show()
                if(listener != null) listener!!.onBack()
            }
        })
    }

    private fun deleteSafezone(position: Int) {
        // The timer starts before the request, so the overlay and isLoading cover the whole wait
        // of up to 60 seconds.
        startCountDownTimer()
        safeZoneDeleteCall = Utils.RestClient().deleteSafezone(Utils.getToken(activity!!),safezoneList!![position]._id!!)
        safeZoneDeleteCall!!.enqueue(object : Callback<InviteResponseModel> {
            override fun onResponse(call: Call<InviteResponseModel?>,
                                    response: Response<InviteResponseModel?>) {
                // Hides the overlay and cancels the timer before the result is handled, so
                // onFinish cannot fire afterwards.
                stopTimer(false)
                if (!response.isSuccessful) {
                    Toast.makeText(activity, "Operation failed", Toast.LENGTH_SHORT).show()
                    return
                }
                val model = response.body()!!
                if (model.code==602){
                    // The item is removed locally instead of refetching, at the index the user
                    // tapped.
                    safezoneList!!.removeAt(position)
                    deviceAdapter!!.notifyDataSetChanged()
                    // On success the restart dialog opens only if the device was reported inside a
                    // safe zone. On code 603 it opens unconditionally.
                    if(dataBean!!.isInsideSafeZone){
                        startActivity(Intent(activity, RestartDialogActivity::class.java))
                    }
                }else if(model.code==603){
                    startActivity(Intent(activity, RestartDialogActivity::class.java))
                }
                // Checked for every response code, so an emptied list switches to the error text.
                if(safezoneList!!.size == 0) showError()
                Toast.makeText(activity, model.message, Toast.LENGTH_SHORT).show()
            }

            override fun onFailure(call: Call<InviteResponseModel?>, t: Throwable) {
                // A timeout or onDestroy cancels this call through stopTimer. It then returns here
                // without touching views.
                if (call.isCanceled)
                    return
                stopTimer(false)
                Toast.makeText(activity, "Operation failed", Toast.LENGTH_SHORT).show()
            }
        })
    }

    /**
     * Shared cleanup for the countdown and the delete request. isError is true only when the timer
     * runs out, which adds a toast.
     */
    private fun stopTimer(isError: Boolean) {
        isLoading = false
        if(isError) Toast.makeText(activity, "operation failed.", Toast.LENGTH_SHORT).show()
        timerTime.text= "00:00"
        timerPb.visibility = View.GONE
        if (countDownTimer != null) countDownTimer!!.cancel()
        // Cancelling here means a timed-out delete is abandoned, and its onFailure sees isCanceled
        // and stays silent.
        if (safeZoneDeleteCall != null && safeZoneDeleteCall!!.isExecuted)  safeZoneDeleteCall!!.cancel()
    }

    /**
     * showProgress, hideProgress and showError each leave exactly one of the spinner, the list and
     * the error text visible.
     */
    private fun showProgress() {
        isLoading = true
        dataPB.visibility = View.VISIBLE
        listRecycler.visibility =  View.GONE
        errorText.visibility = View.GONE
    }

    private fun hideProgress() {
        isLoading = false
        dataPB.visibility = View.GONE
        listRecycler.visibility =  View.VISIBLE
        errorText.visibility = View.GONE
    }

    private fun showError(){
        isLoading = false
        dataPB.visibility = View.GONE
        listRecycler.visibility =  View.GONE
        errorText.visibility = View.VISIBLE
    }

    private fun launchSafeZone(position :Int?){
        val intent = Intent(activity, SafeZoneActivity::class.java)
        intent.putExtra("data", deviceData)
        intent.putExtra("position", position)
        intent.putExtra("isUpdate", false)
        startActivity(intent)
    }

    override fun onDestroy() {
        super.onDestroy()
        // The fetch is cancelled only if it was enqueued, and stopTimer then clears any pending
        // delete countdown.
        if (safeZoneCall != null && safeZoneCall!!.isExecuted) safeZoneCall!!.cancel()
        stopTimer(false)
    }

    private fun startCountDownTimer() {
        // Counts down 60,000 ms in 1,000 ms ticks. onTick receives the remaining milliseconds, for
        // example 45,000 after fifteen seconds, which Utils.otpTimeFormatter turns into the
        // overlay text.
        countDownTimer = object : CountDownTimer((1000 * 60).toLong(), 1000) {
            override fun onFinish() {
                stopTimer(true)
            }

            override fun onTick(millisUntilFinished: Long) {
                // Each tick reasserts isLoading and the overlay, so create stays blocked for the
                // whole countdown.
                isLoading = true
                timerPb.visibility = View.VISIBLE
                timerTime.text = Utils.otpTimeFormatter(millisUntilFinished)
            }
        }
        countDownTimer!!.start()
    }
}
