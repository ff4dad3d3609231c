/*
 * Shows one tracked device's walk for the current day on a Google map. The device arrives as JSON
 * in the intent, the views and the map are set up in onCreate, and every onResume or refresh
 * fetches the day's walk logs through Retrofit. The response fills the shared locationData list
 * through processData, which then calls loadMarkers. Because loadMarkers needs the map, onMapReady
 * calls it too, so the markers appear whichever of the two finishes last. The location permission
 * only decides whether the custom GPS button is shown.
 */
package com.evritix.tracker.ui.tracker.activity

import android.Manifest
import android.content.pm.PackageManager
import android.os.Bundle
import android.view.View
import android.widget.RelativeLayout
import android.widget.Toast

import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import androidx.preference.PreferenceManager

import com.evritix.tracker.R
import com.evritix.tracker.ui.BaseActivity
import com.evritix.tracker.ui.tracker.models.DeviceModel
import com.evritix.tracker.ui.tracker.models.DogWalkerResponseModel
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

import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class DogWalkerActivity : BaseActivity(), View.OnClickListener, OnMapReadyCallback {

    /**
     * Pending request for the walk logs, kept so it can be cancelled on refresh and in onDestroy.
     */
    private var dogWalksCall: Call<DogWalkerResponseModel>? = null
    /**
     * Logs of the latest response in server order; processData clears and refills it, and
     * loadMarkers and animateMap read it.
     */
    private var locationData: MutableList<DogWalkerResponseModel.Data.Log> = mutableListOf()
    private var googleMap: GoogleMap? = null
    private var deviceData: DeviceModel.DataBean? = null
    /**
     * The map's built-in my-location button, hidden and triggered from walkerGps; it stays null
     * until setUpGPSBtn runs with the permission granted.
     */
    private var locationButton: View? = null

    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_dog_walker)
        if (intent.extras != null) {
            val json = intent.getStringExtra("data")
            // Views and the map are set up only when the "data" extra is non-empty; an empty extra
            // shows an error and closes the activity.
            if (!json.isNullOrEmpty()) {
                // The extra must be a DeviceModel.DataBean serialized with Gson; its imei is sent
                // with every request.
                deviceData = Gson().fromJson(json, DeviceModel.DataBean::class.java)
                initViews()
                checkLocationPermission()
            } else {
                Toast.makeText(
                    applicationContext,
                    resources.getString(R.string.error_something),
                    Toast.LENGTH_SHORT
                ).show()
                finish()
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        dogWalksCall?.cancel()
    }

    /**
     * Called once the map requested in initViews has loaded; drawing here covers logs that arrived
     * before the map existed.
     */
    override fun onMapReady(googleMap: GoogleMap?) {
        this.googleMap = googleMap
        this.googleMap?.uiSettings?.isRotateGesturesEnabled = false
        this.googleMap?.uiSettings?.isMapToolbarEnabled = false
        loadMarkers()
        setUpGPSBtn()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Runs for any request code; setUpGPSBtn checks the fine location permission again itself.
        if (PermissionUtil.verifyPermissions(grantResults))
            setUpGPSBtn()
    }

    override fun onResume() {
        super.onResume()
        // Fetching in onResume reloads the walk each time the screen returns to the foreground.
        getData()
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.walkerBackBtn -> {
                finish()
            }
            R.id.walkerGps -> {
                if (this.googleMap != null) {
                    // Forwards the tap to the hidden built-in button; this does nothing while
                    // locationButton is still null.
                    locationButton?.callOnClick()
                }
            }
            R.id.walkerRefresh -> {
                getData()
            }
            R.id.walkerDeviceGps -> {
                animateMap()
            }
            R.id.walkerGlobe -> {
                if (this.googleMap != null) {
                    // Toggles only between satellite and normal, so any other map type switches to
                    // satellite.
                    if (this.googleMap?.mapType == GoogleMap.MAP_TYPE_SATELLITE)
                        this.googleMap?.mapType = GoogleMap.MAP_TYPE_NORMAL
                    else
                        this.googleMap?.mapType = GoogleMap.MAP_TYPE_SATELLITE
                }
            }
        }
    }

    private fun setUpGPSBtn() {
        // Runs from onMapReady and after permission results; before the map is ready it does
        // nothing, and onMapReady calls it again later.
        if (googleMap != null) {
            if (ContextCompat.checkSelfPermission(
                    this,
                    Manifest.permission.ACCESS_FINE_LOCATION
                ) == PackageManager.PERMISSION_GRANTED
            ) {
                googleMap?.isMyLocationEnabled = true
                val mapFragment = supportFragmentManager
                    .findFragmentById(R.id.walkerMap)!!
                val mapView = mapFragment.view
                // The built-in "my location" button sits next to the view with id 1 inside the map fragment
                locationButton = ((mapView?.findViewById<View>(
                    Integer.parseInt("1")
                )?.parent) as View).findViewById<View>(Integer.parseInt("2"))
                // The built-in button is hidden so only the app's walkerGps icon appears, and that
                // icon is shown only while the permission is granted.
                locationButton?.visibility = View.GONE
                findViewById<AppCompatImageView>(R.id.walkerGps).visibility = View.VISIBLE
            } else {
                findViewById<AppCompatImageView>(R.id.walkerGps).visibility = View.GONE
            }
        }
    }

    private fun checkLocationPermission() {
        if (ContextCompat.checkSelfPermission(
                applicationContext,
                Manifest.permission.ACCESS_FINE_LOCATION
            )
            == PackageManager.PERMISSION_GRANTED
        ) {
            setUpGPSBtn()
        } else {
            // When "menifest_permission" is true, the user gets a toast and is sent to app info
            // instead of being asked again; otherwise the request goes through PermissionUtils.
            if (PreferenceManager.getDefaultSharedPreferences(
                    applicationContext
                ).getBoolean("menifest_permission", false)
            ) {
                Toast.makeText(
                    applicationContext,
                    getString(R.string.error_permission),
                    Toast.LENGTH_SHORT
                )
                    .show()
                PermissionUtils.showAppInfo(this)
            } else
                PermissionUtils.checkLocationPermission(this)
        }
    }

    /**
     * Requests the map asynchronously, wires all five buttons to onClick, and fills in the name
     * and battery state from deviceData.
     */
    private fun initViews() {
        (supportFragmentManager.findFragmentById(R.id.walkerMap) as SupportMapFragment?)
            ?.getMapAsync(this)

        findViewById<AppCompatImageView>(R.id.walkerGps).setOnClickListener(this)
        findViewById<AppCompatImageView>(R.id.walkerRefresh).setOnClickListener(this)
        findViewById<AppCompatImageView>(R.id.walkerDeviceGps).setOnClickListener(this)
        findViewById<AppCompatImageView>(R.id.walkerBackBtn).setOnClickListener(this)
        findViewById<AppCompatImageView>(R.id.walkerGlobe).setOnClickListener(this)

        findViewById<AppCompatTextView>(R.id.walkerDeviceName).text = deviceData?.name
        val battery = Utils.setBatteryText(
            deviceData?.bat,
            deviceData?.isPowerOff,
            deviceData?.updatedAt
        )
        // When the battery text is exactly "Offline", the empty battery icon is used instead of
        // the level icon from Utils.setBatteryIcon.
        findViewById<AppCompatImageView>(R.id.walkerBatteryIV).setImageDrawable(
            ResourcesCompat.getDrawable(
                resources, if (battery != "Offline"
                ) Utils.setBatteryIcon(deviceData?.bat) else R.drawable.ic_battery_empty, null
            )
        )
        findViewById<AppCompatTextView>(R.id.walkerBatteryTxt).text =
            battery
    }

    private fun animateMap() {
        if (googleMap != null) {
            // Centres on the first log if there is one, otherwise on the device's stored position,
            // using 0.0 for a missing coordinate.
            val latLng: LatLng = if (locationData.isEmpty()) {
                LatLng(deviceData?.lattitude ?: 0.0, deviceData?.longitude ?: 0.0)
            } else
                LatLng(locationData[0].lat, locationData[0].lng)
            googleMap?.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 16f))
        }
    }

    private fun loadMarkers() {
        // Does nothing until both the map and deviceData exist, so a response that arrives before
        // onMapReady is drawn later from locationData.
        if (googleMap != null) {
            if (deviceData != null) {
                // Clearing first means each refresh replaces the previous markers and path instead
                // of adding to them.
                googleMap?.clear()
                val markerColor = resources.getColor(R.color.mapMarker)


                if (locationData.isNotEmpty()) {
                    val latLngList = mutableListOf<LatLng>()

                    // Every log gets a centred circle marker. The first log also gets a start pin
                    // and the last an end pin, both anchored at their bottom edge. For three logs:
                    // i=0 gets circle and start, i=1 gets circle, i=2 gets circle and end. With
                    // one log, only the start pin is added because of the else-if.
                    for (i in locationData.indices) {
                        val item: DogWalkerResponseModel.Data.Log = locationData[i]
                        googleMap?.addMarker(
                            MarkerOptions()
                                .anchor(0.5f, 0.5f)
                                .position(LatLng(item.lat, item.lng))
                                .title(Utils.convertAlertTime(item.time))
                        )
                            ?.setIcon(
                                vectorToBitmap(
                                    R.drawable.ic_circle,
                                    markerColor
                                )
                            )
                        latLngList.add(LatLng(item.lat, item.lng))

                        if (i == 0) {
                            googleMap?.addMarker(
                                MarkerOptions()
                                    .anchor(0.5f, 1f)
                                    .position(LatLng(item.lat, item.lng))
                                    .title(Utils.convertAlertTime(item.time))
                            )?.setIcon(
                                vectorToBitmap(
                                    R.drawable.walker_start,
                                    markerColor
                                )
                            )
                        } else if (i == locationData.size - 1) {
                            googleMap?.addMarker(
                                MarkerOptions()
                                    .anchor(0.5f, 1f)
                                    .position(LatLng(item.lat, item.lng))
                                    .title(Utils.convertAlertTime(item.time))
                            )?.setIcon(
                                vectorToBitmap(
                                    R.drawable.walker_end,
                                    markerColor
                                )
                            )
                        }
                    }

                    // The path joins the logs in list order, 2 px wide in the marker colour, and
                    // its joints are set to round after it is added.
                    val path = PolylineOptions()
                    path.clickable(true)
                    path.color(resources.getColor(R.color.mapMarker))
                    path.width(2f)
                    path.clickable(true)
                    path.addAll(latLngList)

                    val polyline = googleMap?.addPolyline(path)
                    polyline?.jointType = JointType.ROUND
                    // The listener is set only when there are logs.
                    googleMap?.setOnMarkerClickListener(DogWalkerMarkerClickListener)
                }
                // Runs even when there are no logs, so the camera then moves to the device
                // position.
                animateMap()
            }
        }
    }

    private fun getData() {
        showProgress(true)
        dogWalksCall?.cancel()
        // Requests today's walks by the device's date; the fixed English locale keeps the date
        // string independent of the device language.
        val time: DateFormat =
            SimpleDateFormat("yyyy-MM-dd", Locale("en"))
        dogWalksCall = Utils.RestClient().getDogWalks(
            Utils.getToken(applicationContext),
            deviceData?.imei,
            time.format(Date())
        )
        // The call is stored so onDestroy can cancel it. A refresh cancels the earlier call before
        // overwriting the reference.
        dogWalksCall?.enqueue(dogWalkerCallBack())
    }

    private fun dogWalkerCallBack(): Callback<DogWalkerResponseModel> {
        return object : Callback<DogWalkerResponseModel> {
            override fun onResponse(
                call: Call<DogWalkerResponseModel>,
                response: Response<DogWalkerResponseModel>
            ) {
                showProgress(false)
                // Only the first element of data is used; a non-200 code, an empty body or empty
                // data falls through to the error toast.
                if (response.isSuccessful && response.body() != null) {
                    if (response.body()?.code == 200) {
                        val data = response.body()?.data
                        if (!data.isNullOrEmpty()) {
                            processData(data[0])
                            return
                        }
                    }
                }
                Toast.makeText(
                    applicationContext,
                    resources.getString(R.string.error_data),
                    Toast.LENGTH_SHORT
                ).show()
                // Passing null clears locationData, so the map then shows no walk.
                processData(null)

            }

            override fun onFailure(
                call: Call<DogWalkerResponseModel>,
                t: Throwable
            ) {
                // A cancelled call comes from onDestroy or from a newer refresh, which hides the
                // progress itself; returning here avoids touching views after the activity is gone.
                if (call.isCanceled)
                    return
                showProgress(false)
                Toast.makeText(
                    applicationContext,
                    resources.getString(R.string.error_something),
                    Toast.LENGTH_SHORT
                ).show()
                processData(null)
            }
        }
    }

    private fun processData(data: DogWalkerResponseModel.Data?) {
        // Clearing first drops the previous walk even when the new data is null or has no logs.
        locationData.clear()
        if (data != null) {
            // A response with data but no logs gets its own toast and leaves the list empty.
            if (!data.logs.isNullOrEmpty()) {
                locationData.addAll(data.logs!!)
            } else
                Toast.makeText(
                    applicationContext,
                    resources.getString(R.string.error_data),
                    Toast.LENGTH_SHORT
                ).show()
        }
        loadMarkers()
    }

    private fun showProgress(flag: Boolean) {
        // Shown at the start of getData and hidden in every callback branch except a cancelled
        // call.
        findViewById<RelativeLayout>(R.id.walkerProgress).visibility =
            if (flag) View.VISIBLE else View.GONE
    }
}
