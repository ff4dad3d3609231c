/*
 * Shows one tracked device on a Google map, with its battery state, a trail of recent positions,
 * and controls for live tracking, on-demand location, history, directions and a dog-walker screen.
 * The device arrives as JSON in the "data" extra. On resume, getData refreshes the device and its
 * logs from the REST client, then loadMarkers redraws the pin, dots and polyline while
 * setDeviceData refreshes the header. Live tracking is started and stopped through callTracking
 * and an in-layout dialog chosen by a type number in trackingDialog. A countdown timer, the
 * liveTrackingStatus flag and the keep-screen-on window flag change together. Local broadcasts for
 * tracking, power, safe-zone and firmware events feed new positions in through updateDeviceData
 * and addLocationData.
 */
package com.evritix.tracker.ui.tracker.activity

import android.Manifest
import android.annotation.SuppressLint
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.os.CountDownTimer
import android.view.View
import android.view.WindowManager
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.preference.PreferenceManager

import com.evritix.tracker.R
import com.evritix.tracker.firebase.BroadCastKeys
import com.evritix.tracker.firebase.models.LiveTrackingNotificationModel
import com.evritix.tracker.firebase.models.PowerNotificationModel
import com.evritix.tracker.firebase.models.SafeZoneNotificationModel
import com.evritix.tracker.ui.BaseActivity
import com.evritix.tracker.ui.device.add.models.InviteResponseModel
import com.evritix.tracker.ui.device.history.HistoryActivity
import com.evritix.tracker.ui.tracker.models.DeviceDataLogsModel
import com.evritix.tracker.ui.tracker.models.DeviceModel
import com.evritix.tracker.ui.tracker.models.OnDemandResponseModel
import com.evritix.tracker.util.PermissionUtil
import com.evritix.tracker.util.PermissionUtils
import com.evritix.tracker.util.Utils
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.JointType
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.gms.maps.model.PolylineOptions
import com.google.gson.Gson

import kotlinx.android.synthetic.main.activity_location.*

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * The activity is its own click listener and map-ready callback. The map can therefore become
 * ready before or after the device data is set, and loadMarkers and setUpGPSBtn both return early
 * until googleMap is non-null.
 */
class LocationActivity : BaseActivity(), View.OnClickListener, OnMapReadyCallback {
    /**
     * Current device snapshot. It is null until onCreate parses the extra. getData replaces it
     * wholesale on code 602, and updateDeviceData patches it field by field.
     */
    var deviceData: DeviceModel.DataBean? = null
    /**
     * The map's own my-location view, found in setUpGPSBtn. It stays null when location permission
     * is missing, so locationGps clicks then do nothing.
     */
    var locationButton: View? = null
    var googleMap: GoogleMap? = null
    /**
     * The three request handles are kept so onDestroy and the timer stop helpers can cancel them.
     */
    private var historyCall: Call<DeviceDataLogsModel>? = null
    private var demandCall: Call<OnDemandResponseModel>? = null
    private var trackingCall: Call<InviteResponseModel>? = null
    /**
     * Newest-first position log. getData clears and refills it, addLocationData inserts new
     * entries at index 0, and animateMap centers the camera on index 0.
     */
    private var locationData = mutableListOf<DeviceDataLogsModel.Data>()
    private var gson = Gson()
    private val notificationReceiver = NotificationReceiver()
    /**
     * Set through showProgress and directly by onDemand. It blocks getData, a second onDemand, and
     * firmware popup changes in the receiver.
     */
    private var isLoading: Boolean = false

    private var countDownTimer: CountDownTimer? = null
    private val liveTrackingDialog: Int = 30000
    /**
     * Countdown length in milliseconds, used both for on-demand requests and for waiting on the
     * first live-tracking push after a start request.
     */
    private val onDemandTime: Int = 60000
    private var timerStatus = TimerStatus.STOPPED
    /**
     * Text the timer view is reset to whenever a countdown stops.
     */
    private var defaultTime = "00:00"
    /**
     * Becomes true only after a start-tracking request returns code 602. While it is true, getData
     * returns early, and history, directions, dog walker and back go through dialog 3; onResume
     * and onPause also toggle keep-screen-on.
     */
    private var liveTrackingStatus = false
    /**
     * Set to true in getData when the device owner equals the stored email.
     */
    private var isAdmin = false
    private var email: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_location)
        this.email = Utils.getEmail(applicationContext)
        // Setup runs only when extras exist and "data" holds text. An empty or null string shows
        // an error toast and closes the screen.
        if (intent.extras != null) {
            val dataJson = intent.getStringExtra("data")
            if (dataJson.isNullOrEmpty()) {
                Toast.makeText(
                    applicationContext,
                    getString(R.string.error_something),
                    Toast.LENGTH_SHORT
                ).show()
                finish()
            } else {
                // deviceData must be parsed before initViews, because setDeviceData and the
                // permission path read it right away.
                deviceData = gson.fromJson(dataJson, DeviceModel.DataBean::class.java)
                initViews()
            }
        }
    }

    /**
     * The receiver is unregistered so broadcasts stop reaching a dead activity. Retrofit reports a
     * cancelled call to onFailure, where the history and tracking callbacks check isCanceled and
     * stay silent.
     */
    override fun onDestroy() {
        super.onDestroy()
        LocalBroadcastManager.getInstance(this).unregisterReceiver(notificationReceiver)
        if (historyCall != null) {
            if (historyCall!!.isExecuted) {
                historyCall!!.cancel()
            }
        }

        if (demandCall != null) {
            if (demandCall!!.isExecuted) {
                demandCall!!.cancel()
            }
        }
        if (trackingCall != null) {
            if (trackingCall!!.isExecuted) {
                trackingCall!!.cancel()
            }
        }
        // Cancelling the timer keeps onTick and onFinish from touching views after destroy.
        if (countDownTimer != null) {
            countDownTimer!!.cancel()
        }
    }

    override fun onClick(view: View?) {
        // Each branch is picked by the clicked view's id. A null view matches nothing.
        when (view?.id) {
            R.id.locationExpand -> {
                // Toggles the details panel and swaps its open or close icon to match.
                val visibility = locationExpandLayout.visibility
                if (visibility == View.VISIBLE) {
                    locationExpandLayout.visibility = View.GONE
                    locationExpand.setImageResource(R.drawable.ic_pet_open)
                } else {
                    locationExpandLayout.visibility = View.VISIBLE
                    locationExpand.setImageResource(R.drawable.ic_pet_close)
                }
            }
            R.id.locationGlobe -> {
                if (googleMap != null) {
                    // Only satellite switches back to normal; any other map type becomes
                    // satellite.
                    if (googleMap!!.mapType == GoogleMap.MAP_TYPE_SATELLITE) {
                        googleMap!!.mapType = GoogleMap.MAP_TYPE_NORMAL
                    } else {
                        googleMap!!.mapType = GoogleMap.MAP_TYPE_SATELLITE
                    }
                }

            }
            R.id.locationGps -> {
                if (googleMap != null) {
                    // Forwards the tap to the map's hidden my-location view, so the map's own
                    // centering behavior runs from the custom button.
                    locationButton?.callOnClick()
                }
            }
            R.id.locationHistory -> {
                // While live tracking is on, history, directions and dog walker open dialog 3 with
                // a redirect key. The dialog's exit button ends the local tracking state and then
                // navigates.
                if (liveTrackingStatus) {
                    trackingDialog(3, "history")
                } else {
                    launchHistory()
                }
            }
            R.id.locationDirection -> {
                if (liveTrackingStatus) {
                    trackingDialog(3, "direction")
                } else {
                    launchGmap()
                }
            }
            R.id.locationRefresh -> {
                // Manual refresh. getData ignores it while a load or live tracking is in progress.
                getData()
            }
            R.id.locationDogWalker -> {
                if (liveTrackingStatus) {
                    trackingDialog(3, "dogwalker")
                } else {
                    launchDogWalker()
                }
            }
            R.id.locationDeviceGps -> {
                // Recenters on the newest logged position, or on the device when the log is empty.
                animateMap()
            }
            R.id.locationTracking -> {
                // During live tracking this opens the stop confirmation (dialog 1). Otherwise, a
                // true result from Utils.getOfflineStatus lets the flow continue and false shows
                // the offline toast. A device inside a safe zone gets the alert dialog instead of
                // the start dialog (dialog 0).
                if (liveTrackingStatus) {
                    trackingDialog(1, null)
                } else {
                    if (Utils.getOfflineStatus(deviceData?.bat, deviceData?.isPowerOff, deviceData?.updatedAt)) {
                        if (deviceData?.isInsideSafeZone!!) {
                            loadAlertDialog()
                        } else {
                            trackingDialog(0, null)
                        }
                    } else {
                        showToast("Device is in offline")
                    }
                }
            }
            R.id.locationOnDemand -> {
                // On-demand uses the same checks as tracking, and is also refused while live
                // tracking runs.
                if (Utils.getOfflineStatus(deviceData?.bat, deviceData?.isPowerOff, deviceData?.updatedAt)) {
                    if (deviceData?.isInsideSafeZone!!) {
                        loadAlertDialog()
                    } else {
                        if (liveTrackingStatus) {
                            showToast("Live tracking is going on")
                        } else {
                            onDemand()
                        }
                    }
                } else {
                    showToast("Device is in offline")
                }
            }
            R.id.locationBackBtn -> {
                // Goes through onBackPressed so open overlays and live tracking are handled before
                // the screen closes.
                onBackPressed()
            }
            R.id.liveTrackingDialogClose -> {
                trackingParent.visibility = View.GONE
            }
            R.id.fotaDialogClose -> {
                fotaParent.visibility = View.GONE
            }
        }
    }

    override fun onBackPressed() {
        // Back first closes the tracking overlay, then the firmware overlay. During live tracking
        // it asks through dialog 3, whose "exit" redirect finishes the activity. Only when none of
        // these apply does the screen close.
        if (trackingParent.visibility == View.VISIBLE) {
            trackingParent.visibility = View.GONE
        } else if (fotaParent.visibility == View.VISIBLE) {
            fotaParent.visibility = View.GONE
        } else if (liveTrackingStatus) {
            trackingDialog(3, "exit")
        } else {
            super.onBackPressed()
        }
    }

    override fun onMapReady(map: GoogleMap?) {
        // Rotation and the map toolbar are turned off. Markers are drawn here in case device data
        // was already loaded before the map was ready.
        googleMap = map
        googleMap?.uiSettings?.isRotateGesturesEnabled = false
        googleMap?.uiSettings?.isMapToolbarEnabled = false
        loadMarkers()
        setUpGPSBtn()
    }

    override fun onPause() {
        super.onPause()
        // Keep-screen-on is released when the screen leaves the foreground and re-added in
        // onResume while tracking is still live.
        if (liveTrackingStatus) {
            wakeScreen(false)
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // The request code is not checked, so any passing result retries the my-location setup.
        if (PermissionUtil.verifyPermissions(grantResults)) {
            setUpGPSBtn()
        }
    }

    override fun onResume() {
        super.onResume()
        // Restores keep-screen-on for an active tracking session before refreshing the data.
        if (liveTrackingStatus) {
            wakeScreen(true)
        }
        getData()
    }

    // Inits
    private fun initViews() {
        // Registered once here and unregistered in onDestroy, so each push is handled once.
        LocalBroadcastManager.getInstance(this).registerReceiver(
            notificationReceiver,
            IntentFilter(BroadCastKeys.TRACKING_BROADCAST)
        )
        // The same receiver instance is also registered for the safe-zone, power and firmware
        // actions; onReceive branches on intent.action.
        LocalBroadcastManager.getInstance(this).registerReceiver(
            notificationReceiver,
            IntentFilter(BroadCastKeys.SAFEZONE_BROADCAST)
        )
        LocalBroadcastManager.getInstance(this).registerReceiver(
            notificationReceiver,
            IntentFilter(BroadCastKeys.POWER_BROADCAST)
        )
        LocalBroadcastManager.getInstance(this).registerReceiver(
            notificationReceiver,
            IntentFilter(BroadCastKeys.FOTA_BROADCAST)
        )
        (supportFragmentManager.findFragmentById(R.id.locationMap) as SupportMapFragment?)?.getMapAsync(this)
        // Sets the tracking button label before the first data refresh; setDeviceData sets it
        // again.
        updateBtn()
        setDeviceData()
        // Asked after the map request has been queued. setUpGPSBtn needs the map, so it does
        // nothing until onMapReady calls it again.
        checkLocationPermission()

        locationGps.setOnClickListener(this)
        locationDogWalker.setOnClickListener(this)
        locationExpand.setOnClickListener(this)
        locationDeviceGps.setOnClickListener(this)
        locationRefresh.setOnClickListener(this)
        locationBackBtn.setOnClickListener(this)
        locationHistory.setOnClickListener(this)
        locationGlobe.setOnClickListener(this)
        locationDirection.setOnClickListener(this)
        locationTracking.setOnClickListener(this)
        locationOnDemand.setOnClickListener(this)
        liveTrackingDialogClose.setOnClickListener(this)
        fotaDialogClose.setOnClickListener(this)
    }

    // Location Permission
    private fun checkLocationPermission() {
        // Three paths. If permission is granted, set up the button. If the boolean preference
        // "menifest_permission" is true, no request is made; a toast shows and
        // PermissionUtils.showAppInfo opens the app info screen. Otherwise PermissionUtils asks
        // for location permission.
        if (ContextCompat.checkSelfPermission(
                applicationContext, Manifest.permission.ACCESS_FINE_LOCATION
            ) == PackageManager.PERMISSION_GRANTED
        ) {
            setUpGPSBtn()
        } else if (PreferenceManager.getDefaultSharedPreferences(applicationContext).getBoolean(
                "menifest_permission",
                false
            )
        ) {
            Toast.makeText(
                applicationContext, getString(R.string.error_permission), Toast.LENGTH_SHORT
            ).show()
            PermissionUtils.showAppInfo(this)
        } else {
            PermissionUtils.checkLocationPermission(this)
        }
    }

    /**
     * Needs both a ready map and fine-location permission. With both, the map's my-location layer
     * is enabled, its built-in button is hidden, and locationGps is shown in its place. Without
     * permission, locationGps is hidden.
     */
    @SuppressLint("MissingPermission")
    private fun setUpGPSBtn() {
        if (googleMap != null) {
            val permission = ContextCompat.checkSelfPermission(
                this, Manifest.permission.ACCESS_FINE_LOCATION
            )
            if (permission == PackageManager.PERMISSION_GRANTED) {
                googleMap?.isMyLocationEnabled = true
                // Hide the map's built-in my-location button; locationGps triggers it instead
                val locationButton = (supportFragmentManager.findFragmentById(R.id.locationMap)!!.view?.findViewById<View>(
                    Integer.parseInt("1")
                )?.parent as View).findViewById<View>(Integer.parseInt("2"))
                this.locationButton = locationButton
                locationButton?.visibility = View.GONE
                locationGps.visibility = View.VISIBLE
            } else {
                locationGps.visibility = View.GONE
            }
        }
    }

    // Get data
    private fun getData() {
        // Returning early while live tracking keeps clear() below from wiping positions that
        // tracking broadcasts have prepended.
        if (isLoading || liveTrackingStatus) {
            return
        }
        // showProgress(true) also sets isLoading, which blocks overlapping refreshes until the
        // response clears it.
        showProgress(true)
        // Cleared before the request, so after success the list holds only this response's logs.
        locationData.clear()
        historyCall = Utils.RestClient().getDataWithLogs(
            Utils.getToken(applicationContext), deviceData?.imei, "5"
        )
        historyCall?.enqueue(object : Callback<DeviceDataLogsModel?> {
            override fun onResponse(
                call: Call<DeviceDataLogsModel?>, response: Response<DeviceDataLogsModel?>
            ) {
                // Loading ends before the response is examined, so every response path, including
                // the early returns, leaves isLoading false.
                showProgress(false)
                if (response.isSuccessful) {
                    val model = response.body()
                    if (model != null) {
                        // Code 602 is the success path: it takes the server's device object, fills
                        // the log, sets isAdmin when the owner matches, and may raise the firmware
                        // overlay.
                        if (model.code == 602) {
                            deviceData = model.device
                            if (model.data.isNotEmpty()) {
                                locationData.addAll(model.data)
                            } else {
                                showToast("No device data found")
                            }
                            if (deviceData?.owner != null && deviceData?.owner == email) {
                                isAdmin = true
                            }
                            checkFotaPopUp()
                        } else {
                            // The server message is shown. When the message is null and the code
                            // is 603, "No device data found" is shown instead.
                            Toast.makeText(
                                applicationContext,
                                model.message ?: if (model.code == 603) {
                                    "No device data found"
                                } else {
                                    null
                                },
                                Toast.LENGTH_SHORT
                            ).show()
                            // Code 601 restarts at ChooseTrackerActivity and returns before any
                            // redraw.
                            if (model.code == 601) {
                                reloadApp(true)
                                return
                            }
                        }
                    }
                } else {
                    // HTTP 401 sends the user to login and skips the redraw.
                    if (response.code() == 401) {
                        gotoLogin()
                        return
                    } else {
                        showError("Data fetch failed.")
                    }
                }
                // Reached on success and on other failed codes, so the map and header are redrawn
                // from whatever deviceData and locationData hold.
                loadMarkers()
                setDeviceData()
            }

            override fun onFailure(call: Call<DeviceDataLogsModel?>, t: Throwable) {
                // Cancellation from onDestroy is silent; any other failure hides the spinner and
                // shows a generic toast.
                if (call.isCanceled) {
                    // Canceled
                } else {
                    showError()
                }
            }
        })
    }

    private fun onDemand() {
        // One on-demand request at a time. A 60000 ms countdown shows while it waits. If the
        // countdown ends first, stopTimer(true) shows dialog 4 and cancels demandCall, whose
        // onFailure then clears isLoading.
        if (isLoading) {
            return
        }
        isLoading = true

        startCountDownTimer(onDemandTime, false)
        demandCall = Utils.RestClient().onDemand(Utils.getToken(applicationContext), deviceData?.imei)
        demandCall?.enqueue(object : Callback<OnDemandResponseModel?> {
            override fun onResponse(
                call: Call<OnDemandResponseModel?>, response: Response<OnDemandResponseModel?>
            ) {
                // The countdown is stopped without the not-responsive dialog, because the device
                // answered in time.
                stopTimer(false)
                isLoading = false
                if (response.isSuccessful) {
                    val model = response.body()
                    if (model != null) {
                        if (model.code == 602) {
                            val item = model.data
                            // Null isPowerOff and isInsideSafeZone from the response fall back to
                            // the current values, because updateDeviceData force-unwraps them.
                            updateDeviceData(
                                item.category.icon,
                                item.bat,
                                item.isPowerOff ?: deviceData?.isPowerOff,
                                item.lattitude,
                                item.longitude,
                                item.name,
                                item.updatedAt,
                                item.isInsideSafeZone ?: deviceData?.isInsideSafeZone,
                                item.formattedAddress,
                                deviceData?.alertCount ?: 0,
                                item.isGpsAccurate
                            )

                            // Prepended at index 0 so the new point is treated as newest;
                            // addLocationData then redraws and recenters.
                            addLocationData(
                                0,
                                item.bat,
                                item.updatedAt,
                                item.lattitude,
                                item.longitude,
                                item.formattedAddress,
                                item.isGpsAccurate
                            )
                        } else if (model.code == 601) {
                            // Code 601 shows the message and restarts the app at
                            // ChooseTrackerActivity.
                            Toast.makeText(applicationContext, model.message, Toast.LENGTH_SHORT)
                                .show()
                            reloadApp(true)
                        } else {
                            Toast.makeText(applicationContext, model.message, Toast.LENGTH_SHORT)
                                .show()
                        }
                    }
                } else {
                    Toast.makeText(applicationContext, "Data fetch failed.", Toast.LENGTH_SHORT)
                        .show()
                }
            }

            override fun onFailure(call: Call<OnDemandResponseModel?>, t: Throwable) {
                // Once the activity is finishing, no flag or view work is done.
                if (isFinishing) {
                    // Activity Closed
                    return
                }
                isLoading = false
                stopTimer(false)
                showToast("Data fetch failed.")
            }
        })
    }

    private fun callTracking(status: Boolean, progress: Int) {
        // Starting shows the 60 second countdown; stopping shows the spinner.
        trackingProgress(true, status)
        // For example, imei 123 and progress 10 give
        // "/devices/start-live-tracking1?imei=123&duration=10". A stop request carries only the
        // imei.
        val url = if (status) {
            "/devices/start-live-tracking1?imei=" + deviceData?.imei + "&duration=" + progress
        } else {
            "/devices/stop-live-tracking?imei=" + deviceData?.imei
        }

        trackingCall =
            Utils.RestClient().callTracking(Utils.getToken(applicationContext), url)
        trackingCall?.enqueue(object : Callback<InviteResponseModel?> {
            override fun onResponse(
                call: Call<InviteResponseModel?>, response: Response<InviteResponseModel?>
            ) {
                if (response.isSuccessful) {
                    val model = response.body()
                    if (model != null) {
                        when (model.code) {
                            601 -> {
                                Toast.makeText(applicationContext, model.message, Toast.LENGTH_SHORT)
                                    .show()
                                reloadApp(true)
                            }
                            602 -> {
                                // A successful start keeps the countdown running and the screen
                                // awake. The countdown stops when the first matching tracking
                                // broadcast arrives. If none comes within 60 s, onFinish ends
                                // tracking and shows dialog 4.
                                if (status) {
                                    wakeScreen(true)
                                } else {
                                    Toast.makeText(
                                        applicationContext, model.message, Toast.LENGTH_SHORT
                                    ).show()
                                    wakeScreen(false)
                                    trackingProgress(false, status)
                                }
                                // The flag flips only on code 602; setDeviceData then relabels the
                                // tracking button.
                                liveTrackingStatus = status
                                setDeviceData()
                            }
                            else -> {
                                Toast.makeText(
                                    applicationContext, model.message, Toast.LENGTH_SHORT
                                ).show()
                                // Any other code undoes the start or stop feedback: the countdown
                                // for a start, the spinner for a stop.
                                trackingProgress(false, status)
                            }
                        }
                    } else {
                        trackingProgress(false, status)
                        Toast.makeText(
                            applicationContext, "operation failed.", Toast.LENGTH_SHORT
                        ).show()
                    }
                } else {
                    trackingProgress(false, status)
                    Toast.makeText(applicationContext, "operation failed.", Toast.LENGTH_SHORT)
                        .show()
                }
            }

            override fun onFailure(call: Call<InviteResponseModel?>, t: Throwable) {
                // stopTrackingTimer cancels trackingCall, and that cancellation is kept silent
                // here.
                if (call.isCanceled) {
                    // Call Canceled
                } else {
                    trackingProgress(false, status)
                    Toast.makeText(applicationContext, "operation failed.", Toast.LENGTH_SHORT)
                        .show()
                }
            }
        })
    }

    private fun checkFotaPopUp() {
        // The firmware overlay is raised only when the battery text is not "Offline" and
        // fotaStatus is 3 or 4. It is never hidden here.
        if (Utils.setBatteryText(
                deviceData?.bat, deviceData?.isPowerOff, deviceData?.updatedAt
            ) != "Offline"
        ) {
            if (deviceData?.fotaStatus == 3 || deviceData?.fotaStatus == 4) {
                fotaParent.visibility = View.VISIBLE
            }
        }
    }

    // Map
    @SuppressLint("MissingPermission")
    private fun loadMarkers() {
        // Both the map and the device must be present. The method is called from onMapReady and
        // after every data change, so whichever arrives last draws.
        if (googleMap == null || deviceData == null) {
            // Google map or Device is not ready
            return
        }

        // Clearing first means repeated calls replace the pin, dots and polyline instead of
        // stacking them.
        googleMap?.clear()

        // Pin
        val status = Utils.getMarkerColor(
            deviceData?.bat,
            deviceData?.isPowerOff,
            deviceData?.updatedAt,
            deviceData?.isInsideSafeZone,
            deviceData?.safezoneCount ?: 0
        )
        // The device pin needs non-null lattitude and longitude; both are force-unwrapped.
        Utils.addCustomMarker(
            this,
            googleMap!!,
            status,
            deviceData?.category?.icon,
            Utils.convertAlertTime(deviceData?.updatedAt),
            LatLng(deviceData?.lattitude!!, deviceData?.longitude!!),
            deviceData?.bat,
            deviceData?.isPowerOff,
            deviceData?.updatedAt,
            deviceData?.alertCount
        )

        // With no logs, a single plain circle marks the device position.
        if (locationData.isEmpty()) {
            val markerColor = resources.getColor(R.color.mapMarker)
            val mark = googleMap?.addMarker(
                MarkerOptions().anchor(0.5f, 0.5f).position(
                    LatLng(
                        deviceData?.lattitude ?: 0.0, deviceData?.longitude ?: 0.0
                    )
                ).title(Utils.convertAlertTime(deviceData?.updatedAt))
            )
            mark!!.setIcon(
                vectorToBitmap(
                    R.drawable.ic_circle, markerColor
                )
            )
        } else {
            val latlngS: MutableList<LatLng> = ArrayList()
            for (i in locationData.indices) {
                val item = locationData[i]
                // Each log point gets a circle: mapMarker color when isGpsAccurate is true, purple
                // otherwise. Points are collected in list order, newest first.
                val markerColor = if (item.isGpsAccurate) {
                    resources.getColor(R.color.mapMarker)
                } else {
                    resources.getColor(R.color.purple)
                }
                val mark = googleMap?.addMarker(
                    MarkerOptions().anchor(0.5f, 0.5f).position(
                        LatLng(
                            item.lattitude!!, item.longitude!!
                        )
                    ).title(Utils.convertAlertTime(item.filterDate))
                )
                mark!!.setIcon(
                    vectorToBitmap(
                        R.drawable.ic_circle, markerColor
                    )
                )
                latlngS.add(
                    LatLng(
                        item.lattitude?.toDouble() ?: 0.0, item.longitude?.toDouble() ?: 0.0
                    )
                )
            }
            // One 2 px polyline with round joints connects the logged points.
            val polylineOptions = PolylineOptions()
            polylineOptions.clickable(true)
            polylineOptions.color(resources.getColor(R.color.mapMarker))
            polylineOptions.width(2f)
            polylineOptions.clickable(true)
            polylineOptions.addAll(latlngS)

            val polyline = googleMap?.addPolyline(polylineOptions)
            polyline?.jointType = JointType.ROUND
            // Returning false keeps the map's default marker click handling, which shows the title
            // (the converted time) and moves the camera.
            googleMap?.setOnMarkerClickListener { false }
        }
        // Recentering happens after every redraw.
        animateMap()
    }

    /**
     * Overwrites the snapshot and refreshes the header. isPowerOff, latitude, longitude and
     * isInsideSafeZone must be non-null. The map is not redrawn here; callers follow with
     * addLocationData, which redraws.
     */
    private fun updateDeviceData(
        deviceIcon: String?,
        battery: String?,
        isPowerOff: Boolean?,
        latitude: Double?,
        longitude: Double?,
        deviceName: String?,
        filterDate: String?,
        isInsideSafeZone: Boolean?,
        formattedAddress: String?,
        alertCount: Int,
        isGpsAccurate: Boolean
    ) {
        deviceData?.category?.icon = deviceIcon
        deviceData?.bat = battery
        deviceData?.isPowerOff = isPowerOff!!
        deviceData?.lattitude = latitude!!
        deviceData?.longitude = longitude!!
        deviceData?.name = deviceName
        deviceData?.updatedAt = filterDate
        deviceData?.isInsideSafeZone = isInsideSafeZone!!
        deviceData?.formattedAddress = formattedAddress
        deviceData?.alertCount = alertCount
        deviceData?.isGpsAccurate = isGpsAccurate
        setDeviceData()
    }

    private fun addLocationData(
        pos: Int,
        battery: String?,
        filterDate: String?,
        latitude: Double?,
        longitude: Double?,
        formattedAddress: String?,
        isGpsAccurate: Boolean
    ) {
        // Builds a log entry from a push or on-demand result. filterDate fills three consecutive
        // date slots, " " fills the text slots, and the three nested locations are zero, then the
        // entry is inserted at pos.
        locationData.add(
            pos,
            DeviceDataLogsModel.Data(
                " ",
                battery,
                filterDate,
                filterDate,
                filterDate,
                formattedAddress,
                " ",
                deviceData?.imei,
                latitude,
                DeviceDataLogsModel.Data.LocationGps(0.0, 0.0),
                DeviceDataLogsModel.Data.LocationPrev(0.0, 0.0),
                DeviceDataLogsModel.Data.LocationWifi(0.0, 0.0),
                " ",
                longitude,
                " ",
                " ",
                isGpsAccurate
            )
        )
        // Each insert redraws all markers and the polyline, then recenters.
        loadMarkers()
    }


    private fun setDeviceData() {
        // The header shows the name, battery text and icon.
        locationDeviceName.text = deviceData?.name
        val batteryDescription = Utils.setBatteryText(
            deviceData?.bat, deviceData?.isPowerOff, deviceData?.updatedAt
        )
        // When the battery text is "Offline", the empty icon is used whatever the battery level
        // is.
        val batteryIcon = if (batteryDescription == "Offline") {
            R.drawable.ic_battery_empty
        } else {
            Utils.setBatteryIcon(deviceData?.bat)
        }
        locationBatteryIV.setImageDrawable(
            ResourcesCompat.getDrawable(
                resources, batteryIcon, null
            )
        )
        locationBatteryTxt.text = batteryDescription

        // The tracking button label follows liveTrackingStatus, so every header refresh also
        // relabels it.
        updateBtn()
    }

    private fun animateMap() {
        // Target is the newest log entry, or the device position when the log is empty. For
        // example, locationData[0] at 51.5, -0.1 centers there even if deviceData differs. Null
        // coordinates fall back to 0.0.
        var location = if (this.googleMap != null) {
            if (locationData.isEmpty()) {
                LatLng(deviceData?.lattitude ?: 0.0, deviceData?.longitude ?: 0.0)
            } else {
                LatLng(
                    locationData[0].lattitude ?: 0.0, locationData[0].longitude ?: 0.0
                )
            }
        } else {
            LatLng(deviceData?.lattitude ?: 0.0, deviceData?.longitude ?: 0.0)
        }

        // moveCamera jumps straight to zoom 16, and does nothing while googleMap is null.
        googleMap?.moveCamera(
            CameraUpdateFactory.newLatLngZoom(
                location, 16f
            )
        )
    }

    // Dog walker
    private fun launchDogWalker() {
        // The snapshot is passed as JSON under "data", the same key this activity reads.
        val intent = Intent(this, DogWalkerActivity::class.java)
        intent.putExtra("data", Gson().toJson(deviceData, DeviceModel.DataBean::class.java))
        startActivity(intent)
    }

    // History
    private fun launchHistory() {
        // History receives the current snapshot the same way.
        val intent = Intent(this, HistoryActivity::class.java)
        intent.putExtra("data", Gson().toJson(deviceData, DeviceModel.DataBean::class.java))
        startActivity(intent)
    }

    // Global Maps
    private fun launchGmap() {
        // Opens directions to the device with an empty start address. For example, 51.5 and -0.12
        // give "daddr=51.5,-0.12"; ACTION_VIEW lets the system choose the handler.
        val uri = "http://maps.google.com/maps?" + "&saddr=&daddr=" + deviceData!!.lattitude + "," + deviceData!!.longitude + "&sensor=TRUE"
        val mapIntent = Intent(Intent.ACTION_VIEW, Uri.parse(uri))
        startActivity(mapIntent)
    }

    /**
     * Shown instead of tracking or on-demand when the device is inside a safe zone.
     */
    private fun loadAlertDialog() {
        val dialog = AlertDialog.Builder(this)
        dialog.setTitle("Safezone Alert")
        dialog.setMessage(deviceData?.name + " " + getString(R.string.error_safezone))
        dialog.setPositiveButton(
            "Close"
        ) { dialog1, _ -> dialog1.cancel() }
        dialog.show()
    }

    private fun showError(message: String? = null) {
        // Also ends the loading state, so a failed refresh does not block the next one.
        showProgress(false)
        showToast(message ?: "Something wen't wrong")
    }

    private fun showToast(message: String, time: Int = 0) {
        // time 0 equals Toast.LENGTH_SHORT.
        Toast.makeText(applicationContext, message, time).show()
    }

    /**
     * Inner class, so it reads and writes the activity's fields directly. Broadcasts are ignored
     * until deviceData has an _id, and each branch acts only on a matching device id.
     */
    inner class NotificationReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if (deviceData != null && deviceData?._id != null) {
                if (intent.action == BroadCastKeys.TRACKING_BROADCAST) {
                    if (intent.extras?.get("data") != null) {
                        // The payload is read from the "data" extra and cast to the tracking
                        // model.
                        val model =
                            intent.extras!!["data"] as LiveTrackingNotificationModel
                        // Tracking pushes count only while live tracking is on. The first one
                        // stops the start countdown.
                        if (model.deviceId == deviceData?._id && liveTrackingStatus) {
                            if (countDownTimer != null) {
                                stopTrackingTimer(false)
                            }
                            // Entering a safe zone ends tracking without the dialog. isLive 0 ends
                            // it with dialog 2. Both release the keep-screen-on flag.
                            if (model.isInsideSafeZone) {
                                wakeScreen(false)
                                liveTrackingStatus = false
                                Toast.makeText(
                                    applicationContext,
                                    "Live tracking stopped",
                                    Toast.LENGTH_SHORT
                                ).show()
                            } else if (model.isLive == 0) {
                                wakeScreen(false)
                                liveTrackingStatus = false
                                showToast("Live tracking stopped")
                                trackingDialog(2, null)
                            }
                            // The position update runs even when this same push just ended
                            // tracking.
                            updateDeviceData(
                                deviceData?.category?.icon,
                                model.battery,
                                deviceData?.isPowerOff,
                                model.latitude,
                                model.longitude,
                                model.deviceName,
                                model.filterDate,
                                model.isInsideSafeZone,
                                model.formattedAddress,
                                model.alertCount,
                                model.isGpsAccurate
                            )
                            addLocationData(
                                0,
                                model.battery,
                                model.filterDate,
                                model.latitude,
                                model.longitude,
                                model.formattedAddress,
                                model.isGpsAccurate
                            )
                        }
                    }
                } else if (intent.action == BroadCastKeys.POWER_BROADCAST) {
                    if (intent.extras?.get("data") != null) {
                        // The power model supplies isPowerOff, but the current safe-zone flag is
                        // kept.
                        val model = intent.extras!!["data"] as PowerNotificationModel
                        if (model.deviceId == deviceData?._id) {
                            updateDeviceData(
                                model.deviceIcon,
                                model.battery,
                                model.isPowerOff,
                                model.latitude,
                                model.longitude,
                                model.deviceName,
                                model.filterDate,
                                deviceData?.isInsideSafeZone,
                                model.formattedAddress,
                                model.alertCount,
                                model.isGpsAccurate
                            )
                            addLocationData(
                                0,
                                model.battery,
                                model.filterDate,
                                model.latitude,
                                model.longitude,
                                model.formattedAddress,
                                model.isGpsAccurate
                            )
                        }
                    }
                } else if (intent.action == BroadCastKeys.SAFEZONE_BROADCAST) {
                    if (intent.extras?.get("data") != null) {
                        // The safe-zone push also keeps the current isInsideSafeZone value, like
                        // the power branch.
                        val model = intent.extras!!["data"] as SafeZoneNotificationModel
                        if (model.deviceId == deviceData?._id) {
                            updateDeviceData(
                                model.deviceIcon,
                                model.battery,
                                model.isPowerOff,
                                model.latitude,
                                model.longitude,
                                model.deviceName,
                                model.filterDate,
                                deviceData?.isInsideSafeZone,
                                model.formattedAddress,
                                model.alertCount,
                                model.isGpsAccurate
                            )
                            addLocationData(
                                0,
                                model.battery,
                                model.filterDate,
                                model.latitude,
                                model.longitude,
                                model.formattedAddress,
                                model.isGpsAccurate
                            )
                        }
                    }
                } else if (intent.action == BroadCastKeys.FOTA_BROADCAST) {
                    // Firmware pushes send the id and status as plain extras; a missing status
                    // reads as 0.
                    val deviceId = intent.getStringExtra("deviceId")
                    val fotaStatus = intent.getIntExtra("fotaStatus", 0)
                    if (deviceId == deviceData?._id) {
                        // The stored status always updates. The popup changes only when neither
                        // live tracking nor a load is running.
                        this@LocationActivity.deviceData?.fotaStatus = fotaStatus
                        if (!liveTrackingStatus && !isLoading) {
                            // Status 3 or 4 shows the overlay, 5 hides it, and 6 opens a dialog
                            // that can only be left through its button.
                            if (deviceData?.fotaStatus == 3 || deviceData?.fotaStatus == 4) {
                                fotaParent.visibility = View.VISIBLE
                            } else if (deviceData?.fotaStatus == 5) {
                                fotaParent.visibility = View.GONE
                            } else if (deviceData?.fotaStatus == 6) {
                                val builder = AlertDialog.Builder(this@LocationActivity)
                                builder.setCancelable(false)
                                builder.setTitle(getString(R.string.text_update_error))
                                builder.setMessage(getString(R.string.text_update_error_dialog))
                                builder.setPositiveButton(
                                    getString(R.string.action_okay)
                                ) { dialog, _ ->
                                    dialog.dismiss()
                                }
                                builder.show()
                            }
                        }
                    }
                }
            }
        }
    }

    private fun updateBtn() {
        // Label reads stop tracking while live, otherwise live tracking.
        locationTracking.text = if (liveTrackingStatus) {
            resources.getString(R.string.action_stop_tracking)
        } else {
            resources.getString(
                R.string.action_live_tracking
            )
        }
    }

    private fun showProgress(status: Boolean) {
        // Couples the loading flag to the spinner, so hiding the spinner here also unblocks
        // getData.
        isLoading = status
        if (status) {
            locationProgress.visibility = View.VISIBLE
        } else {
            locationProgress.visibility = View.GONE
        }
    }

    /**
     * With true, NEW_TASK plus CLEAR_TASK start ChooseTrackerActivity in a fresh task and drop
     * this activity and its back stack.
     */
    private fun reloadApp(status: Boolean) {
        val intent = Intent(this, ChooseTrackerActivity::class.java)
        if (status) {
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
        }
        startActivity(intent)
    }

    // Timer
    private fun startCountDownTimer(time: Int, isTracking: Boolean) {
        // Ticks once per second. The onTick text is formatted with Utils.otpTimeFormatter, so
        // 60000 ms starts near 01:00. Only one timer is held, so a new start cancels the old timer
        // before replacing the field.
        countDownTimer?.cancel()
        // The isTracking argument only chooses which stop helper onFinish calls.
        countDownTimer = object : CountDownTimer(
            time.toLong(), 1000
        ) {
            override fun onTick(millisUntilFinished: Long) {
                // Each tick marks the timer started and keeps the panel visible with the remaining
                // time.
                timerStatus = TimerStatus.STARTED
                timerParent.visibility = View.VISIBLE
                timerTitle.text = getString(R.string.txt_update_location)
                timerTime.text = Utils.otpTimeFormatter(millisUntilFinished)
            }

            override fun onFinish() {
                // The tracking path clears liveTrackingStatus before stopTrackingTimer, so its
                // setDeviceData shows the start label again.
                if (isTracking) {
                    liveTrackingStatus = false
                    stopTrackingTimer(true)
                } else {
                    stopTimer(true)
                }
            }
        }.start()
    }

    private fun stopTimer(isFinish: Boolean) {
        // isFinish true means the countdown ran out, which shows dialog 4.
        if (isFinish) {
            trackingDialog(4, null)
        }
        timerTime.text = defaultTime
        timerStatus = TimerStatus.STOPPED
        timerParent.visibility = View.GONE
        countDownTimer?.cancel()
        // Cancelling demandCall sends its callback to onFailure, which resets isLoading.
        if (demandCall != null) {
            if (demandCall!!.isExecuted) {
                demandCall!!.cancel()
            }
        }
    }

    private fun stopTrackingTimer(isFinish: Boolean) {
        // A timeout also releases keep-screen-on. A normal stop leaves that to the caller.
        if (isFinish) {
            trackingDialog(4, null)
            wakeScreen(false)
        }
        timerTime.text = defaultTime
        timerStatus = TimerStatus.STOPPED
        timerParent.visibility = View.GONE
        countDownTimer?.cancel()
        // Cancelling a pending start request lands in onFailure, where isCanceled keeps it silent.
        if (trackingCall != null) {
            if (trackingCall!!.isExecuted) {
                trackingCall!!.cancel()
            }
        }
        // Refreshes the header and relabels the tracking button.
        setDeviceData()
    }

    private fun trackingProgress(start: Boolean, isTracking: Boolean) {
        // Start requests use the countdown; stop requests use the spinner. The stop side mirrors
        // this.
        if (start) {
            if (isTracking) {
                startCountDownTimer(onDemandTime, true)
            } else {
                locationProgress.visibility = View.VISIBLE
            }
        } else {
            if (isTracking) {
                stopTrackingTimer(false)
            } else {
                locationProgress.visibility = View.GONE
            }
        }
    }

    /**
     * Reuses one in-layout panel. The seek bar and extra text are hidden first, then the type
     * selects content: 0 start with a duration choice, 1 confirm stop, 2 tracking ended, 3 leave
     * while live, 4 device not responsive. Any other value hides the panel.
     */
    @SuppressLint("SetTextI18n")
    private fun trackingDialog(type: Int?, redirect: String?) {
        trakingFrequencySeek.visibility = View.GONE
        liveTrackingDialogText3.visibility = View.GONE
        trackingParent.visibility = View.VISIBLE
        when (type) {
            0 -> {
                trakingFrequencySeek.visibility = View.VISIBLE
                liveTrackingDialogBtn1.visibility = View.VISIBLE
                liveTrackingDialogBtn2.visibility = View.GONE
                liveTrackingDialogText3.visibility = View.VISIBLE
                liveTrackingDialogTitle.setText(R.string.text_turn_on_tracking)
                liveTrackingDialogText.setText(R.string.text_livetracking_enable)
                liveTrackingDialogBtn1.setText(R.string.action_turn_on)
                // Tick labels come from the battery level. With more than one label the seek bar
                // is shown starting at 1. Otherwise it is hidden and a fixed text shows a 5 minute
                // duration, with progress still set to 1.
                val progress = Utils.getLiveTrackingProgress(deviceData?.bat)
                if (progress.size > 1) {
                    trakingFrequencySeek.setProgress(1F)
                    trakingFrequencySeek.max = progress.size.toFloat()
                    trakingFrequencySeek.setTickCount(progress.size)
                    trakingFrequencySeek.customTickTexts(progress)
                    liveTrackingDialogText3.setText(R.string.text_minutes)
                    trakingFrequencySeek.visibility = View.VISIBLE
                } else {
                    trakingFrequencySeek.setProgress(1F)
                    trakingFrequencySeek.visibility = View.GONE
                    liveTrackingDialogText3.text =
                        "Duration : 5 " + resources.getString(R.string.text_minutes)
                }
                // Listeners are reassigned on every show, so the button acts for the most recent
                // dialog type. formatProgress turns the seek position into the duration sent in
                // the URL.
                liveTrackingDialogBtn1.setOnClickListener {
                    callTracking(
                        true, Utils.formatProgress(trakingFrequencySeek.progress)
                    )
                    trackingParent.visibility = View.GONE
                }
            }
            1 -> {
                liveTrackingDialogBtn1.visibility = View.VISIBLE
                liveTrackingDialogBtn2.visibility = View.GONE
                liveTrackingDialogTitle.setText(R.string.title_stop)
                liveTrackingDialogText.setText(R.string.text_stop)
                liveTrackingDialogBtn1.setText(R.string.action_stop_tracking)
                // The panel closes right away; stop feedback comes from the spinner and the
                // callback.
                liveTrackingDialogBtn1.setOnClickListener {
                    callTracking(false, 0)
                    trackingParent.visibility = View.GONE
                }
            }
            2 -> {
                liveTrackingDialogBtn1.visibility = View.VISIBLE
                liveTrackingDialogBtn2.visibility = View.GONE
                liveTrackingDialogTitle.setText(R.string.action_live_tracking)
                liveTrackingDialogText.setText(
                    R.string.text_livetracking_stop
                )
                liveTrackingDialogBtn1.setText(R.string.action_okay)
                // Dialog 2 follows a push that ended tracking; its button only closes it.
                liveTrackingDialogBtn1.setOnClickListener {
                    trackingParent.visibility = View.GONE
                }
            }
            3 -> {
                liveTrackingDialogBtn1.visibility = View.VISIBLE
                liveTrackingDialogBtn2.visibility = View.VISIBLE
                liveTrackingDialogTitle.setText(R.string.action_live_tracking)
                liveTrackingDialogText.setText(
                    R.string.text_livetracking_exit
                )
                liveTrackingDialogBtn1.setText(R.string.action_continue_tracking)
                liveTrackingDialogBtn2.setText(R.string.action_exit_screen)
                // Continue closes the dialog and keeps tracking.
                liveTrackingDialogBtn1.setOnClickListener {
                    trackingParent.visibility = View.GONE
                }
                liveTrackingDialogBtn2.setOnClickListener {
                    // Exit clears the local flag and the timer, then runs the redirect; "exit"
                    // finishes the activity.
                    liveTrackingStatus = false
                    stopTrackingTimer(false)
                    when (redirect) {
                        "history" -> launchHistory()
                        "dogwalker" -> launchDogWalker()
                        "direction" -> launchGmap()
                        "exit" -> finish()
                    }
                    trackingParent.visibility = View.GONE
                }
            }
            4 -> {
                // Dialog 4 has no buttons, so only the close view or back dismisses it.
                liveTrackingDialogBtn1.visibility = View.GONE
                liveTrackingDialogBtn2.visibility = View.GONE
                liveTrackingDialogTitle.setText(R.string.title_device_notresponsive)
                liveTrackingDialogText.setText(R.string.txt_device_notresponsive)
            }
            else -> {
                trackingParent.visibility = View.GONE
            }
        }
    }

    private fun wakeScreen(status: Boolean) {
        // Adds or clears FLAG_KEEP_SCREEN_ON on this window only.
        if (status) {
            window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        } else {
            window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        }
    }

    /**
     * Written by the timer helpers.
     */
    enum class TimerStatus {
        STARTED, STOPPED
    }
}
