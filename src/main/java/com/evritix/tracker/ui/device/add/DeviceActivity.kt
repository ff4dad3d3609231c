/*
 * Runs the add-tracker flow in one fragment container and decides which screen to open first. On
 * start it checks, in order, that Bluetooth LE is supported, that Bluetooth is on, that fine
 * location permission is granted and that device location settings are satisfied. Passing every
 * check opens the intro screen, and a failure or refusal at any step opens manual IMEI entry. The
 * Bluetooth and location-settings dialogs report back through onActivityResult, and the permission
 * prompt through onRequestPermissionsResult, each resuming the chain where it stopped. Fragments
 * call back through the listener interfaces to skip scanning, change the toolbar, or leave once a
 * tracker is confirmed.
 */
package com.evritix.tracker.ui.device.add

import android.Manifest
import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.widget.Toast
import androidx.appcompat.app.ActionBar
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.preference.PreferenceManager
import com.evritix.tracker.R
import com.evritix.tracker.ui.BaseActivity
import com.evritix.tracker.ui.device.add.fragments.ConfirmationFragment
import com.evritix.tracker.ui.device.add.fragments.DeviceIntroFragment
import com.evritix.tracker.ui.device.add.fragments.ManualImeiFragment
import com.evritix.tracker.ui.device.add.fragments.MsisdnFragment
import com.evritix.tracker.ui.device.add.fragments.SearchDeviceFragment
import com.evritix.tracker.ui.tracker.activity.ChooseTrackerActivity
import com.evritix.tracker.util.PermissionUtils
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.GoogleApiClient
import com.google.android.gms.common.api.ResolvableApiException
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.LocationSettingsRequest
import com.google.android.gms.location.LocationSettingsStatusCodes

class DeviceActivity : BaseActivity(),
    ConfirmationFragment.OnConfirmListener, SearchDeviceFragment.OnSearchListener,
    DeviceIntroFragment.OnDeviceIntroListener, ManualImeiFragment.OnManualImeiListener,
    MsisdnFragment.OnMsisdnListener {


    private var supportActionBarLayout: ActionBar? = null
    var previewImageUri: Uri? = null
    var imageUpdateStatus = 1

    lateinit var toolbar: Toolbar
    private var mBluetoothAdapter: BluetoothAdapter? = null
    /**
     * Request code for the Bluetooth enable prompt, matched again in onActivityResult.
     */
    private var REQUEST_ENABLE_BT = 121


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_device)
        setUpToolbar()
        loadScan()
    }


    private fun checkBluetooth() {

        // getDefaultAdapter returns null on a device with no Bluetooth adapter, and that case
        // throws here.
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (mBluetoothAdapter == null) {
            throw NullPointerException()
        }
        if (!mBluetoothAdapter!!.isEnabled) {

            // The outcome of this prompt arrives in onActivityResult, which continues to the
            // permission check only if Bluetooth was turned on.
            startActivityForResult(
                Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE),
                REQUEST_ENABLE_BT
            )
        } else {
            checkLocationPermission()
        }

    }

    private fun checkLocationPermission() {
        if (ContextCompat.checkSelfPermission(
                applicationContext,
                Manifest.permission.ACCESS_FINE_LOCATION
            ) == PackageManager.PERMISSION_GRANTED
        ) {
            checkGPS()
        } else {
            val sharedPref =
                PreferenceManager.getDefaultSharedPreferences(applicationContext)
            val firstFlow = sharedPref.getBoolean("menifest_permission", false)
            // When the stored "menifest_permission" flag is true, no prompt is shown: the user
            // sees a denial toast and goes to manual entry. Otherwise PermissionUtils asks for the
            // permission, and the answer comes back in onRequestPermissionsResult.
            if (firstFlow) {
                Toast.makeText(this, "Location permission denied", Toast.LENGTH_SHORT).show()
                loadAdd()
            } else
                PermissionUtils.checkLocationPermission(this)
        }
    }

    private fun getCurrentFragment(): String? {
        // Reads the top entry of the back stack, or null while the stack is empty.
        if (supportFragmentManager.backStackEntryCount == 0) return null
        val backStackEntry = supportFragmentManager.getBackStackEntryAt(
            supportFragmentManager.backStackEntryCount - 1
        )
        return backStackEntry.name
    }


    /** Load imei add fragment **/
    private fun loadAdd() {
        // Each loader replaces the container's fragment and records a named back stack entry, here
        // "imei". getCurrentFragment reads these names back for onBackPressed.
        supportFragmentManager.beginTransaction().replace(
            R.id.container_fl_device, ManualImeiFragment()
        ).addToBackStack("imei").commit()
    }

    /** Load tracker intro fragment **/
    private fun loadIntro() {
        supportFragmentManager.beginTransaction().replace(
            R.id.container_fl_device, DeviceIntroFragment()
        ).addToBackStack("intro").commit()
    }


    /** Load scan fragment **/
    private fun loadScan() {
        // Scanning is tried only above API 17 and on devices that report the LE feature; every
        // other case opens manual entry directly.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR1) {
            if (!packageManager.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
                loadAdd()
            } else {
                checkBluetooth()
            }
        } else {
            loadAdd()
        }

    }


    /**
     * Method to set up action bar
     */
    private fun setUpToolbar() {
        toolbar = findViewById(R.id.toolbar)
        setSupportActionBar(toolbar)
        supportActionBarLayout = supportActionBar
        assert(supportActionBarLayout != null)
        supportActionBarLayout!!.title = "Add Tracker"
        supportActionBarLayout!!.setDisplayShowHomeEnabled(true)
        // Toolbar navigation goes through onBackPressed, so it gets the same back stack handling
        // as the system back key.
        toolbar.setNavigationOnClickListener {
            onBackPressed()
        }
        toolbar.title = "Add Tracker"

    }

    /**
     * A confirmed add starts ChooseTrackerActivity with NEW_TASK and CLEAR_TASK, which clears the
     * existing task so back cannot return here. A false value does nothing.
     */
    override fun OnConfirmListener(isAdd: Boolean) {
        if (isAdd) {
            val intent = Intent(this, ChooseTrackerActivity::class.java)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
            startActivity(intent)
            finish()
        }

    }


    override fun OnScanSkipListener() {
        loadAdd()
    }

    override fun OnToolBarNavigationVisible(state: Boolean) {
        // supportActionBar is set in onCreate by setUpToolbar before any fragment can call this.
        supportActionBar!!.setDisplayHomeAsUpEnabled(state)
    }

    override fun OnToolbarTitleListener(title: String) {
        toolbar.title = title
    }


    fun checkGPS() {
        // The client is connected here and disconnected inside the completion listener, whatever
        // the outcome.
        val googleApiClient = GoogleApiClient.Builder(applicationContext)
            .addApi(LocationServices.API).build()
        googleApiClient.connect()

        val locationRequest = LocationRequest.create()
        locationRequest.priority = LocationRequest.PRIORITY_HIGH_ACCURACY
        // Updates are requested every 10 s (10 * 1000 ms) and at most every 5 s.
        locationRequest.interval = (10 * 1000).toLong()
        locationRequest.fastestInterval = (5 * 1000).toLong()
        val builder = LocationSettingsRequest.Builder().addLocationRequest(locationRequest)

        builder.setAlwaysShow(true)

        val result = LocationServices.getSettingsClient(this).checkLocationSettings(builder.build())

        // This runs once the settings check completes, so the next screen is chosen asynchronously
        // after checkGPS returns.
        result.addOnCompleteListener { task ->
            googleApiClient.disconnect()
            try {
                // Throws ApiException when the location settings are not satisfied
                task.getResult(ApiException::class.java)
                loadIntro()
            } catch (e: ApiException) {
                when (e.statusCode) {

                    LocationSettingsStatusCodes.RESOLUTION_REQUIRED ->

                        try {
                            val rae = e as ResolvableApiException
                            // Request code 304 ties this dialog's answer to onActivityResult. If
                            // the cast or the launch throws, manual entry opens instead.
                            rae.startResolutionForResult(this, 304)
                        } catch (sie: Exception) {
                            loadAdd()
                        }

                    // Any other status code falls back to manual entry as well.
                    LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE -> loadAdd()
                    else -> loadAdd()
                }
            }
        }


    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // 304 is the location settings dialog from checkGPS. Accepting it opens the intro, and any
        // other result opens manual entry.
        if (requestCode == 304) {

            when (resultCode) {
                Activity.RESULT_OK ->                 // All required changes were successfully made
                    loadIntro()
                else -> loadAdd()

            }
        } else if (requestCode == REQUEST_ENABLE_BT) {
            // If Bluetooth was turned on, the chain continues to the permission check; a refusal
            // goes to manual entry.
            if (resultCode == RESULT_OK) {
                checkLocationPermission()
            } else {
                loadAdd()
            }
        }
    }


    override fun onBackPressed() {

        // With no fragment on the back stack yet, nothing matches and the screen is left.
        val currentFragment: String? = getCurrentFragment()
        // The title is reset before popping, so it matches the screen being returned to.
        if ("confirm".contentEquals(currentFragment)) {
            finish()
        } else if ("cap" == currentFragment) {
            toolbar.title = "Add Tracker"
        } else if ("edit" == currentFragment) {
            previewImageUri = null
            toolbar.title = "My Trackers"
        } else if ("search" == currentFragment) {
            previewImageUri = null
            toolbar.title = "Scan Tracker"
        }

        // A "search" entry closes the activity without popping. Otherwise the top entry is popped,
        // and the activity is left when nothing could be popped or the pop emptied the stack. For
        // example, a stack holding only "intro" pops to zero entries and closes the screen rather
        // than showing an empty container.
        if ("search" == currentFragment) {
            finish()
        } else if (!supportFragmentManager.popBackStackImmediate()) {
            super.onBackPressed()
        } else {
            if (supportFragmentManager.backStackEntryCount <= 0) {
                super.onBackPressed()
            }

        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int, permissions: Array<String>, grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Only the first result is checked, and exactly two results must come back.
        if (requestCode == PermissionUtils.REQUEST_PERMISSION_LOCATION) {
            // Granting leads to the location settings check. A denial, or a cancelled prompt that
            // returns an empty array, goes to manual entry.
            if (grantResults.size == 2 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                checkGPS()
            } else {
                loadAdd()
            }
        }
    }


}
