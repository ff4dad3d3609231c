/*
 * Fetches the user's tracker devices over the network, shows them in a three-column grid, and
 * opens TrackerActivity with the picked device's id and IMEI. Every onResume starts a fetch
 * through getDevices. Its callback switches the screen between progress, list and error states
 * through showProgress and showError, and keeps the returned list in mData. One local broadcast
 * receiver patches matching entries of mData from power and safe-zone notifications, or refetches
 * after an accepted invite. When the activity is the task root it also clears the saved default
 * device, wires a navigation drawer and profile header, and confirms before exiting on back.
 */
package com.evritix.tracker.ui.tracker.activity

import android.app.AlertDialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.Toast
import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.appcompat.widget.AppCompatImageButton
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.drawerlayout.widget.DrawerLayout
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.preference.PreferenceManager
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.evritix.tracker.R
import com.evritix.tracker.firebase.BroadCastKeys
import com.evritix.tracker.others.KeyConstants
import com.evritix.tracker.firebase.models.PowerNotificationModel
import com.evritix.tracker.firebase.models.SafeZoneNotificationModel
import com.evritix.tracker.ui.BaseActivity
import com.evritix.tracker.ui.WebViewActivity
import com.evritix.tracker.ui.WebViews
import com.evritix.tracker.ui.device.add.DeviceActivity
import com.evritix.tracker.ui.profile.ProfileActivity
import com.evritix.tracker.ui.tracker.adapter.DeviceAdapter
import com.evritix.tracker.ui.tracker.adapter.NavigationMenuAdapter
import com.evritix.tracker.ui.tracker.interfaces.NavigationMenuInterface
import com.evritix.tracker.ui.tracker.models.DeviceModel
import com.evritix.tracker.ui.tracker.models.NavigationMenu
import com.evritix.tracker.ui.tracker.models.NavigationMenuModels
import com.evritix.tracker.ui.tutorial.TutorialActivity
import com.evritix.tracker.util.Utils
import de.hdodenhof.circleimageview.CircleImageView
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class ChooseTrackerActivity : BaseActivity(), View.OnClickListener,NavigationMenuInterface {

    /**
     * Kept so onDestroy can cancel a request still in flight; a cancelled call ends in onFailure,
     * which then returns without touching the views.
     */
    private var deviceCall: Call<DeviceModel>? = null
    /**
     * Null until the first successful fetch. It is the same list object handed to DeviceAdapter,
     * so the receiver's in-place edits appear in the grid after notifyDataSetChanged.
     */
    private var mData: List<DeviceModel.DataBean>? = null
    /**
     * Set by showProgress(true) and cleared by showProgress(false) or showError; while it is true,
     * getDevices does nothing, so fetches never overlap.
     */
    private var isLoading: Boolean = false
    private lateinit var btnClose: AppCompatImageView
    private lateinit var progressBar: ProgressBar
    private lateinit var recyclerView: RecyclerView
    private lateinit var errorBtn: LinearLayout
    private lateinit var errorLayout: LinearLayout
    private lateinit var errorText: AppCompatTextView

    /**
     * A single instance is registered for all three broadcast actions and unregistered in
     * onDestroy.
     */
    private var notificationBroadcastReceiver = NotificationReceiver()

    /**
     * Called from onResume, the error-screen retry button and the invite broadcast; any call made
     * while a fetch is pending is dropped.
     */
    private fun getDevices() {
        if (!isLoading) {
            showProgress(true)
            deviceCall = Utils.RestClient().getDevices(Utils.getToken(applicationContext))
            deviceCall!!.enqueue(object : Callback<DeviceModel?> {
                override fun onFailure(call: Call<DeviceModel?>, t: Throwable) {
                    if (call.isCanceled) {
                        return
                    }
                    showError("Operation failed.")
                }

                override fun onResponse(call: Call<DeviceModel?>, response: Response<DeviceModel?>) {
                    if (!response.isSuccessful) {
                        // A 401 leads to gotoLogin plus a session-error toast; every other
                        // unsuccessful status shows the generic fetch error instead.
                        if (response.code() == 401) {
                            gotoLogin()
                            Toast.makeText(applicationContext,
                                resources.getString(R.string.error_session),
                                Toast.LENGTH_LONG).show()
                        } else {
                            showError("Data fetch failed.")
                        }
                        return
                    }
                    val model = response.body()
                    // Three outcomes: a body with data fills the grid; a body without data shows
                    // the server's message, or the no-devices prompt when that message is null; no
                    // body shows "No device found".
                    if (model != null) {
                        if (model.data != null) {
                            showProgress(false)
                            mData = model.data
                            // The layout manager and adapter are rebuilt on every successful
                            // fetch, so a refetch replaces the whole grid rather than merging into
                            // it.
                            recyclerView.layoutManager =
                                GridLayoutManager(applicationContext, 3, RecyclerView.VERTICAL, false)

                            val adapter = DeviceAdapter(model.data,
                                object : DeviceAdapter.OnManageListAdapterListener {
                                    override fun onDeviceClick(position: Int) {
                                        // The clicked position is checked against mData, the list
                                        // the adapter shows, so a position past its end is
                                        // ignored.
                                        if (position < mData!!.size) {
                                            val prefs = PreferenceManager.getDefaultSharedPreferences(this@ChooseTrackerActivity.applicationContext)
                                            // Saves the chosen device as the default before
                                            // launching; onCreate clears these same two keys
                                            // whenever this activity starts as the task root.
                                            prefs.edit().putString("defaultDeviceId", mData!![position]._id).putString("defaultDeviceImei", mData!![position].imei).apply()
                                            startActivity(Intent(applicationContext, TrackerActivity::class.java).apply {
                                                // When another activity sits below this one, the
                                                // tracker is started with CLEAR_TOP, NEW_TASK and
                                                // CLEAR_TASK so it begins a fresh task. As task
                                                // root, no flags are added and this activity
                                                // finishes itself after the launch instead.
                                                if(!isTaskRoot){
                                                    addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                                                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
                                                }
                                                putExtra("deviceImei", mData!![position].imei)
                                                putExtra("deviceId", mData!![position]._id)
                                            })
                                            if(isTaskRoot)
                                                finish()

                                        }
                                    }
                                })
                            recyclerView.adapter = adapter
                        } else {
                            showError(model.message)
                        }
                    } else {
                        showError("No device found")
                    }
                }
            })
        }
    }

    /**
     * List order is the drawer order. NavigationMenu.TRACKERS is never added here, which is why
     * its branch in menuClick is empty.
     */
    private fun getMenuList(): ArrayList<NavigationMenuModels> {
        val menu = ArrayList<NavigationMenuModels>()
        menu.add(NavigationMenuModels(R.drawable.ic_privacy, R.string.privacy, NavigationMenu.PRIVACY))
        menu.add(NavigationMenuModels(R.drawable.ic_faq, R.string.faq, NavigationMenu.FAQ))
        menu.add(NavigationMenuModels(R.drawable.ic_setup_wizard, R.string.setup_tutorial, NavigationMenu.TUTORIAL))
        menu.add(NavigationMenuModels(R.drawable.ic_sign_out, R.string.sign_out, NavigationMenu.LOGOUT))
        return menu

    }

    private fun launchWebView(page: WebViews) {
        val intent = Intent(this, WebViewActivity::class.java)
        intent.putExtra("page", page)
        startActivity(intent)
    }

    /**
     * Only called from onCreate when this is the task root, so the toolbar, drawer toggle, menu
     * list and header are wired only in that case.
     */
    private fun setUpMenu() {
        setSupportActionBar(findViewById(R.id.trackerToolbar))
        supportActionBar?.setDisplayShowTitleEnabled(false)
        val toggle = ActionBarDrawerToggle(
            this,
            findViewById(R.id.trackerDrawer),
            findViewById(R.id.trackerToolbar),
            R.string.navigation_drawer_open,
            R.string.navigation_drawer_close)
        findViewById<DrawerLayout>(R.id.trackerDrawer).addDrawerListener(toggle)
        // syncState is called after the listener is attached so the toolbar icon matches the
        // drawer's current open or closed state.
        toggle.syncState()

        findViewById<RecyclerView>(R.id.menuRecycler).adapter =
            NavigationMenuAdapter(getMenuList(), this)
        findViewById<RecyclerView>(R.id.menuRecycler).adapter?.notifyDataSetChanged()
        findViewById<LinearLayout>(R.id.navHeader).setOnClickListener(this@ChooseTrackerActivity)
        findViewById<AppCompatTextView>(R.id.menuVersion).text = "App Version 1.3.9.77"
    }

    /**
     * Clearing isLoading here is what lets the retry button start a new fetch after a failure.
     */
    private fun showError(error: String?) {
        isLoading = false
        progressBar.visibility = View.GONE
        recyclerView.visibility = View.GONE
        errorLayout.visibility = View.VISIBLE
        errorText.text =  error ?: resources.getString(R.string.pompt_no_devices)
    }

    /**
     * Either way exactly one of progress bar, list and error layout is left visible; status also
     * becomes the new isLoading.
     */
    private fun showProgress(status: Boolean) {
        isLoading = status
        if (status) {
            errorLayout.visibility = View.GONE
            recyclerView.visibility = View.GONE
            progressBar.visibility = View.VISIBLE
        } else {
            errorLayout.visibility = View.GONE
            progressBar.visibility = View.GONE
            recyclerView.visibility = View.VISIBLE
        }
    }

    /**
     * The drawer is closed after every choice, including TRACKERS, which does nothing, and LOGOUT,
     * which opens the logout dialog.
     */
    override fun menuClick(menuType: NavigationMenu) {
        when (menuType) {
            NavigationMenu.PRIVACY -> launchWebView(WebViews.PRIVACY)
            NavigationMenu.FAQ -> launchWebView(WebViews.FAQ)
            NavigationMenu.TUTORIAL -> startActivity(Intent(this, TutorialActivity::class.java).apply {
                putExtra(KeyConstants.TUTORIAL, 0)
            })
            NavigationMenu.LOGOUT -> logoutDialog()
            NavigationMenu.TRACKERS -> {}
        }
        findViewById<DrawerLayout>(R.id.trackerDrawer).closeDrawer(Gravity.START)
    }

    /**
     * Back is handled in priority order: an open drawer is just closed; as task root the user is
     * asked to confirm exiting; otherwise default back runs.
     */
    override fun onBackPressed() {
        when {
            findViewById<DrawerLayout>(R.id.trackerDrawer).isDrawerOpen(Gravity.START) -> {
                findViewById<DrawerLayout>(R.id.trackerDrawer).closeDrawer(Gravity.START)
            }
            isTaskRoot -> {
                val dialog = AlertDialog.Builder(this).apply {
                    setIcon(R.mipmap.ic_launcher)
                    setTitle(R.string.app_name)
                    setMessage("Are you sure want to exit?")
                    // Calling super here skips this override's checks, so confirming performs the
                    // default back action directly.
                    setPositiveButton("exit"){_, _ ->
                        super.onBackPressed()
                    }
                    setNegativeButton("Cancel"){ dialogInterface, _ ->
                        dialogInterface.cancel()
                    }
                }
                dialog.show()
            }
            else -> {
                super.onBackPressed()
            }
        }
    }

    /**
     * Shared handler for the views registered in onCreate and setUpMenu. The close button goes
     * through onBackPressed so the drawer and exit-confirmation rules still apply.
     */
    override fun onClick(v: View) {
        when(v.id){
            R.id.manageClose -> onBackPressed()
            R.id.manageIV -> startActivity(Intent(applicationContext, DeviceActivity::class.java))
            R.id.navHeader -> startActivity(Intent(applicationContext, ProfileActivity::class.java))
            R.id.manageDeviceErrorBtn -> getDevices()
            R.id.trackerMenu -> findViewById<DrawerLayout>(R.id.trackerDrawer).openDrawer(Gravity.START)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_choose_tracker)
        // Only the task-root instance clears the saved default device and shows the background and
        // menu button.
        if(isTaskRoot){
            PreferenceManager.getDefaultSharedPreferences(applicationContext).edit().putString("defaultDeviceId", null).putString("defaultDeviceImei", null).apply()
            findViewById<LinearLayout>(R.id.chooseBackground).visibility = View.VISIBLE
            findViewById<AppCompatImageView>(R.id.trackerMenu).visibility = View.VISIBLE
            setUpMenu()
        }

        // These lateinit views must be bound here, before onResume calls getDevices, which reads
        // them through showProgress and showError.
        btnClose = findViewById(R.id.manageClose)
        progressBar = findViewById(R.id.manageDeviceProgress)
        recyclerView = findViewById(R.id.manageList)
        errorLayout = findViewById(R.id.manageDeviceError)
        errorBtn = findViewById(R.id.manageDeviceErrorBtn)
        errorText = findViewById(R.id.manageDeviceErrorTxt)

        btnClose.setOnClickListener(this)
        findViewById<AppCompatImageView>(R.id.trackerMenu).setOnClickListener(this)
        findViewById<AppCompatImageButton>(R.id.manageIV).setOnClickListener(this)
        errorBtn.setOnClickListener(this)
    }

    override fun onDestroy() {
        super.onDestroy()
        if (deviceCall != null) {
            // Only a call that has been enqueued is cancelled; its onFailure then sees isCanceled
            // and returns.
            if (deviceCall!!.isExecuted) {
                deviceCall!!.cancel()
            }
        }
        // Pairs with the registrations made in onResume.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(notificationBroadcastReceiver)
    }

    override fun onResume() {
        super.onResume()
        // Refetching on every resume means a list left stale while another screen was open is
        // replaced on return.
        getDevices()

        // The same receiver listens for power updates, accepted invites and safe-zone updates;
        // onReceive tells them apart by action.
        LocalBroadcastManager.getInstance(this).registerReceiver(notificationBroadcastReceiver, IntentFilter(BroadCastKeys.POWER_BROADCAST))
        LocalBroadcastManager.getInstance(this).registerReceiver(notificationBroadcastReceiver, IntentFilter(BroadCastKeys.ACCEPT_INVITE_BROADCAST))
        LocalBroadcastManager.getInstance(this).registerReceiver(notificationBroadcastReceiver, IntentFilter(BroadCastKeys.SAFEZONE_BROADCAST))
        // The drawer header exists only in the task-root layout setup, so it is refreshed on each
        // resume only in that case.
        if(isTaskRoot){
            findViewById<AppCompatTextView>(R.id.navUserName).text = Utils.getName(applicationContext)
            // Both disk and memory caching are turned off so a changed profile picture is always
            // reloaded; the default profile icon stands in while loading and on error.
            Glide.with(findViewById<CircleImageView>(R.id.navUserImage).context).load(Utils.getProfilePic(applicationContext))
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .skipMemoryCache(true)
                .error(R.drawable.ic_profile_user)
                .placeholder(R.drawable.ic_profile_user).into(findViewById<CircleImageView>(R.id.navUserImage))
        }
    }

    /**
     * Inner class so it can read and edit mData and refresh recyclerView of the enclosing
     * activity.
     */
    inner class NotificationReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            if (intent != null)
                // Only the first entry whose _id equals the notification's deviceId is updated,
                // then the loop stops. Nothing changes if no entry matches, though the grid is
                // still redrawn.
                if (intent.action == BroadCastKeys.POWER_BROADCAST) {
                    if (intent.extras != null && intent.extras!!["data"] != null) {
                        val model = intent.extras!!["data"] as PowerNotificationModel
                        if (mData != null && mData!!.isNotEmpty()) {
                            for (i in mData!!.indices) {
                                if (mData!![i]._id == model.deviceId) {
                                    mData!![i].bat = model.battery
                                    // If the entry has no category, the icon update is skipped
                                    // while the other fields are still copied.
                                    mData!![i].category?.icon = model.deviceIcon
                                    mData!![i].isPowerOff = model.isPowerOff
                                    mData!![i].lattitude = model.latitude
                                    mData!![i].longitude = model.longitude
                                    mData!![i].name = model.deviceName
                                    mData!![i].alertCount = model.alertCount
                                    mData!![i].updatedAt = model.filterDate
                                    break
                                }
                            }
                            recyclerView.adapter?.notifyDataSetChanged()
                        }
                    }
                } else if (intent.action == BroadCastKeys.SAFEZONE_BROADCAST) {
                    if (intent.extras != null && intent.extras!!["data"] != null) {
                        val model = intent.extras!!["data"] as SafeZoneNotificationModel
                        if (mData != null && mData!!.isNotEmpty()) {
                            for (i in mData!!.indices) {
                                if (mData!![i]._id == model.deviceId) {
                                    mData!![i].bat = model.battery
                                    mData!![i].category?.icon = model.deviceIcon
                                    mData!![i].isPowerOff = model.isPowerOff
                                    mData!![i].lattitude = model.latitude
                                    mData!![i].longitude = model.longitude
                                    mData!![i].name = model.deviceName
                                    mData!![i].alertCount = model.alertCount
                                    mData!![i].updatedAt = model.filterDate
                                    mData!![i].isInsideSafeZone = model.isInsideSafeZone
                                    break
                                }
                            }
                            recyclerView.adapter?.notifyDataSetChanged()
                        }
                    }
                } else if (intent.action == BroadCastKeys.ACCEPT_INVITE_BROADCAST) {
                    // An accepted invite can add a device, so the whole list is fetched again;
                    // this is dropped if a fetch is already running.
                    getDevices()
                }

        }
    }
}
