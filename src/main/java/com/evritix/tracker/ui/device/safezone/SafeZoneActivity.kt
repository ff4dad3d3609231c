/*
 * Runs a multi-step screen that creates a safe zone, or shows an existing one, for one tracked
 * device; the steps are a map address, a confirmation and a choice of Wi-Fi networks, and an
 * update mode only lists a zone's saved networks. The integer layoutPosition picks the step, and
 * loadUi draws it; the options menu, the back button and network callbacks move between steps by
 * changing that number and calling loadUi again. A create run asks the server for the device's
 * Wi-Fi list, lets the user pick an address and networks, then posts the zone while a 60-second
 * countdown runs. Wi-Fi lists can also arrive as local broadcasts, which replace the list or
 * prompt the user depending on the step shown. Location comes from a permission check, then a
 * location-settings check, then a LocationProvider whose fixes fill the address field and the map
 * marker.
 */
package com.evritix.tracker.ui.device.safezone

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.location.Geocoder
import android.location.Location
import android.os.Bundle
import android.os.CountDownTimer
import android.os.Handler
import android.provider.Settings
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.AbsListView
import android.widget.AdapterView
import android.widget.LinearLayout
import android.widget.Toast

import androidx.appcompat.app.ActionBar
import androidx.appcompat.widget.AppCompatCheckBox
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.preference.PreferenceManager

import com.crashlytics.android.Crashlytics
import com.evritix.tracker.R
import com.evritix.tracker.firebase.BroadCastKeys
import com.evritix.tracker.network.LocationProvider
import com.evritix.tracker.ui.BaseActivity
import com.evritix.tracker.ui.device.add.models.InviteResponseModel
import com.evritix.tracker.ui.device.info.models.SafeZoneResponseModel
import com.evritix.tracker.ui.device.info.models.WifiListBean
import com.evritix.tracker.ui.device.safezone.adapter.SafeZoneWifiAdapter
import com.evritix.tracker.ui.device.safezone.models.SafeZoneModel
import com.evritix.tracker.ui.device.safezone.models.WifiListModel
import com.evritix.tracker.ui.tracker.activity.TrackerActivity
import com.evritix.tracker.ui.tracker.models.DeviceModel
import com.evritix.tracker.util.PermissionUtils
import com.evritix.tracker.util.Utils
import com.google.android.gms.common.GooglePlayServicesNotAvailableException
import com.google.android.gms.common.GooglePlayServicesRepairableException
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.GoogleApiClient
import com.google.android.gms.common.api.ResolvableApiException
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.LocationSettingsRequest
import com.google.android.gms.location.LocationSettingsResponse
import com.google.android.gms.location.LocationSettingsStatusCodes
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.android.libraries.places.api.Places
import com.google.android.libraries.places.api.model.Place
import com.google.android.libraries.places.widget.Autocomplete
import com.google.android.libraries.places.widget.model.AutocompleteActivityMode
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

import java.io.IOException
import java.util.Locale

import kotlinx.android.synthetic.main.activity_safezone.*

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Acts as map callback and location callback, so onMapReady and handleNewLocation both feed the
 * shared latLng and the single marker drawn by loadMarker.
 */
class SafeZoneActivity : BaseActivity(), OnMapReadyCallback, LocationProvider.LocationCallback {


    lateinit var toolbarLayout: Toolbar

    /**
     * Read by onCreateOptionsMenu: false hides every menu item, true shows them with a title
     * chosen from layoutPosition; menuStatus sets it and rebuilds the menu.
     */
    var menuState = false
    /**
     * Current step for loadUi, onOptionsItemSelected and onBackPressed: 0 intro, 1 second intro, 2
     * address entry, 3 address confirmation, 4 Wi-Fi scan or list, 5 created confirmation, 6
     * read-only list in update mode.
     */
    var layoutPosition = 0
    /**
     * Networks shown in the list view; getSelectedWifi reads the row positions the user checked
     * back out of it.
     */
    private lateinit var wifiList: MutableList<WifiListBean>
    /**
     * One flag per wifiList row, rebuilt as all false by loadList and flipped by the row click
     * listener set in onCreate.
     */
    private lateinit var selectorList: MutableList<Boolean>
    private lateinit var safezoneModel : SafeZoneResponseModel.DataBean
    var countDownTimer: CountDownTimer? = null
    private lateinit var wifiAdapter: SafeZoneWifiAdapter
    /**
     * Networks sent with the create request; in update mode it is the same list object as
     * wifiList.
     */
    private lateinit var selectedWifiList: MutableList<WifiListBean>
    lateinit var pickupAddress: String
    private lateinit var safeZoneName: String
    lateinit var actionBarSupport: ActionBar
    /**
     * A Handler built with no arguments binds to the looper of the thread that builds the
     * activity, so the delayed scan runnable runs on that thread.
     */
    val handler = Handler()
    /**
     * Pending 15-second scan timeout from step 4, kept so handleNotification, onBackPressed and
     * onDestroy can remove it.
     */
    var runnable: Runnable? = null
    /**
     * True once a usable Wi-Fi list exists; at step 4 it decides between the scanner wait and the
     * selectable list.
     */
    var gotWifi = false
    /**
     * Kept so onBackPressed and onDestroy can cancel an in-flight Wi-Fi list request.
     */
    private var wifiDeviceCall: Call<WifiListModel>? = null
    /**
     * Kept so stopTimer, onBackPressed and onDestroy can cancel an in-flight create request.
     */
    private var safeZoneCall: Call<InviteResponseModel>? = null

    private var mLocationProvider: LocationProvider? = null
    private lateinit var notificationBroadcastReceiver: BroadcastReceiver
    var notificationFlag = false
    var soundFlag = false
    var vibrationFlag = false
    private var dataModel: String? = null
    /**
     * Set by handleNotification only.
     */
    var gotNotification = false
    /**
     * Guards loadMarker, since mMap stays null until onMapReady runs.
     */
    var isMapReady = false
    /**
     * Comes from the isUpdate intent extra; true means read-only display of an existing zone's
     * networks.
     */
    var isUpdate = false
    /**
     * True while the create request and its countdown run; a broadcast that arrives then gets no
     * refresh dialog.
     */
    var isLoading = false
    /**
     * Default map position, replaced by a location fix or an autocomplete place; createSafeZone
     * sends it as the zone's coordinates.
     */
    var latLng = LatLng(32.71533, -117.15726)

    /**
     * Parsed in onCreate from the JSON in the data extra; its _id is matched against broadcasts
     * and sent to the server, and its imei is used to fetch Wi-Fi.
     */
    lateinit var dataBean: DeviceModel.DataBean
    /**
     * Becomes true once any broadcast for this device arrives; step 4 then hides the manual
     * refresh button.
     */
    var receivedNotification = false
    /**
     * While true, a matching broadcast updates the list at once; loadUi clears it on the Wi-Fi
     * list, confirmation and update steps, where a broadcast only prompts at step 4 or is dropped.
     */
    var processNotification = true


    /**
     * Called by Next at step 2; it clears old errors first, then checks both fields, so both
     * errors can show together, and it moves to step 3 only when both pass.
     */
    private fun addressValidation() {
        hideKeyboard()
        safezoneGeofenceAddressTil.error = null
        safezoneGeofenceNameTIL.error = null
        // The address is checked with the same isValidName rule as the zone name.
        val addressValid = Utils.isValidName(safezoneGeofenceAddressEt.text.toString())
        if (!addressValid) {
            safezoneGeofenceAddressTil.error = getString(R.string.error_address)
        }
        safeZoneName = safezoneGeofenceNameET.text.toString()
        val nameValid = Utils.isValidName(safeZoneName)
        if (!nameValid) {
            safezoneGeofenceNameTIL.error = getString(R.string.error_name)
        }
        if (addressValid && nameValid) {
            // The zone gets the address in the field, whether typed or filled from a fix or place.
            pickupAddress = safezoneGeofenceAddressEt.text.toString()
            // The confirmation step shows this text, and createSafeZone later sends pickupAddress.
            safezoneGeofenceAddressConfirmation!!.text = pickupAddress
            // Step 3 is the address confirmation screen.
            layoutPosition = 3
            loadUi()
        }
    }

    /**
     * check if gps is enable or not
     */
    private fun checkGPS() {

        // This client is connected only for the length of the settings check and is disconnected
        // in the completion listener below.
        val mGoogleApiClient: GoogleApiClient = GoogleApiClient.Builder(applicationContext)
            .addApi(LocationServices.API).build()
        mGoogleApiClient.connect()

        // High accuracy with a 10 000 ms interval and a 5 000 ms fastest interval; the settings
        // check asks the device to satisfy this request.
        val mLocationRequestHighAccuracy = LocationRequest.create()
        mLocationRequestHighAccuracy.priority = LocationRequest.PRIORITY_HIGH_ACCURACY
        mLocationRequestHighAccuracy.interval = (10 * 1000).toLong()
        mLocationRequestHighAccuracy.fastestInterval = (5 * 1000).toLong()

        var settingsBuilder: LocationSettingsRequest.Builder =
            LocationSettingsRequest.Builder().addLocationRequest(mLocationRequestHighAccuracy)
        // Asks the resolution dialog to show even when the user declined it before.
        settingsBuilder.setAlwaysShow(true)

        // Completes asynchronously; success leads to getLocation, a resolvable failure to a system
        // dialog whose answer comes back to onActivityResult under request code 1006.
        val result =
            LocationServices.getSettingsClient(this).checkLocationSettings(settingsBuilder.build())

        result.addOnCompleteListener(object : OnCompleteListener<LocationSettingsResponse> {
            override fun onComplete(task: Task<LocationSettingsResponse>) {
                mGoogleApiClient.disconnect()
                try {
                    // getResult with the exception class rethrows a failed task as ApiException,
                    // so reaching the next line means the settings already allow the request.
                    task.getResult(ApiException::class.java)
                    getLocation()

                } catch (ex: ApiException) {

                    // Only RESOLUTION_REQUIRED is handled; any other status code ends the check
                    // with no location request and no message.
                    when (ex.statusCode) {

                        LocationSettingsStatusCodes.RESOLUTION_REQUIRED -> try {
                            // Cast to a resolvable exception.
                            val resolvable: ResolvableApiException =
                                ex as ResolvableApiException
                            // Show the dialog by calling startResolutionForResult(),
                            // and check the result in onActivityResult().
                            resolvable.startResolutionForResult(
                                this@SafeZoneActivity,
                                1006
                            )
                        } catch (e: Exception) {
                            // When the resolution dialog cannot start, the system location
                            // settings screen opens instead, and nothing resumes location here
                            // afterwards.
                            val panelIntent =
                                Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)
                            startActivity(panelIntent)
                        }

                    }

                }
            }
        })
    }

    /**
     * check if location permission is granted or not
     */
    private fun checkLocationPermission() {

        // Fine location is the only permission checked here; when it is granted the flow goes on
        // to the GPS settings check.
        if (ContextCompat.checkSelfPermission(
                applicationContext, Manifest.permission.ACCESS_FINE_LOCATION
            )
            ==
            PackageManager.PERMISSION_GRANTED
        ) {
            // From here the chain is checkGPS, then getLocation, then handleNewLocation for each
            // fix.
            checkGPS()
        } else if (PreferenceManager.getDefaultSharedPreferences(applicationContext)
                .getBoolean("menifest_permission", false)
        ) {
            // The menifest_permission preference flag, when true, sends the user to the app info
            // screen with a toast instead of showing the permission prompt.
            Toast.makeText(applicationContext, getString(R.string.error_permission), Toast.LENGTH_SHORT)
                .show()
            PermissionUtils.showAppInfo(this@SafeZoneActivity)
        } else {
            // Asks for permission; the answer arrives in onRequestPermissionsResult, which calls
            // checkGPS when fine location was granted.
            PermissionUtils.checkLocationPermission(this)
        }
    }

    /**
     * Called from getSelectedWifi only when at least one network was chosen; it starts the
     * countdown, then sends the zone with the address, coordinates, device id and chosen networks.
     */
    private fun createSafeZone() {
        startCountDownTimer()
        // Longitude goes before latitude; with the default position the list is [-117.15726,
        // 32.71533].
        val coordinates = arrayListOf<Double>(latLng.longitude, latLng.latitude)

        // The zone is tied to one device, by its _id.
        val imeiList = arrayListOf(dataBean._id)

        // Arguments follow the model's constructor order: address, coordinates, ids, name, the
        // three alert flags, the chosen networks, then two fixed values passed as they stand.
        val model = SafeZoneModel(
            pickupAddress, coordinates, imeiList,
            safeZoneName, notificationFlag, soundFlag,
            vibrationFlag, selectedWifiList, 2, "sdfdsf"

        )
        val apiService = Utils.RestClient()

        // Stored in safeZoneCall so stopTimer and the lifecycle methods can cancel it.
        safeZoneCall = apiService.createSafezone(
            Utils.getToken(applicationContext),
            model
        )
        // The callback also covers timeouts: the countdown may finish first, and stopTimer(true)
        // then cancels this call.
        safeZoneCall!!.enqueue(object : Callback<InviteResponseModel> {
            override fun onFailure(call: Call<InviteResponseModel>, t: Throwable) {

                // A cancelled call was already ended by stopTimer, onBackPressed or onDestroy,
                // which did their own cleanup, so a second toast and timer stop are skipped.
                if (call.isCanceled) {
                    return
                }
                // False means stopTimer shows no toast of its own; the failure toast comes next.
                stopTimer(false)

                Toast.makeText(
                    applicationContext,
                    "Operation failed",
                    Toast.LENGTH_SHORT
                ).show()
            }

            override fun onResponse(
                call: Call<InviteResponseModel>,
                response: Response<InviteResponseModel>
            ) {
                // Stops the countdown before any result is handled, so the progress overlay closes
                // whatever the outcome.
                stopTimer(false)

                // A non-2xx HTTP status gives a failure toast and leaves the step unchanged.
                if (!response.isSuccessful) {
                    Toast.makeText(
                        applicationContext,
                        "Operation failed",
                        Toast.LENGTH_SHORT
                    ).show()
                    return
                }

                val responseModel = response.body()
                // A null body or a false success flag ends here with no message beyond the closed
                // overlay.
                if (responseModel != null && responseModel.success) {
                    when {
                        // Code 602 counts as created and moves to step 5; any other code shows the
                        // server's message and stays on the Wi-Fi list.
                        responseModel.code == 602 -> {
                            layoutPosition = 5
                            loadUi()
                        }
                        else -> Toast.makeText(
                            applicationContext,
                            responseModel.message,
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                }
            }
        })

    }

    /**
     * get address from location
     * @param location
     * @return string
     */
    private fun getAddressFromLocation(location: Location): String {
        // English locale, so address parts come back in English whatever the device language.
        val geocoder = Geocoder(this, Locale.ENGLISH)
        try {
            // Asks for at most one result and uses only the first address.
            val addresses = geocoder.getFromLocation(location.latitude, location.longitude, 1)
            if (addresses.size > 0) {
                val fetchedAddress = addresses[0]
                // Joins line, locality, admin area, country and postal code with commas; a missing
                // part appears as the text null, since string templates print null that way.
                return "${fetchedAddress.getAddressLine(0)}, ${fetchedAddress.locality}, " +
                        "${fetchedAddress.adminArea}, ${fetchedAddress.countryName}, ${fetchedAddress.postalCode}"
            }
        } catch (e: IOException) {
            e.printStackTrace()
        }
        // Returned both when the geocoder finds nothing and after an IOException, so the address
        // field then shows NA.
        return "NA"
    }

    /**
     * get all selected wifi
     */
    private fun getSelectedWifi() {
        // A sparse array from row position to checked state; it can hold positions that are now
        // unchecked, so each value is tested below.
        val checked = safezoneWifiList.checkedItemPositions
        // With no rows or no recorded checks the loop is skipped and the empty-list toast is
        // shown.
        if (wifiList.size > 0 && checked.size() > 0) {
            for (i in 0 until checked.size()) {
                if (checked.valueAt(i)) {
                    val position = checked.keyAt(i)
                    // A missing signal strength is sent as 0; for example checked {0: true, 2:
                    // false, 3: true} copies rows 0 and 3, each with a non-null dBm value.
                    val dBmValue = if (wifiList[position].signalStrength == null) 0 else wifiList[position].signalStrength
                    var mac = wifiList[position].macAddress
                    selectedWifiList.add(WifiListBean(mac, wifiList[position].name, dBmValue))
                }
            }
        }
        // The caller clears selectedWifiList first, so only this pass's picks are sent.
        if (!selectedWifiList.isEmpty())
            createSafeZone()
        else
            Toast.makeText(applicationContext, "No device selected", Toast.LENGTH_SHORT).show()
    }

    /**
     * show wifilist from notification
     */
    private fun handleNotification(wifiString: String) {
        // Handles a Wi-Fi list pushed by broadcast, taking it as a JSON array of WifiListBean.
        val gSon = Gson();
        gotNotification = true
        // Earlier picks are dropped because the rows they pointed to may change.
        selectedWifiList.clear()
        // A list has arrived, so the pending 15-second scan timeout must not fire and go back or
        // redraw.
        if (null != runnable)
            handler.removeCallbacks(runnable!!)
        gotWifi = true
        val listType = object : TypeToken<List<WifiListBean>>() {}.type
        val listNew = gSon.fromJson<List<WifiListBean>>(wifiString, listType)
        // An empty pushed list keeps the current wifiList rather than wiping it.
        if (!listNew.isEmpty()) {
            wifiList.clear()
            wifiList.addAll(listNew)
        }
        if (wifiList.size > 0) {
            // Rebuilds the adapter and selection flags so they match the new list.
            loadList()
        }
        // Only step 4 is redrawn; since gotWifi is now true it shows the selectable list instead
        // of the scanner.
        if (layoutPosition == 4)
            loadUi()
    }

    private fun initViews() {
        // Starts the Wi-Fi fetch for the device, the first server step of the create flow.
        safezoneIntroButton.setOnClickListener { wakeupDevice() }
        // Leaves the flow for the tracker screen, passing the default device id and IMEI from
        // Utils.
        safezoneWifiExit.setOnClickListener {
            val intent = Intent(this, TrackerActivity::class.java)

            intent.putExtra("deviceId", Utils.getDefaultDeviceId(applicationContext))
            intent.putExtra("deviceImei", Utils.getDefaultDeviceImei(applicationContext))
            intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
            // This assignment replaces the CLEAR_TOP value set just above, so the tracker screen
            // starts in a new task and the old task is cleared.
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK

            startActivity(intent)
        }
        // Sets gotWifi to false and redraws; at step 4 that shows the scanner again and starts a
        // new 15-second wait for a broadcast.
        safezoneWifiRefresh.setOnClickListener {

            gotWifi = false
            loadUi()
        }
        // Opens full-screen Places autocomplete asking for coordinates and address; the pick comes
        // back to onActivityResult under request code 1005.
        safezoneGeofenceAddressEt.setOnClickListener {
            try {
                val fields = mutableListOf(Place.Field.LAT_LNG, Place.Field.ADDRESS)

                // Depends on Places.initialize, done in onCreate before initViews runs.
                val intent = Autocomplete.IntentBuilder(AutocompleteActivityMode.FULLSCREEN, fields).build(this)
                startActivityForResult(intent, 1005)
            } catch (e: GooglePlayServicesRepairableException) {
                Crashlytics.logException(e)
            } catch (e: GooglePlayServicesNotAvailableException) {
                Crashlytics.logException(e)
            }
        }
    }

    /**
     * hide all layout
     */
    private fun layoutProperties(visible: LinearLayout) {
        // Hides all six step layouts first, so exactly one, the argument, stays visible
        // afterwards.
        safezoneGeofenceLayout.visibility = View.GONE
        safezoneWifiLayout.visibility = View.GONE
        safezoneIntroLayout.visibility = View.GONE
        safezoneIntroLayout2.visibility = View.GONE
        safezoneScannerLayout.visibility = View.GONE
        safezoneGeofenceConfirmationLayout.visibility = View.GONE
        visible.visibility = View.VISIBLE
    }

    /**
     * Call this after each change to wifiList so the adapter and the flag list stay the same
     * length as the list.
     */
    private fun loadList() {
        selectorList = ArrayList<Boolean>()
        for (i in 0 until wifiList.size)
            selectorList.add(false)

        // Update mode builds the adapter with false and leaves the choice mode alone; create mode
        // turns on multi-select so checkedItemPositions can be read at Next.
        if (isUpdate) {
            wifiAdapter = SafeZoneWifiAdapter(this, false, wifiList, selectorList)
        } else {
            safezoneWifiList.choiceMode = AbsListView.CHOICE_MODE_MULTIPLE
            wifiAdapter = SafeZoneWifiAdapter(this, true, wifiList, selectorList)
        }
        safezoneWifiList.adapter = wifiAdapter
    }

    /**
     * add mark on google map api
     * @param latLng
     */
    private fun loadMarker(latLng: LatLng) {
        // Before the map is ready this does nothing; onMapReady later draws the marker at whatever
        // latLng holds then.
        if (isMapReady) {
            // Clears the map first, so only one marker shows at a time.
            mMap!!.clear()
            val marker = MarkerOptions().position(latLng).title("Geofence")
            mMap!!.addMarker(marker)
            mMap!!.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 15f))
        }
    }

    /**
     * Draws the step in layoutPosition; callers set layoutPosition first, and each case also sets
     * processNotification and the menu state for that step.
     */
    private fun loadUi() {
        hideKeyboard()
        // Any other value, such as -1 after going back from step 0, matches no case and changes
        // nothing.
        when (layoutPosition) {
            // Intro with the button that starts the Wi-Fi fetch; the menu is hidden so Next is not
            // offered.
            0 -> {
                processNotification = true
                val visible = safezoneIntroLayout
                layoutProperties(visible)
                actionBarSupport.title = getString(R.string.title_create_safe_zones)
                safezoneIntroText1.text = getString(R.string.title_safe_zones_txt)
                safezoneIntroText1.visibility = View.VISIBLE
                safezoneIntroText2.visibility = View.GONE
                safezoneIntroText3.visibility = View.GONE
                safezoneIntroButton.visibility = View.VISIBLE
                safezoneIntroProgress.visibility = View.GONE
                menuStatus(false)
            }
            // Reached after the server replies 602 or 603 to the Wi-Fi fetch.
            1 -> {
                processNotification = true
                val visible = safezoneIntroLayout2
                layoutProperties(visible)
                actionBarSupport.title = getString(R.string.title_create_safe_zones)
                menuStatus(true)
            }
            // In update mode the marker is redrawn here, since no location fix is requested in
            // that mode.
            2 -> {
                processNotification = true
                val visible = safezoneGeofenceLayout
                layoutProperties(visible)
                actionBarSupport.title = getString(R.string.title_create_safe_zones)
                menuStatus(true)
                if (isUpdate)
                    loadMarker(latLng)
            }
            // Shows the address confirmed in addressValidation.
            3 -> {
                processNotification = true
                val visible = safezoneGeofenceConfirmationLayout
                layoutProperties(visible)

                actionBarSupport.title = getString(R.string.title_create_safe_zones)
                menuStatus(true)
                // A list already loaded, from the server or a broadcast, lets step 4 skip the scan
                // wait.
                if (!wifiList.isEmpty())
                    gotWifi = true
            }
            // With gotWifi false this shows the scanner and waits; with it true it shows the
            // selectable list.
            4 -> {
                // Broadcasts are still handled directly in this branch, so a list that arrives
                // during the wait goes through handleNotification and removes the timeout.
                if (!gotWifi) {
                    menuStatus(false)
                    processNotification = true
                    val visible = safezoneScannerLayout
                    layoutProperties(visible)
                    actionBarSupport.title = getString(R.string.title_scan_wifi)
                    // After the wait, an empty list means no device was found, so the flow goes
                    // back; otherwise the list is shown.
                    runnable = Runnable {
                        if (wifiList.isEmpty()) {
                            onBackPressed()
                            Toast.makeText(
                                applicationContext, "No device found",
                                Toast.LENGTH_SHORT
                            ).show()
                        } else {
                            gotWifi = true
                            loadUi()
                        }
                    }
                    // Waits 15 000 ms; each time this branch runs it posts a new runnable, and
                    // only the latest is kept for removal.
                    handler.postDelayed(runnable!!, 15000)

                } else {
                    // The list view shows, so Next is enabled to send the chosen networks.
                    menuStatus(true)
                    safezoneWifiButton.visibility = View.VISIBLE
                    // After any broadcast the manual refresh button is hidden, since pushed lists
                    // keep arriving.
                    if (receivedNotification) {
                        safezoneWifiRefresh.visibility = View.GONE
                    } else {
                        safezoneWifiRefresh.visibility = View.VISIBLE
                    }
                    // From here on a broadcast asks before replacing a list the user may be
                    // picking from.
                    processNotification = false
                    val visible = safezoneWifiLayout
                    layoutProperties(visible)
                    actionBarSupport.title = getString(R.string.title_scan_wifi_route)
                    // An empty list cannot be picked from, so the flow goes back to step 3 with a
                    // toast.
                    if (wifiList.isEmpty()) {
                        onBackPressed()
                        Toast.makeText(applicationContext, "No device found", Toast.LENGTH_SHORT).show()
                    }
                }
            }
            // Shown after the server returns 602 for the create request; broadcasts are ignored
            // and the menu item is titled Home.
            5 -> {
                processNotification = false
                val visible = safezoneIntroLayout
                layoutProperties(visible)
                actionBarSupport.title = getString(R.string.title_confirmation)
                menuStatus(true)
                safezoneIntroText3.text = getString(R.string.txt_safe_zones_confirmation)
                safezoneIntroText1.visibility = View.GONE
                safezoneIntroText3.visibility = View.VISIBLE
                safezoneIntroText3.setTextColor(resources.getColor(R.color.textTitle))
                safezoneIntroText2.visibility = View.GONE
                safezoneIntroButton.visibility = View.GONE
                safezoneIntroProgress.visibility = View.GONE

            }
            // Update mode: the existing zone's networks are shown without the title or the submit
            // button, and with no menu.
            6 -> {
                processNotification = false
                val visible = safezoneWifiLayout
                layoutProperties(visible)
                actionBarSupport.title = getString(R.string.title_selected_wifi)
                menuStatus(false)
                safezoneTitleTxt.visibility = View.GONE
                safezoneWifiButton.visibility = View.GONE
            }
        }
    }

    /**
     * invalidateOptionsMenu makes onCreateOptionsMenu run again, so the menu matches both the flag
     * and the current layoutPosition.
     */
    private fun menuStatus(flag: Boolean) {
        menuState = flag
        invalidateOptionsMenu()
    }

    /**
     * Must run before loadUi, which sets titles through actionBarSupport.
     */
    private fun setUpToolbar() {
        toolbarLayout = findViewById(R.id.toolbar)
        setSupportActionBar(toolbarLayout)
        actionBarSupport = supportActionBar!!
        actionBarSupport.setDisplayShowHomeEnabled(true) //show or hide the default home button
        actionBarSupport.setDisplayHomeAsUpEnabled(true)
        actionBarSupport.setTitle(getString(R.string.title_create_safe_zones))
        // The toolbar's up arrow goes back one step, the same as the system back button.
        toolbarLayout.setNavigationOnClickListener { v -> onBackPressed() }
    }

    /**
     * custom dialog for notification
     * @param messageTitle
     * @param messageBody
     */
    private fun showNotificationAlert(messageTitle: String, messageBody: String) {

        // Skips the dialog once the activity is finishing, where showing it could fail.
        if (!isFinishing) {
            val builder = AlertDialog.Builder(this)
            builder.setTitle(messageTitle)
            builder.setIcon(R.mipmap.ic_launcher)
            // The user has to press ok; the button's handler does nothing more than close the
            // dialog.
            builder.setCancelable(false)
            builder.setMessage(messageBody).setPositiveButton(
                "ok"
            ) { dialog: DialogInterface?, which: Int -> }
            builder.show()
        }
    }

    /**
     * Shows the progress overlay over the current step and hides the menu until stopTimer runs.
     */
    private fun startCountDownTimer() {
        isLoading = true
        menuStatus(false)
        actionBarSupport.title = getString(R.string.action_safe_zones)
        safezoneIntroText3.text = getString(R.string.txt_update_safezone)
        safezoneIntroText3.setTextColor(resources.getColor(R.color.colorDarkGrey))
        safezoneIntroText2.visibility = View.VISIBLE
        safezoneIntroProgress.visibility = View.VISIBLE
        // The overlay is made visible without hiding the step layout under it.
        safezoneIntroLayout.visibility = View.VISIBLE
        safezoneIntroText1.visibility = View.GONE
        safezoneIntroText3.visibility = View.VISIBLE
        // Runs 60 000 ms and ticks every 1 000 ms, showing the remaining time through
        // Utils.otpTimeFormatter.
        countDownTimer = object : CountDownTimer(60000, 1000) {

            override fun onTick(millisUntilFinished: Long) {
                safezoneIntroText2!!.text = Utils.otpTimeFormatter(millisUntilFinished)
            }

            override fun onFinish() {
                // Reaching the end means no reply came within 60 s, so this path shows a failure
                // toast and cancels the request.
                stopTimer(true)
            }
        }
        countDownTimer!!.start()
    }

    /**
     * Ends the loading state; val_error true adds the operation-failed toast used for the timeout
     * path.
     */
    private fun stopTimer(val_error: Boolean) {
        isLoading = false
        menuStatus(true)
        actionBarSupport.title = getString(R.string.title_scan_wifi_route)
        if (val_error)
            Toast.makeText(applicationContext, "operation failed.", Toast.LENGTH_SHORT).show()
        safezoneIntroLayout.visibility = View.GONE
        // Cancelling an already-finished timer is harmless, so this is safe to call from both the
        // timer and the response callback.
        if (null !=  countDownTimer)
            countDownTimer!!.cancel()
        // isExecuted is true once enqueue ran, so a call that has already answered is cancelled
        // too; that cancel has no effect on a completed call.
        if (null != safeZoneCall) {

            if (safeZoneCall!!.isExecuted)
                safeZoneCall!!.cancel()
        }
    }

    /**
     * Asks the server for the device's Wi-Fi list by IMEI and picks the next step from the reply
     * code.
     */
    private fun wakeupDevice() {

        // Hidden at once so a second tap cannot send a second request.
        safezoneIntroButton.visibility = View.GONE
        val apiService = Utils.RestClient()
        val token = Utils.getToken(applicationContext)

        wifiDeviceCall = apiService.getWifiList(token, dataBean.imei)
        wifiDeviceCall!!.enqueue(object : Callback<WifiListModel> {
            override fun onFailure(call: Call<WifiListModel>, t: Throwable) {
                // Cancellation comes from onBackPressed or onDestroy, which already handled
                // navigation, so nothing more is done.
                if (call.isCanceled) {
                    return
                }

                Toast.makeText(
                    applicationContext, "Operation failed",
                    Toast.LENGTH_SHORT
                ).show()
                // At step 0 this lowers layoutPosition to -1 and the activity finishes through
                // super.onBackPressed.
                onBackPressed()
            }

            override fun onResponse(call: Call<WifiListModel>, response: Response<WifiListModel>) {
                val successful = response.isSuccessful
                if (!successful) {
                    onBackPressed()
                    Toast.makeText(
                        applicationContext, "Operation failed",
                        Toast.LENGTH_SHORT
                    ).show()
                    return
                }

                val responseModel = response.body()
                // A message in the body is shown whatever the code.
                if (responseModel != null) {
                    if (responseModel.message != null) {
                        Toast.makeText(applicationContext, responseModel.message, Toast.LENGTH_SHORT).show()
                    }
                    when {
                        // Code 602 brings a list: it becomes wifiList, gotWifi becomes true when
                        // it has rows, and the list view is rebuilt before step 1 is drawn.
                        responseModel.code == 602 -> {
                            layoutPosition = 1
                            wifiList = responseModel.data!!.wifiList
                            gotWifi = wifiList.size > 0
                            loadList()
                            loadUi()
                        }
                        // Code 603 moves on without a list; step 4 will then wait for a broadcast.
                        responseModel.code == 603 -> {
                            layoutPosition = 1
                            loadUi()
                        }
                        else -> onBackPressed()
                    }

                } else {
                    // A successful HTTP reply with no body is treated as an error and leaves the
                    // flow.
                    Toast.makeText(
                        applicationContext, getString(R.string.error_something),
                        Toast.LENGTH_SHORT
                    ).show()
                    onBackPressed()
                }

            }
        })


    }

    /**
     * Each call makes a new provider and connects it; onPause and onResume then disconnect and
     * reconnect it.
     */
    fun getLocation() {
        mLocationProvider = LocationProvider(this, this)
        mLocationProvider!!.connect()
    }

    /**
     * Called by LocationProvider for each fix.
     */
    override fun handleNewLocation(location: Location) {

        // Only an empty address field is filled, so a typed or autocompleted address is not
        // overwritten by later fixes.
        if (safezoneGeofenceAddressEt.text!!.isEmpty()) {
            pickupAddress = getAddressFromLocation(location)
            safezoneGeofenceAddressEt.setText(pickupAddress)
            safezoneGeofenceAddressConfirmation!!.text = pickupAddress

        // These two lines sit inside the if above, so the position and marker follow fixes only
        // while the address field is empty.
        latLng = LatLng(location.latitude, location.longitude)
        loadMarker(latLng)
        }
    }

    /**
     * used to hide keyboard
     */
    fun hideKeyboard() {
        // Uses the focused view's window token, or a new View when nothing has focus.
        val inputManager = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        inputManager.hideSoftInputFromWindow(
            (currentFocus ?: View(applicationContext))
                .windowToken, 0
        )
    }

    
    /**
     * Handles two request codes: 1005 from Places autocomplete and 1006 from the location-settings
     * resolution dialog.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        when {
            // Only an OK result with data is used; a cancelled autocomplete leaves the address and
            // marker as they were.
            requestCode == 1005 && resultCode == Activity.RESULT_OK -> if (data != null && resultCode == Activity.RESULT_OK) {
                val place = Autocomplete.getPlaceFromIntent(data)
                Log.i("locationData", "Place: ${place.address}, ${place.latLng}")
                // A place with no coordinates is ignored, so the address text and latLng always
                // change together.
                if (place.latLng != null) {
                    // A null address becomes NA, which still passes to the field and the
                    // confirmation text.
                    pickupAddress = place.address ?: "NA"
                    safezoneGeofenceAddressEt.setText(pickupAddress)
                    safezoneGeofenceAddressConfirmation!!.text = pickupAddress
                    latLng = place.latLng!!
                    loadMarker(latLng)
                }
            }

            // The settings dialog's answer: OK starts location updates, any other result opens the
            // system location settings.
            requestCode == 1006 -> when (resultCode) {

                Activity.RESULT_OK -> // All required changes were successfully made
                    getLocation()

                else -> {
                    // Location settings are not satisfied.
                    startActivity(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS))
                }
            }
        }
    }

    /**
     * Handles both the system back button and the toolbar arrow; it first stops every pending
     * request, timer and runnable, then steps back.
     */
    override fun onBackPressed() {
        isLoading = false
        // Cancelled calls return early in their onFailure, so no toast or navigation follows.
        if (null != wifiDeviceCall) {

            if (wifiDeviceCall!!.isExecuted)
                wifiDeviceCall!!.cancel()
        }

        if (null != safeZoneCall) {

            if (safeZoneCall!!.isExecuted)
                safeZoneCall!!.cancel()
        }
        if (null != runnable)
            handler.removeCallbacks(runnable!!)
        if (null != countDownTimer)
            countDownTimer!!.cancel()

       // Steps 5 and 6 close the screen at once, since there is no earlier step to return to.
       when {
           layoutPosition == 5 -> finish()
           layoutPosition != 6 -> {
               // For example step 4 becomes 3 and loadUi draws the confirmation; step 2 becomes 1
               // and the activity closes.
               layoutPosition--
               try {
                   // Steps 0 and 1 fall back to the activity's default back behaviour, which
                   // closes the screen.
                   if (layoutPosition <= 1)
                       super.onBackPressed()
                   else
                       loadUi()
               } catch (e: NullPointerException) {
                   e.printStackTrace()
               }
           }
           else -> finish()
       }
    }


    /**
     * Reads the device JSON and mode from the extras, sets up map, toolbar and list, draws the
     * first step and registers the Wi-Fi broadcast receiver.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_safezone)
        // Places must be initialized before the autocomplete intent is built in the address click
        // listener.
        if (!Places.isInitialized()) {
            Places.initialize(applicationContext, resources.getString(R.string.google_api_key))
        }

        // Created before any list code runs, since loadList and loadUi read this lateinit field.
        wifiList = ArrayList<WifiListBean>()

        val gson = Gson()

        val mIntent = intent
        val extras = mIntent.extras

        selectedWifiList = ArrayList()

        // The extras are required; a missing bundle throws here.
        dataModel = extras!!.getString("data")
        isUpdate = extras.getBoolean("isUpdate", false)

        // The device JSON supplies _id and imei used by the requests and the broadcast filter.
        dataBean = gson.fromJson(dataModel, DeviceModel.DataBean::class.java)

        // The map loads asynchronously; onMapReady then sets mMap and draws the first marker.
        val mapFragment = supportFragmentManager.findFragmentById(R.id.map) as SupportMapFragment
        mapFragment.getMapAsync(this)

        // Must come before loadUi, which uses actionBarSupport.
        setUpToolbar()

        // Update mode neither requests location nor handles row clicks; it only lists the zone's
        // saved networks at step 6.
        if (isUpdate) {
            gotWifi = true
            safezoneModel = gson.fromJson(extras.getString("safezoneData"),SafeZoneResponseModel.DataBean::class.java)

            // Converts wifi_list to WifiListBean objects by writing it to JSON and reading it back
            // with the list type.
            selectedWifiList = Gson().fromJson<List<WifiListBean>>(Gson().toJson(safezoneModel.wifi_list ), object : TypeToken<List<WifiListBean>>() {}.type) as MutableList<WifiListBean>
            // Both names now point to one list, so clearing selectedWifiList would empty wifiList
            // as well.
            wifiList = selectedWifiList
            // An empty saved list leaves update mode at once with a toast.
            if (wifiList.size > 0) {

                loadList()
                layoutPosition = 6
            } else {
                // layoutPosition is still 0 here, so this finishes the activity; the loadUi call
                // below then matches no step.
                onBackPressed()
                Toast.makeText(applicationContext, "No Device Found", Toast.LENGTH_SHORT).show()
            }


        } else {
            // A create run can start at any step given in the position extra, 0 by default.
            layoutPosition = extras.getInt("position", 0)
            // Starts the permission, settings and location chain that fills the address and
            // marker.
            checkLocationPermission()

        // Keeps the adapter's flags in step with the row check box; the list view's own checked
        // state is read separately in getSelectedWifi.
        safezoneWifiList.onItemClickListener =
            AdapterView.OnItemClickListener { adapterView, view, i, l ->
                val checkBox = view.findViewById<AppCompatCheckBox>(R.id.safezoneWifiCheckbox)
                // Stores the opposite of the box's current state, so a tap on a checked row marks
                // it false.
                selectorList[i] = !checkBox.isChecked
                wifiAdapter.notifyDataSetChanged()
            }
        }
        // Listeners are attached after the extras are read, since the intro button's handler uses
        // dataBean.
        initViews()
        loadUi()


        // Accepts only WIFI_BROADCAST intents that carry both wifiList and deviceId, and only for
        // this screen's device id.
        notificationBroadcastReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {

                // The receiver is registered with LocalBroadcastManager in onCreate and
                // unregistered in onDestroy, so only in-app broadcasts arrive.
                if (intent.action == BroadCastKeys.WIFI_BROADCAST) {

                    // Either extra missing means the intent is ignored.
                    if (intent.getStringExtra("wifiList") != null && intent.getStringExtra("deviceId") != null) {

                        val wifiString = intent.getStringExtra("wifiList")

                        // Lists for other devices are ignored.
                        if (intent.getStringExtra("deviceId") == dataBean._id) {
                            // Set before the processNotification check, so a broadcast shown only
                            // as a prompt still hides the refresh button.
                            receivedNotification = true
                            // Steps that accept lists directly update at once; at step 4 with the
                            // list showing the user is asked first; other steps drop the list.
                            if (processNotification)
                                handleNotification(wifiString!!)
                            else if (layoutPosition == 4) {

                                // No prompt is shown while the create request and countdown run.
                                if (!isLoading) {
                                    // Yes replaces the list and clears earlier picks through
                                    // handleNotification; No keeps the current list and choices.
                                    val builder = AlertDialog.Builder(this@SafeZoneActivity)
                                    builder.setMessage("Wifi list updated, Do you want to refresh?")
                                    builder.setPositiveButton(
                                        "Yes",
                                        object : DialogInterface.OnClickListener {
                                            override fun onClick(dialog: DialogInterface?, which: Int) {
                                                handleNotification(wifiString!!)
                                            }
                                        })
                                    builder.setNegativeButton(
                                        "No"
                                    ) { dialog, which ->
                                        dialog.cancel()
                                    }

                                    builder.show()
                                }
                            }
                        }
                    }
                }
            }
        }
        // Registered once here and unregistered in onDestroy, so each push is handled once.
        LocalBroadcastManager.getInstance(this).registerReceiver(
            notificationBroadcastReceiver,
            IntentFilter(BroadCastKeys.WIFI_BROADCAST)
        )

    }

    /**
     * Rebuilt on each menuStatus call; menu_next's items get either a Next or a Home title, or are
     * all hidden.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        val inflater = menuInflater
        inflater.inflate(R.menu.menu_next, menu)

        // Every item is hidden while menuState is false, which covers the intro, scanning, loading
        // and update-mode steps.
        if (!menuState) {
            for (i in 0 until menu.size()) {
                val item = menu.getItem(i)
                item.isVisible = false
            }
        } else {
            for (i in 0 until menu.size()) {
                when {
                    // Steps 1 to 4 move forward, so their items are titled Next; step 5 shows
                    // Home.
                    layoutPosition == 1 || layoutPosition == 2 || layoutPosition == 3 || layoutPosition == 4 -> {
                        val item = menu.getItem(i)
                        item.title = getString(R.string.action_next)
                    }
                    else -> {
                        val item = menu.getItem(i)
                        item.title = getString(R.string.title_home)
                    }
                }
            }
        }


        return true
    }

    /**
     * Cancels outstanding requests, unregisters the receiver and stops the runnable and timer, so
     * no callback reaches views after the activity is gone.
     */
    override fun onDestroy() {
        super.onDestroy()
        if (null != safeZoneCall) {

            if (safeZoneCall!!.isExecuted)
                safeZoneCall!!.cancel()
        }
        if (null != wifiDeviceCall) {

            if (wifiDeviceCall!!.isExecuted)
                wifiDeviceCall!!.cancel()
        }
        // Pairs with the registration at the end of onCreate.
        LocalBroadcastManager.getInstance(this)
            .unregisterReceiver(notificationBroadcastReceiver)
        if (null != runnable)
            handler.removeCallbacks(runnable!!)
        if (null != countDownTimer)
            countDownTimer!!.cancel()

    }

    // Manipulates the map when it's available.
    // The API invokes this callback when the map is ready for use.

    private var mMap: GoogleMap? = null
    /**
     * The map is shown as a fixed preview: rotation, zoom, tilt and scroll gestures are all turned
     * off.
     */
    override fun onMapReady(googleMap: GoogleMap?) {
        isMapReady = true
        mMap = googleMap
        // googleMap is assumed non-null; a null map would throw here.
        val uiSettings = mMap!!.uiSettings
        uiSettings.isRotateGesturesEnabled = false
        uiSettings.isZoomGesturesEnabled = false
        uiSettings.isTiltGesturesEnabled = false
        uiSettings.isScrollGesturesEnabled = false
        // Draws any position set before the map was ready.
        loadMarker(latLng)
    }

    /**
     * Only action_next is handled here; the action taken depends on layoutPosition, and other
     * items go to the default handling.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {


        when (item.itemId) {
            // Step 0 and step 6 have no case here, as their menus are hidden.
            R.id.action_next -> when {
                layoutPosition == 1 -> {
                    layoutPosition = 2
                    loadUi()
                }
                // Step 2 advances only when both fields pass addressValidation.
                layoutPosition == 2 -> addressValidation()
                layoutPosition == 3 -> {
                    layoutPosition = 4
                    loadUi()
                }
                // Clears earlier picks, then gathers the checked rows and sends the create request
                // when any exist.
                layoutPosition == 4 -> {
                    selectedWifiList.clear()
                    getSelectedWifi()
                }
                // Step 5's Home item opens the tracker screen the same way the exit button does.
                layoutPosition == 5 -> {
                    val intent =
                        Intent(
                            this,
                            TrackerActivity::class.java
                        )

                    intent.putExtra("deviceId", Utils.getDefaultDeviceId(applicationContext))
                    intent.putExtra("deviceImei", Utils.getDefaultDeviceImei(applicationContext))
                    intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
                    intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK

                    startActivity(intent)

                }
            }
            else -> return super.onOptionsItemSelected(item)
        }

        return true
    }


    /**
     * Stops location updates while the screen is in the background; onResume reconnects the same
     * provider.
     */
    override fun onPause() {
        super.onPause()

        // The provider exists only after getLocation ran, so before that nothing is disconnected.
        if (null != mLocationProvider)
            mLocationProvider!!.disconnect()
    }




    override fun onRequestPermissionsResult(
        requestCode: Int, permissions: Array<String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        // Two results are expected from the location request, but only the first, fine
        // location, is checked before going on.
        if (requestCode == PermissionUtils.REQUEST_PERMISSION_LOCATION && grantResults.size == 2 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            // On grant the flow resumes at the GPS settings check; a denial leaves the screen
            // without a location fix.
            checkGPS()
        }
    }

    override fun onResume() {
        super.onResume()

        // Restarts updates only when getLocation created a provider earlier.
        if (null != mLocationProvider)
            mLocationProvider!!.connect()
    }

}
