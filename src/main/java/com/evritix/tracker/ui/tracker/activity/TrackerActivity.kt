/*
 * Shows the detail screen for one tracker device. It loads the device record for the deviceId
 * extra and renders its name, battery, status colour, address, a static map image and a seven-bar
 * step chart, and it opens related screens from clicks and a navigation drawer. Data flows from
 * getData into deviceData, then through checkSafezonePopUp and setDeviceData, which calls loadMap
 * and getGraphData; the chart response feeds processGraph. While the screen is resumed, a local
 * broadcast receiver patches deviceData from push events and re-renders through updateDeviceData.
 * The isLoading flag, written only by showProgress, stops device requests from overlapping and
 * holds back firmware-overlay changes while a load runs.
 */
package com.evritix.tracker.ui.tracker.activity

import android.annotation.SuppressLint
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.Toast

import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.cardview.widget.CardView
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.preference.PreferenceManager
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.request.RequestOptions
import com.evritix.tracker.R
import com.evritix.tracker.firebase.BroadCastKeys
import com.evritix.tracker.others.Constants
import com.evritix.tracker.others.KeyConstants
import com.evritix.tracker.firebase.models.PowerNotificationModel
import com.evritix.tracker.firebase.models.SafeZoneNotificationModel
import com.evritix.tracker.ui.App
import com.evritix.tracker.ui.BaseActivity
import com.evritix.tracker.ui.WebViewActivity
import com.evritix.tracker.ui.WebViews
import com.evritix.tracker.ui.device.activity.graphutils.CustomBarChartRender
import com.evritix.tracker.ui.device.activity.graphutils.GraphMarker
import com.evritix.tracker.ui.device.activity.models.GraphResponseModel
import com.evritix.tracker.ui.device.info.DeviceInfoActivity
import com.evritix.tracker.ui.device.info.models.DeviceDetailModel
import com.evritix.tracker.ui.device.safezone.SafeZoneActivity
import com.evritix.tracker.ui.profile.ProfileActivity
import com.evritix.tracker.ui.tracker.adapter.NavigationMenuAdapter
import com.evritix.tracker.ui.tracker.dialogs.AlertsActivity
import com.evritix.tracker.ui.tracker.dialogs.ReportActivity
import com.evritix.tracker.ui.tracker.interfaces.NavigationMenuInterface
import com.evritix.tracker.ui.tracker.models.DeviceModel.DataBean
import com.evritix.tracker.ui.tracker.models.NavigationMenu
import com.evritix.tracker.ui.tracker.models.NavigationMenuModels
import com.evritix.tracker.ui.tutorial.TutorialActivity
import com.evritix.tracker.util.Utils
import com.evritix.tracker.util.Utils.RestClient
import com.evritix.tracker.util.Utils.getCurrentDate
import com.evritix.tracker.util.Utils.getDate
import com.evritix.tracker.util.Utils.getDay
import com.evritix.tracker.util.Utils.getDialogDifference
import com.evritix.tracker.util.Utils.getEmail
import com.evritix.tracker.util.Utils.getMarkerColor
import com.evritix.tracker.util.Utils.getName
import com.evritix.tracker.util.Utils.getProfilePic
import com.evritix.tracker.util.Utils.getReportDay
import com.evritix.tracker.util.Utils.getSafezoneDate
import com.evritix.tracker.util.Utils.getToken
import com.evritix.tracker.util.Utils.setBatteryText
import com.evritix.tracker.util.Utils.timeZone
import com.github.mikephil.charting.charts.BarChart
import com.github.mikephil.charting.components.LimitLine
import com.github.mikephil.charting.components.XAxis
import com.github.mikephil.charting.components.YAxis
import com.github.mikephil.charting.data.BarData
import com.github.mikephil.charting.data.BarDataSet
import com.github.mikephil.charting.data.BarEntry
import com.github.mikephil.charting.formatter.ValueFormatter
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet
import com.google.gson.Gson

import de.hdodenhof.circleimageview.CircleImageView

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Activity for the tracker screen. It is the click listener for every view wired in initViews and
 * for the drawer header, and the NavigationMenuInterface callback for the drawer adapter.
 */
class TrackerActivity : BaseActivity(), NavigationMenuInterface, View.OnClickListener {

    /**
     * Latest device-detail request, kept so onDestroy can cancel it. Each getData call overwrites
     * it, so only the most recent request is ever cancelled.
     */
    private var deviceCall: Call<DeviceDetailModel>? = null
    /**
     * Latest activity-report request for the chart. It is replaced on each getGraphData call and
     * cancelled in onDestroy.
     */
    private var progressCall: Call<GraphResponseModel>? = null
    /**
     * Set in onCreate from the intent extra. It is the id sent with the detail request and also
     * the preference key under which setSafezoneDate stores its date.
     */
    private var deviceId: String? = null
    /**
     * Null until the first successful detail response. processError uses it to choose between a
     * blocking dialog and a toast, and the receiver ignores broadcasts while it is null.
     */
    private var deviceData: DataBean? = null
    /**
     * Signed-in user's email, read once in onCreate and compared with the device owner to decide
     * isAdmin.
     */
    private var email: String? = null
    /**
     * Becomes true once a response shows the owner equals email, and nothing here sets it back to
     * false. Safe-zone prompts are considered only while it is true.
     */
    private var isAdmin = false
    /**
     * Mirrors the visibility of the full-screen progress view; showProgress is its only writer.
     */
    private var isLoading = false

    /**
     * Dispatches on view id. Several branches do nothing until deviceData has loaded, and screens
     * that need the device receive it as Gson JSON under the "data" extra.
     */
    @SuppressLint("SetTextI18n", "NonConstantResourceId")
    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.trackerLocationLayout -> {
                // The let yields null when no device is loaded, so the two following calls are
                // skipped and nothing opens.
                val intent = deviceData?.let { Intent(this, LocationActivity::class.java) }
                intent?.putExtra("data", Gson().toJson(deviceData, DataBean::class.java))
                intent?.let { startActivity(it) }
            }

            // Refresh and error-retry both re-request chart data only after the device has loaded,
            // because the request is built from its imei, weight and goal.
            R.id.trackerProgressRefresh -> deviceData?.let { getGraphData() }

            // Hands the current weight, unit, imei and goal (0 when missing) to ReportActivity
            // with "type" set to false; the weight travels as a string.
            R.id.trackerProgressEdit -> if (deviceData != null) {
                val intent = Intent(applicationContext, ReportActivity::class.java)
                intent.putExtra("type", false)
                intent.putExtra("weight", deviceData?.weight.toString())
                intent.putExtra("weightType", deviceData?.weightType)
                intent.putExtra("imei", deviceData?.imei)
                intent.putExtra("goal", deviceData?.goal ?: 0)
                startActivity(intent)
            }

            // Closing the firmware overlay runs the same admin safe-zone check that
            // checkSafezonePopUp skipped while the firmware overlay had priority.
            R.id.fotaDialogClose -> {
                val fotaParent = findViewById<RelativeLayout>(R.id.fotaParent)
                fotaParent.visibility = View.GONE
                if (isAdmin) {
                    if (deviceData != null && !deviceData!!.isInsideSafeZone) {
                        safezoneDialog()
                    }
                }
            }

            // A plain close hides the prompt without saving a date, so the next successful load
            // can show it again.
            R.id.safeZoneClose -> {
                val safeZoneParent = findViewById<RelativeLayout>(R.id.safeZoneParent)
                safeZoneParent.visibility = View.GONE
            }

            // "Ask later" stores today's date via setSafezoneDate before hiding. safezoneDialog
            // later passes that date to getDialogDifference, and a true result keeps the prompt
            // hidden.
            R.id.safeZoneDialogAskLater -> {
                setSafezoneDate()
                val safeZoneParent = findViewById<RelativeLayout>(R.id.safeZoneParent)
                safeZoneParent.visibility = View.GONE
            }

            // Opens SafeZoneActivity in create mode, with position 0 and isUpdate false.
            R.id.safeZoneDialogBtn -> {
                val intent = Intent(applicationContext, SafeZoneActivity::class.java)
                intent.putExtra("data", Gson().toJson(deviceData, DataBean::class.java))
                intent.putExtra("position", 0)
                intent.putExtra("isUpdate", false)
                startActivity(intent)
            }

            R.id.trackerAlerts -> {
                val intent = Intent(this, AlertsActivity::class.java)
                intent.putExtra("data", Gson().toJson(deviceData, DataBean::class.java))
                startActivity(intent)
            }

            R.id.trackerProgressErrorBtn -> deviceData?.let { getGraphData() }

            R.id.navHeader -> startActivity(Intent(applicationContext, ProfileActivity::class.java))

            R.id.trackerManageDevice -> {
                val intent = Intent(this, DeviceInfoActivity::class.java)
                intent.putExtra("data", Gson().toJson(deviceData, DataBean::class.java))
                startActivity(intent)
            }
        }
    }

    /**
     * The drawer menu is set up in both paths. Click listeners and chart setup in initViews run
     * only when the deviceId extra is present; without it, the chooser starts as a new cleared
     * task. The id is also copied into App.deviceId.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_tracker)
        setUpMenu()
        email = getEmail(applicationContext)
        if (intent.getStringExtra("deviceId") != null) {
            deviceId = intent.getStringExtra("deviceId")
            App.deviceId = deviceId
            initViews()
        } else
            reloadApp(true)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Calls still in flight are cancelled; their failure callbacks see isCanceled and return
        // without touching the views of a destroyed screen.
        deviceCall?.cancel()
        progressCall?.cancel()
    }

    /**
     * Unregistering here pairs with the four registrations in onResume. Broadcasts sent while
     * paused are not delivered, and onResume's getData fetches the record again instead.
     */
    override fun onPause() {
        super.onPause()
        LocalBroadcastManager.getInstance(this).unregisterReceiver(notificationReceiver)
    }

    @SuppressLint("SetTextI18n")
    override fun onResume() {
        // Each resume refreshes the device record (skipped when onCreate found no deviceId) and
        // the drawer header's name and picture, then registers the receiver for four actions.
        super.onResume()
        if (deviceId != null)
            getData()
        val userName = findViewById<AppCompatTextView>(R.id.navUserName)
        userName.text = getName(applicationContext)
        val userImg = findViewById<CircleImageView>(R.id.navUserImage)
        // Disk and memory caching are off so a newly changed profile picture is not served from an
        // old cached copy.
        Glide.with(userImg.context)
                .load(getProfilePic(applicationContext))
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .skipMemoryCache(true)
                .error(R.drawable.ic_profile_user)
                .placeholder(R.drawable.ic_profile_user)
                .into(findViewById(R.id.navUserImage))
        // All four registrations use the same receiver object, so the single unregisterReceiver in
        // onPause removes them all.
        LocalBroadcastManager.getInstance(this).registerReceiver(
                notificationReceiver,
                IntentFilter(BroadCastKeys.WEIGHT_CHANGE_BROADCAST)
        )
        LocalBroadcastManager.getInstance(this).registerReceiver(
                notificationReceiver,
                IntentFilter(BroadCastKeys.POWER_BROADCAST)
        )
        LocalBroadcastManager.getInstance(this).registerReceiver(
                notificationReceiver,
                IntentFilter(BroadCastKeys.SAFEZONE_BROADCAST)
        )
        LocalBroadcastManager.getInstance(this).registerReceiver(
                notificationReceiver,
                IntentFilter(BroadCastKeys.FOTA_BROADCAST)
        )
    }

    /**
     * Renders every device field from deviceData, substituting "NA" for a missing name or address,
     * and ends by reloading the map image and starting a new chart request. It runs after each
     * successful load and after each push update through updateDeviceData.
     */
    private fun setDeviceData() {
        val battery = deviceData?.bat
        val isPowerOff = deviceData?.isPowerOff
        // getMarkerColor combines battery, power flag, last update time, safe-zone state and zone
        // count (0 when missing) into one colour string. That string drives both the status text
        // and the tint of the two status images.
        val markerColor = getMarkerColor(
                battery, isPowerOff, deviceData?.updatedAt, deviceData?.isInsideSafeZone,
                deviceData?.safezoneCount ?: 0
        )
        val name = findViewById<AppCompatTextView>(R.id.trackerName)
        name.text = deviceData?.name ?: "NA"
        val batteryTxt = findViewById<AppCompatTextView>(R.id.trackerBatteryTxt)
        // The same helper feeds checkSafezonePopUp, which compares its result with the literal
        // "Offline".
        val batteryText = setBatteryText(
                battery,
                isPowerOff,
                deviceData?.updatedAt
        )
        batteryTxt.text = batteryText
        val location = findViewById<AppCompatTextView>(R.id.trackerLocation)
        location.text = deviceData?.formattedAddress ?: "NA"
        val status = findViewById<AppCompatTextView>(R.id.trackerStatusTxt)
        // The status text depends on the marker colours returned by getMarkerColor. Any
        // other colour shows "NA", and Color.parseColor must still be able to parse it.
        val statusText = when (markerColor) {
            Constants.INSAFEZONE_MARKER -> getString(R.string.inside_safezone)
            Constants.OFFLINE_MARKER -> getString(R.string.offline)
            Constants.OUTSAFEZONE_MARKER -> getString(R.string.outside_safezone)
            Constants.NOSAFEZONE_MARKER -> getString(R.string.no_safe_zone)
            else -> "NA"
        }
        status.text = "Status : $statusText"
        findViewById<AppCompatImageView>(R.id.trackerStatus).setColorFilter(Color.parseColor(markerColor))
        findViewById<AppCompatImageView>(R.id.trackerStatusBackground).setColorFilter(
                Color.parseColor(markerColor)
        )
        // The pet drawable serves as the placeholder while the category icon loads and as the
        // fallback when the load fails.
        val img = findViewById<CircleImageView>(R.id.trackerImage)
        Glide.with(img.context).load(deviceData?.category?.icon)
                .error(R.drawable.ic_tracker_pet)
                .placeholder(R.drawable.ic_tracker_pet)
                .into(findViewById(R.id.trackerImage))
        loadMap()
        getGraphData()
    }

    /**
     * Every item closes the drawer afterwards. TRACKERS opens the chooser without clearing the
     * task, so this screen stays below it in the back stack.
     */
    override fun menuClick(menuType: NavigationMenu) {
        when (menuType) {
            NavigationMenu.PRIVACY -> launchWebView(WebViews.PRIVACY)
            NavigationMenu.FAQ -> launchWebView(WebViews.FAQ)
            NavigationMenu.TUTORIAL -> {
                val intent = Intent(this, TutorialActivity::class.java)
                intent.putExtra(KeyConstants.TUTORIAL, 0)
                startActivity(intent)
            }
            NavigationMenu.LOGOUT -> logoutDialog()
            NavigationMenu.TRACKERS -> reloadApp(false)
        }
        findViewById<DrawerLayout>(R.id.trackerDrawer).closeDrawer(GravityCompat.START)
    }

    /**
     * Back closes the topmost layer first, in the order drawer, firmware overlay, safe-zone
     * overlay. Only when none of these is open does the activity handle Back normally.
     */
    override fun onBackPressed() {
        when {
            findViewById<DrawerLayout>(R.id.trackerDrawer).isDrawerOpen(GravityCompat.START) ->
                findViewById<DrawerLayout>(R.id.trackerDrawer).closeDrawer(GravityCompat.START)

            findViewById<RelativeLayout>(R.id.fotaParent).visibility == View.VISIBLE ->
                findViewById<RelativeLayout>(R.id.fotaParent).visibility = View.GONE

            findViewById<RelativeLayout>(R.id.safeZoneParent).visibility == View.VISIBLE ->
                findViewById<RelativeLayout>(R.id.safeZoneParent).visibility = View.GONE

            else -> super.onBackPressed()
        }
    }

    @SuppressLint("DefaultLocale", "SetTextI18n")
    private fun getData() {
        // The guard drops a call made while a detail request is still running, for example an
        // onResume during a retry. showProgress(true) raises the flag and both callbacks lower it.
        if (!isLoading) {
            showProgress(true)
            deviceCall =
                    RestClient().deviceDetails(Utils.getToken(applicationContext), deviceId)
            deviceCall?.enqueue(object :
                    Callback<DeviceDetailModel> {
                override fun onFailure(call: Call<DeviceDetailModel>, t: Throwable) {
                    showProgress(false)
                    // The progress view is hidden first, but a cancelled call stops here so no
                    // error UI appears for a destroyed screen.
                    if (call.isCanceled) return
                    processError(null)
                }

                override fun onResponse(
                        call: Call<DeviceDetailModel>,
                        response: Response<DeviceDetailModel>
                ) {
                    showProgress(false)
                    if (response.isSuccessful) {
                        val data = response.body()
                        if (data != null) {
                            val message = if (response.body() != null)
                                response.body()?.message
                            else
                                null
                            // The body's code picks the branch. 602 stores the record and renders
                            // it. 601 shows the server message as a long toast and restarts at the
                            // chooser. 603 reports the message, or a generic data error when there
                            // is none. Any other code reports the message, which may be null.
                            when (data.code) {
                                602 -> {
                                    deviceData = data.data
                                    // Ownership is decided by exact equality between the record's
                                    // owner and the email read in onCreate; a null owner never
                                    // grants it.
                                    if (deviceData?.owner != null
                                            && deviceData?.owner == email
                                    ) {
                                        isAdmin = true
                                    }
                                    // checkSafezonePopUp runs before setDeviceData, so the
                                    // overlays are decided from the same fresh record that is
                                    // about to be rendered.
                                    checkSafezonePopUp()
                                    setDeviceData()
                                }
                                601 -> {
                                    showToast(
                                            response.body()?.message
                                                    ?: resources.getString(R.string.error_data), 1
                                    )
                                    reloadApp(true)
                                }
                                603 -> processError(
                                        message ?: resources.getString(
                                                R.string.error_data
                                        )
                                )
                                else -> processError(message)
                            }
                        } else
                            processError(null)
                    } else {
                        // HTTP 401 goes to gotoLogin from BaseActivity. Every other non-2xx
                        // status, and a null body above, go through processError with no message.
                        if (response.code() == 401)
                            gotoLogin()
                        else
                            processError(null)
                    }
                }
            })
        }
    }

    @SuppressLint("DefaultLocale")
    private fun getGraphData() {
        // Totals and the goal label are reset before the request, so a failed load does not leave
        // earlier numbers on screen.
        findViewById<AppCompatTextView>(R.id.trackerStepsTxt).text = "0"
        findViewById<AppCompatTextView>(R.id.trackerCaloriesTxt).text = "0"
        findViewById<AppCompatTextView>(R.id.trackerProgressGoal).text =
                "${resources.getString(R.string.daily_goal)} ${deviceData?.goal ?: 0} ${resources.getString(
                        R.string.steps
                )}"
        showGraphProgress(true)
        // Missing values fall back to weight 0, goal 0 and unit "lbs"; the date and time zone come
        // from the Utils helpers.
        progressCall =
                RestClient().getActivityReport(
                        Utils.getToken(this),
                        deviceData?.imei,
                        deviceData?.weight ?: 0,
                        deviceData?.goal ?: 0,
                        deviceData?.weightType ?: "lbs",
                        getCurrentDate(),
                        timeZone()
                )
        progressCall?.enqueue(object :
                Callback<GraphResponseModel> {
            override fun onFailure(call: Call<GraphResponseModel>, t: Throwable) {
                // A cancelled request returns without touching views. Other failures show the
                // error panel, which also hides the spinner.
                if (call.isCanceled) return
                showGraphError("No Data Available")
            }

            override fun onResponse(
                    call: Call<GraphResponseModel>,
                    response: Response<GraphResponseModel>
            ) {
                showGraphProgress(false)
                // A null or empty data list shows "No Data Available", while an HTTP error falls
                // back to showGraphError's default text.
                if (response.isSuccessful) {
                    val data = response.body()?.data
                    if (data == null || data.isEmpty())
                        showGraphError("No Data Available")
                    else
                        processGraph(data)
                } else showGraphError(null)
            }

        })
    }

    /**
     * Nothing changes when setBatteryText yields exactly "Offline". Otherwise a fotaStatus of 3 or
     * 4 shows the firmware overlay and hides the safe-zone prompt, so these two never show
     * together from this path. Any other status lets an admin whose device is outside its safe
     * zone reach safezoneDialog. For example, an online device with fotaStatus 4 gets only the
     * firmware overlay.
     */
    private fun checkSafezonePopUp() {
        val battery = deviceData?.bat
        val isPowerOff = deviceData?.isPowerOff
        val status = setBatteryText(battery, isPowerOff, deviceData?.updatedAt)
        if (status != "Offline") {
            if (deviceData?.fotaStatus == 3 || deviceData?.fotaStatus == 4) {
                val fotaParent = findViewById<RelativeLayout>(R.id.fotaParent)
                fotaParent.visibility = View.VISIBLE
                val safeZoneParent = findViewById<RelativeLayout>(R.id.safeZoneParent)
                safeZoneParent.visibility = View.GONE
            } else {
                if (isAdmin) {
                    if (deviceData != null && !deviceData!!.isInsideSafeZone) {
                        safezoneDialog()
                    }
                }
            }
        }
    }

    /**
     * Shows the prompt only when the device has zero safe zones. With a count of 0 and no saved
     * date, the prompt appears. With a saved date, it appears only when getDialogDifference
     * returns false. A count of 2, for example, always hides it.
     */
    private fun safezoneDialog() {
        if (deviceData != null && deviceData!!.safezoneCount == 0) {
            // Reads with the same deviceId key that setSafezoneDate writes under.
            val safezoneDate = getSafezoneDate(applicationContext, deviceId)
            if (safezoneDate != null) {
                val status = getDialogDifference(safezoneDate)
                if (status) {
                    val safeZoneParent = findViewById<RelativeLayout>(R.id.safeZoneParent)
                    safeZoneParent.visibility = View.GONE
                } else {
                    val safeZoneParent = findViewById<RelativeLayout>(R.id.safeZoneParent)
                    safeZoneParent.visibility = View.VISIBLE
                }
            } else {
                val safeZoneParent = findViewById<RelativeLayout>(R.id.safeZoneParent)
                safeZoneParent.visibility = View.VISIBLE
            }
        } else {
            val safeZoneParent = findViewById<RelativeLayout>(R.id.safeZoneParent)
            safeZoneParent.visibility = View.GONE
        }
    }

    private fun setUpMenu() {
        setSupportActionBar(findViewById(R.id.trackerToolbar))
        supportActionBar?.setDisplayShowTitleEnabled(false)
        // The toggle links the toolbar's navigation icon to the drawer; syncState then sets the
        // icon to match the drawer's current open or closed state.
        val mDrawerToggle = ActionBarDrawerToggle(
                this,
                findViewById(R.id.trackerDrawer),
                findViewById(R.id.trackerToolbar),
                R.string.navigation_drawer_open,
                R.string.navigation_drawer_close
        )
        findViewById<DrawerLayout>(R.id.trackerDrawer).addDrawerListener(mDrawerToggle)
        mDrawerToggle.syncState()
        // The adapter gets this activity as its NavigationMenuInterface, so item taps arrive in
        // menuClick.
        findViewById<RecyclerView>(R.id.menuRecycler).adapter =
                NavigationMenuAdapter(getMenuList(), this)
        findViewById<RecyclerView>(R.id.menuRecycler).adapter?.notifyDataSetChanged()
        findViewById<LinearLayout>(R.id.navHeader).setOnClickListener(this)
        val version = findViewById<AppCompatTextView>(R.id.menuVersion)
        version.text = "App Version 1.3.9.77"
    }

    /**
     * The order here is the order shown in the drawer. Each entry pairs an icon, a label string
     * and the NavigationMenu value passed back to menuClick.
     */
    private fun getMenuList(): List<NavigationMenuModels> {
        return ArrayList<NavigationMenuModels>().apply {
            add(NavigationMenuModels(R.drawable.ic_trackers, R.string.trackers, NavigationMenu.TRACKERS))
            add(NavigationMenuModels(R.drawable.ic_privacy, R.string.privacy, NavigationMenu.PRIVACY))
            add(NavigationMenuModels(R.drawable.ic_faq, R.string.faq, NavigationMenu.FAQ))
            add(NavigationMenuModels(R.drawable.ic_setup_wizard, R.string.setup_tutorial, NavigationMenu.TUTORIAL))
            add(NavigationMenuModels(R.drawable.ic_sign_out, R.string.sign_out, NavigationMenu.LOGOUT))
        }
    }

    /**
     * Stores today's date string in the default shared preferences under the raw deviceId, so each
     * device keeps its own "ask later" date. A later call overwrites the earlier value.
     */
    private fun setSafezoneDate() {
        PreferenceManager.getDefaultSharedPreferences(applicationContext).edit()
                .putString(deviceId, getCurrentDate()).apply()
    }

    /**
     * Registers this activity as the listener for every view handled in onClick except navHeader.
     * It then configures the chart once, so later loads only replace the chart's data.
     */
    private fun initViews() {
        findViewById<CardView>(R.id.trackerLocationLayout).setOnClickListener(this)
        findViewById<AppCompatImageView>(R.id.trackerProgressRefresh).setOnClickListener(this)
        findViewById<AppCompatButton>(R.id.trackerAlerts).setOnClickListener(this)
        findViewById<AppCompatImageView>(R.id.trackerProgressEdit).setOnClickListener(this)
        findViewById<AppCompatButton>(R.id.trackerManageDevice).setOnClickListener(this)
        findViewById<AppCompatImageView>(R.id.fotaDialogClose).setOnClickListener(this)
        findViewById<AppCompatImageView>(R.id.safeZoneClose).setOnClickListener(this)
        findViewById<AppCompatButton>(R.id.safeZoneDialogAskLater).setOnClickListener(this)
        findViewById<AppCompatButton>(R.id.safeZoneDialogBtn).setOnClickListener(this)
        findViewById<View>(R.id.trackerProgressErrorBtn).setOnClickListener(this)
        initBar()
    }

    private fun launchWebView(page: WebViews) {
        // The enum value goes into the intent as a Serializable extra under "page".
        val intent = Intent(this, WebViewActivity::class.java)
        intent.putExtra("page", page)
        startActivity(intent)
    }

    /**
     * With status true, the chooser starts as the root of a new, cleared task, so this screen and
     * everything beneath it are removed and Back cannot return here. With false, the chooser is
     * simply pushed on top.
     */
    private fun reloadApp(status: Boolean) {
        val reloadIntent = Intent(this, ChooseTrackerActivity::class.java)
        if (status) {
            reloadIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            reloadIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
        }
        startActivity(reloadIntent)
    }

    /**
     * Runs only when no device is on screen. It shows a short toast with the message or a generic
     * text, then a dialog that Back and outside taps cannot dismiss. Retry calls getData again,
     * choose device restarts the chooser cleanly, and cancel closes this activity.
     */
    private fun showError(error: String?) {
        showProgress(false)
        showToast(error ?: resources.getString(R.string.error_something), 0)
        val dialog = AlertDialog.Builder(this)
        dialog.setTitle(getString(R.string.app_name))
        dialog.setIcon(R.mipmap.ic_launcher)
        dialog.setCancelable(false)
        dialog.setMessage(resources.getString(R.string.error_server))
        dialog.setPositiveButton(resources.getString(R.string.retry)) { _, _ ->
            getData()
        }
        dialog.setNeutralButton(resources.getString(R.string.choose_device)) { _, _ ->
            reloadApp(true)
        }
        dialog.setNegativeButton(resources.getString(R.string.cancel)) { dialogInterface, _ ->
            dialogInterface.dismiss()
            this.finish()
        }
        dialog.show()
    }

    @SuppressLint("SetTextI18n")
    private fun initBar() {
        // setDrawBarShadow is set to false here and to true at the end of this block, so shadows
        // end up on.
        findViewById<BarChart>(R.id.trackerProgressGraph).setDrawBarShadow(false)
        findViewById<BarChart>(R.id.trackerProgressGraph).setDrawValueAboveBar(true)
        findViewById<BarChart>(R.id.trackerProgressGraph).setScaleEnabled(false)
        findViewById<BarChart>(R.id.trackerProgressGraph).description.isEnabled = false
        findViewById<BarChart>(R.id.trackerProgressGraph).setMaxVisibleValueCount(10)
        findViewById<BarChart>(R.id.trackerProgressGraph).setDrawGridBackground(false)
        findViewById<BarChart>(R.id.trackerProgressGraph).legend.isEnabled = false
        findViewById<BarChart>(R.id.trackerProgressGraph).setExtraBottomOffset(10f)
        findViewById<BarChart>(R.id.trackerProgressGraph).setDrawBarShadow(true)

        val formatter: ValueFormatter = object : ValueFormatter() {
            override fun getFormattedValue(value: Float): String {
                return value.toInt().toString()
            }
        }
        // The later labelCount = 3 replaces the earlier count of 1. The minimum is pinned at 0,
        // spaceTop adds headroom above the highest value, and labels are truncated to whole
        // numbers, so 1234.9 shows as 1234.
        findViewById<BarChart>(R.id.trackerProgressGraph).axisLeft.apply {
            setDrawGridLines(false)
            setDrawAxisLine(false)
            setLabelCount(1, false)
            position = YAxis.YAxisLabelPosition.OUTSIDE_CHART
            spaceTop = 20f
            axisMinimum = 0f
            labelCount = 3
            valueFormatter = formatter
        }
        findViewById<BarChart>(R.id.trackerProgressGraph).axisRight.isEnabled = false
        // Granularity 1 keeps x labels on whole positions, the same integer indices that
        // processGraph gives its bars and that its label formatter looks up.
        findViewById<BarChart>(R.id.trackerProgressGraph).xAxis.apply {
            setDrawGridLines(false)
            setDrawAxisLine(false)
            position = XAxis.XAxisPosition.BOTTOM
            granularity = 1f
            labelCount = 7
        }

        val marker = GraphMarker(this)
        marker.chartView = findViewById(R.id.trackerProgressGraph)
        findViewById<BarChart>(R.id.trackerProgressGraph).marker = marker

        // The default bar renderer is replaced by CustomBarChartRender, built from this chart's
        // own animator and viewport handler.
        findViewById<BarChart>(R.id.trackerProgressGraph).renderer = CustomBarChartRender(
                findViewById(R.id.trackerProgressGraph),
                findViewById<BarChart>(R.id.trackerProgressGraph).animator,
                findViewById<BarChart>(R.id.trackerProgressGraph).viewPortHandler
        )
    }

    @SuppressLint("SetTextI18n")
    private fun processGraph(dataList: List<GraphResponseModel.DataBean>) {
        // Always builds exactly seven bars, whatever the length of dataList.
        drawLimitLine()
        var stepCount: Int
        var calories: Double
        var date: String
        val barEntries = ArrayList<BarEntry>()
        val colorsList = ArrayList<Int>()
        val goal = deviceData?.goal ?: 0
        // For i from 0 to 6, the offset passed to getDate and getReportDay is 6 - i, so bar 0 uses
        // offset 6 and bar 6 uses offset 0. The label from getReportDay is stored as each entry's
        // data for the x-axis formatter.
        for (i in 0 until 7) {
            date = getDate(6 - i)
            val day = getReportDay(6 - i)
            stepCount = 0
            calories = 0.0
            // Reports are matched by comparing getDay(curDate) with the date for this offset. When
            // several match, the last one in the list wins; a bar with no match stays at 0 steps
            // and 0 calories.
            for (report in dataList) {
                if (getDay(report.curDate) == date) {
                    stepCount = report.stepcount
                    calories = report.totalcalories
                }
            }
            // Only the offset-0 bar writes the steps and calories text, with calories truncated,
            // so 312.8 shows as 312.
            if (6 - i == 0) {
                findViewById<AppCompatTextView>(R.id.trackerStepsTxt).text =
                        stepCount.toString()
                findViewById<AppCompatTextView>(R.id.trackerCaloriesTxt).text =
                        calories.toInt().toString()
            }
            // A bar gets the goal colour once its steps reach the goal. With goal 5000, 4999 steps
            // is normal and 5000 is goal; with goal 0, every bar gets the goal colour.
            if (goal > stepCount)
                colorsList.add(resources.getColor(R.color.graphNormal))
            else
                colorsList.add(resources.getColor(R.color.graphGoal))

            barEntries.add(BarEntry(i.toFloat(), stepCount.toFloat(), day))
        }
        val set = BarDataSet(barEntries, null).apply {
            colors = colorsList
            setDrawIcons(false)
            setDrawValues(false)
            highLightColor = resources.getColor(R.color.graphHighLight)
        }
        val dataSets = ArrayList<IBarDataSet>()
        dataSets.add(set)

        val data = BarData(dataSets).apply {
            setValueTextSize(20f)
            barWidth = 0.7f
        }
        findViewById<BarChart>(R.id.trackerProgressGraph).data = data

        // Maps an axis position back to the label stored on the entry at that integer index.
        findViewById<BarChart>(R.id.trackerProgressGraph).xAxis.valueFormatter =
                object : ValueFormatter() {
                    override fun getFormattedValue(value: Float): String {
                        return barEntries[value.toInt()].data.toString()
                    }
                }


        // If the chart's current top is above the goal, that top is kept; otherwise the goal plus
        // an eighth is used. Goal 8000 with a chart top of 6000 gives 9000, and goal 0 with no
        // steps gives 10.
        val yMax =
                deviceData?.goal?.toFloat() ?: 0f
        findViewById<BarChart>(R.id.trackerProgressGraph).axisLeft.axisMaximum =
                if (findViewById<BarChart>(R.id.trackerProgressGraph).yChartMax > yMax)
                    findViewById<BarChart>(R.id.trackerProgressGraph).yChartMax
                else
                    yMax + if (yMax > 0) yMax / 8 else 10f
        findViewById<BarChart>(R.id.trackerProgressGraph).invalidate()
    }

    private fun drawLimitLine() {

        // Replaces any earlier limit lines with a single line at the goal, labelled with the goal
        // value, so repeated chart loads do not stack lines. deviceData and its goal must be
        // non-null here because of the !! on goal.
        val line = LimitLine(
                deviceData?.goal!!.toFloat(),
                "${deviceData?.goal ?: 0} goal"
        ).apply {
            lineColor = resources.getColor(R.color.colorGoal)
            lineWidth = 2f
            enableDashedLine(10f, 0f, 0f)
            labelPosition = LimitLine.LimitLabelPosition.RIGHT_TOP
            textSize = 10f
        }

        findViewById<BarChart>(R.id.trackerProgressGraph).axisLeft.apply {
            removeAllLimitLines()
            addLimitLine(line)
        }
    }


    @SuppressLint("SetTextI18n")
    private fun showGraphError(error: String?) {
        // showGraphProgress(false) also hides the error panel, so the panel is made visible only
        // after it. In the reverse order the panel would end up hidden.
        showGraphProgress(false)
        findViewById<AppCompatTextView>(R.id.trackerProgressErrorTxt).text =
                error ?: "No Data Found"
        findViewById<LinearLayout>(R.id.trackerProgressError).visibility = View.VISIBLE
    }

    private fun showGraphProgress(visibility: Boolean) {
        // While loading, the chart is INVISIBLE rather than GONE, so it keeps its space and the
        // layout does not jump. Afterwards the chart is shown and both the spinner and the error
        // panel are hidden.
        if (visibility) {
            findViewById<ProgressBar>(R.id.trackerProgress).visibility = View.VISIBLE
            findViewById<BarChart>(R.id.trackerProgressGraph).visibility = View.INVISIBLE
            findViewById<LinearLayout>(R.id.trackerProgressError).visibility = View.GONE
        } else {
            findViewById<BarChart>(R.id.trackerProgressGraph).visibility = View.VISIBLE
            findViewById<LinearLayout>(R.id.trackerProgressError).visibility = View.GONE
            findViewById<ProgressBar>(R.id.trackerProgress).visibility = View.GONE
        }
    }

    private fun loadMap() {
        // Does nothing before deviceData loads. Otherwise it requests a static map image centred
        // on the device's lattitude and longitude, with the API key taken from string resources.
        // The image's corners are rounded by the small spacing dimension, and a map drawable is
        // used as placeholder and fallback.
        deviceData?.let {

            val url = "https://maps.google.com/maps/api/staticmap?center=${it.lattitude},${it.longitude}&zoom=18" +
                    "&size=400x400&sensor=false&key=${resources.getString(R.string.google_api_key)}"

            val img = findViewById<AppCompatImageView>(R.id.trackerMap)
            Glide.with(img.context).load(url)
                    .apply(
                            RequestOptions().transform(
                                    RoundedCorners(resources.getDimensionPixelOffset(
                                            R.dimen.spacing_small
                                    ))
                            )
                    )
                    .error(R.drawable.ic_map)
                    .placeholder(R.drawable.ic_map)
                    .into(findViewById(R.id.trackerMap))
        }
    }

    private fun showProgress(visibility: Boolean) {
        // As the only writer of isLoading, this keeps the flag matched to whether the full-screen
        // progress view is showing.
        isLoading = if (visibility) {
            findViewById<RelativeLayout>(R.id.locationProgress).visibility = View.VISIBLE
            true
        } else {
            findViewById<RelativeLayout>(R.id.locationProgress).visibility = View.GONE
            false
        }
    }

    private fun showToast(message: String?, duration: Int) {
        // Falls back to the generic error string on null. The duration is a Toast constant: 0 is
        // short and 1 is long, as used in this class.
        Toast.makeText(
                applicationContext, message ?: resources.getString(R.string.error_something), duration
        ).show()
    }

    private fun processError(message: String?) {
        // With no device loaded yet, the blocking retry dialog is the only way forward. Once a
        // device is shown, a failed refresh only shows a long toast and leaves the older data on
        // screen.
        if (deviceData == null) {
            showError(message)
        } else
            showToast(message, 1)
    }

    /**
     * An inner class, so it reads and writes the activity's deviceData and views directly. It
     * ignores every broadcast until a device record with an _id has loaded.
     */
    inner class NotificationReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if (deviceData != null) {
                if (deviceData?._id != null) {
                    if (intent.action == BroadCastKeys.WEIGHT_CHANGE_BROADCAST) {
                        // A weight change writes weight, goal (0 when the extras are missing) and
                        // unit straight into deviceData. The chart is requested again only when
                        // the "type" extra is true.
                        val weight = intent.getIntExtra("weight", 0)
                        val goal = intent.getIntExtra("goal", 0)
                        val weightType = intent.getStringExtra("weightType")
                        val isGraphUpdate = intent.getBooleanExtra("type", false)

                        deviceData?.weightType = weightType
                        deviceData?.weight = weight
                        deviceData?.goal = goal

                        if (isGraphUpdate) getGraphData()
                    } else if (intent.action == BroadCastKeys.POWER_BROADCAST) {

                        // Power and safe-zone payloads are applied only when their deviceId
                        // matches the device on screen. Both pass the current isInsideSafeZone, so
                        // these payloads never change the safe-zone state.
                        if (intent.extras?.get("data") != null) {
                            val powerModel =
                                    intent.extras?.get("data") as PowerNotificationModel

                            //check current device and notification device are same
                            if (powerModel.deviceId == deviceData?._id) {
                                updateDeviceData(
                                        powerModel.deviceIcon,
                                        powerModel.battery,
                                        powerModel.isPowerOff,
                                        powerModel.latitude,
                                        powerModel.longitude,
                                        powerModel.deviceName,
                                        powerModel.filterDate,
                                        deviceData?.isInsideSafeZone,
                                        powerModel.formattedAddress, powerModel.alertCount, powerModel.isGpsAccurate
                                )
                            }
                        }

                    } else if (intent.action == BroadCastKeys.SAFEZONE_BROADCAST) {

                        if (intent.extras?.get("data") != null) {
                            val safeZoneModel =
                                    intent.extras?.get("data") as SafeZoneNotificationModel

                            //check current device and notification device are same
                            if (safeZoneModel.deviceId == deviceData?._id) {
                                updateDeviceData(
                                        safeZoneModel.deviceIcon,
                                        safeZoneModel.battery,
                                        safeZoneModel.isPowerOff,
                                        safeZoneModel.latitude,
                                        safeZoneModel.longitude,
                                        safeZoneModel.deviceName,
                                        safeZoneModel.filterDate,
                                        deviceData?.isInsideSafeZone,
                                        safeZoneModel.formattedAddress, safeZoneModel.alertCount, safeZoneModel.isGpsAccurate

                                )
                            }
                        }

                    } else if (intent.action == BroadCastKeys.FOTA_BROADCAST) {

                        // On a matching id, the firmware status is always stored, but overlay
                        // changes are skipped while a detail load runs. Status 3 or 4 shows the
                        // overlay, 5 hides it, and 6 opens a dialog that closes only through its
                        // button; other values change nothing on screen. Unlike
                        // checkSafezonePopUp, showing the overlay here leaves the safe-zone prompt
                        // as it is.
                        val deviceId = intent.getStringExtra("deviceId")
                        val fotaStatus = intent.getIntExtra("fotaStatus", 0)
                        if (deviceId == deviceData?._id) {
                            deviceData?.fotaStatus = fotaStatus
                            if (!isLoading) {
                                if (deviceData?.fotaStatus == 3 || deviceData?.fotaStatus == 4) {
                                    val fotaParent =
                                            findViewById<RelativeLayout>(R.id.fotaParent)
                                    fotaParent.visibility = View.VISIBLE
                                } else if (deviceData?.fotaStatus == 5) {
                                    val fotaParent =
                                            findViewById<RelativeLayout>(R.id.fotaParent)
                                    fotaParent.visibility = View.GONE
                                } else if (deviceData?.fotaStatus == 6) {
                                    val alertDialogBuilder = AlertDialog.Builder(this@TrackerActivity)
                                    alertDialogBuilder.setCancelable(false)
                                    alertDialogBuilder.setTitle(getString(R.string.text_update_error))
                                    alertDialogBuilder.setMessage(getString(R.string.text_update_error_dialog))
                                    alertDialogBuilder.setPositiveButton(getString(R.string.action_okay)) { dialog, _ ->
                                        dialog.dismiss()
                                    }
                                    alertDialogBuilder.show()
                                }
                            }
                        }

                    }
                }
            }
        }
    }

    /**
     * Copies push values onto deviceData and re-renders through setDeviceData, which also reloads
     * the map and starts a new chart request. powerStatus, lattitude, longitude and
     * isInsideSafezone must be non-null because of the !! on each. The icon is stored only when
     * deviceData has a category.
     */
    private fun updateDeviceData(
            icon: String?,
            battery: String?,
            powerStatus: Boolean?,
            lattitude: Double?,
            longitude: Double?,
            deviceName: String?,
            updatedAt: String?,
            isInsideSafezone: Boolean?,
            formattedAddress: String?,
            alertCount: Int, isGpsAccurate: Boolean
    ) {
        deviceData?.category?.icon = icon
        deviceData?.bat = battery
        deviceData?.isPowerOff = powerStatus!!
        deviceData?.lattitude = lattitude!!
        deviceData?.longitude = longitude!!
        deviceData?.name = deviceName
        deviceData?.updatedAt = updatedAt
        deviceData?.isInsideSafeZone = isInsideSafezone!!
        deviceData?.formattedAddress = formattedAddress
        deviceData?.alertCount = alertCount
        deviceData?.isGpsAccurate = isGpsAccurate
        setDeviceData()
    }

    /**
     * One receiver instance, so the object registered in onResume is the same one that onPause
     * unregisters.
     */
    private val notificationReceiver = NotificationReceiver()

}
