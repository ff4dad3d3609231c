/*
 * Shows one tracked device's location history on a Google map for a period picked from the bottom
 * navigation. onCreate parses the device from the intent and sets up the toolbar and map;
 * onMapReady loads "day", and each tab tap calls getDevices with its period. getDevices keeps only
 * the newest request in historyCall, clears the map on a successful reply and draws either a
 * heatmap (month or year) or markers joined by a polyline (other periods). mMap and isMapRunning
 * are set together in onMapReady, and drawing is skipped while isMapRunning is false.
 */
package com.evritix.tracker.ui.device.history

import android.graphics.Color
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.ProgressBar
import android.widget.Toast

import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.Toolbar

import com.evritix.tracker.R
import com.evritix.tracker.others.Constants
import com.evritix.tracker.ui.BaseActivity
import com.evritix.tracker.ui.tracker.models.DeviceLogResponseModel
import com.evritix.tracker.ui.tracker.models.DeviceModel
import com.evritix.tracker.util.Utils
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.api.GoogleApiClient
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.JointType
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.gms.maps.model.PolylineOptions
import com.google.android.gms.maps.model.TileOverlay
import com.google.android.gms.maps.model.TileOverlayOptions
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.gson.Gson
import com.google.maps.android.heatmaps.Gradient
import com.google.maps.android.heatmaps.HeatmapTileProvider

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class HistoryActivity : BaseActivity(), OnMapReadyCallback, GoogleApiClient.ConnectionCallbacks
    , GoogleApiClient.OnConnectionFailedListener ,View.OnClickListener{

    // Only the globe button is handled; taps before onMapReady do nothing because isMapRunning is
    // still false.
    override fun onClick(v: View) {

        when (v.id) {
            R.id.historyGlobe -> {
                if (isMapRunning) {
                    // Values 2 and 1 match GoogleMap.MAP_TYPE_SATELLITE and MAP_TYPE_NORMAL, so
                    // the button flips between them; any other current type, such as terrain,
                    // switches to 2.
                    if (mMap != null && mMap!!.mapType == 2) {
                        mMap?.mapType = 1
                    } else {
                        mMap?.mapType = 2
                    }
                }
            }
        }

    }

    // Null until onMapReady assigns it; drawing code mostly uses safe calls, but the track branch
    // dereferences it with !!.
    private var mMap:GoogleMap?=null
    // Parsed once in onCreate from the "data" extra; its imei builds the request URL and its
    // status fields style the first track marker.
    private var deviceData:DeviceModel.DataBean?=null
    private var isMapRunning:Boolean = false
    private var bounds:LatLngBounds?=null
    private lateinit var historyPb:ProgressBar
    private lateinit var globeIv: AppCompatImageView
    private var mGoogleApiClient: GoogleApiClient?=null
    // Holds the latest request so a new tab tap or onDestroy can cancel it.
    private var historyCall: Call<DeviceLogResponseModel>? = null

    // Set only by the month/year branch and reset to null by the track branch; mOverlay is the
    // overlay that provider feeds.
    private var mProvider:HeatmapTileProvider?=null
    private var mOverlay: TileOverlay?=null


    // Asks the server for the device's logs for the given period ending at the current date; the
    // progress bar stays visible until a reply or a non-cancelled failure is handled.
    private fun getDevices(period:String){
        historyPb.visibility = View.VISIBLE
        // Only the latest period is drawn, so a request still in flight is cancelled.
        historyCall?.cancel()
        historyCall = Utils.RestClient().getHistory(Utils.getToken(this),
                Constants.SERVER_URL + "devices/getLogsHistory/${deviceData!!.imei}",
                period,Utils.getCurrentDate())
        historyCall!!.enqueue(object :Callback<DeviceLogResponseModel>{
            override fun onFailure(call: Call<DeviceLogResponseModel>, t: Throwable) {
                // A cancelled call returns silently and leaves the progress bar showing, because
                // the request that replaced it will hide it.
                if (call.isCanceled) {
                    return
                }
                historyPb.visibility = View.GONE
                Toast.makeText(this@HistoryActivity,"Operation failed",Toast.LENGTH_SHORT).show()
            }

            override fun onResponse(call: Call<DeviceLogResponseModel>, response: Response<DeviceLogResponseModel>) {
                if(!response.isSuccessful){
                    historyPb.visibility = View.GONE
                    Toast.makeText(this@HistoryActivity,"Operation failed",Toast.LENGTH_SHORT).show()
                    return
                }
                val resp = response.body()
                // The map is cleared before the body is checked, so an empty or null result still
                // removes the previous period's drawing.
                mMap?.clear()
                if (resp != null) {
                    val logs = resp.data
                    if (logs == null || logs.isEmpty()) {
                        Toast.makeText(applicationContext, resources.getString(R.string.error_history), Toast.LENGTH_SHORT).show()
                    }else {
                        // If the map is not ready yet the data is dropped and a generic error is
                        // shown; only a tab tapped before onMapReady can get here.
                        if (isMapRunning) {

                            when {
                                (period=="month" || period ==  "year") -> {
                                    val builder = LatLngBounds.Builder()
                                    val heatPoints = ArrayList<LatLng>()

                                    // Each log adds one point to the heat data and widens the
                                    // bounds, so the camera fits every point.
                                    for (each in logs) {

                                        val point = each.lattitude?.let { latitude -> LatLng(latitude, each.longitude!!) }
                                        heatPoints.add(point!!)
                                        builder.include(point)

                                    }
                                    // colors and startpoints are paired by index and have the same
                                    // length (six each), as the heatmap Gradient requires.
                                    mProvider = HeatmapTileProvider.Builder()
                                            .data(heatPoints)
                                            .gradient(Gradient(colors, startpoints))
                                            .build()
                                    mProvider!!.setOpacity(1.0)
                                    // Opacity 1.0 draws the heatmap fully opaque; the radius of 40
                                    // is the blur radius in pixels around each point.
                                    mProvider!!.setRadius(40)
                                    mOverlay = mMap?.addTileOverlay(TileOverlayOptions().tileProvider(mProvider))
                                    bounds = builder.build()
                                    // The camera fits all points with 100 pixels of padding on
                                    // each side.
                                    mMap?.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds!!, 100))
                                }
                                else -> {
                                    // Dropping the provider means the track view holds no heatmap
                                    // state.
                                    mOverlay?.remove()
                                    mProvider = null
                                    val trackPoints = ArrayList<LatLng>()
                                    val size = logs.size
                                    for (i in 0 until size) {
                                        val each = logs[i]
                                        val ll = LatLng(each.lattitude!!, each.longitude!!)
                                        // Only the first log in the list gets the device's own
                                        // custom marker, styled from the device's current battery,
                                        // power state, update time, safe-zone and alert fields
                                        // rather than from the log entry.
                                        if (i == 0) {
                                            Utils.addCustomMarker(applicationContext,
                                                    mMap!!, (Utils.getMarkerColor(deviceData!!.bat!!, deviceData!!.isPowerOff!!,
                                                    deviceData!!.updatedAt!!, deviceData!!.isInsideSafeZone, deviceData?.safezoneCount ?: 0)),
                                                    deviceData?.category?.icon, (Utils.convertAlertTime(deviceData?.updatedAt)),
                                                    ll, deviceData!!.bat!!, deviceData!!.isPowerOff!!
                                                    , deviceData!!.updatedAt!!, deviceData!!.alertCount)
                                        }
                                        // Accurate GPS fixes get the accent colour and the others
                                        // purple, so each fix's quality shows on its dot.
                                        val col = if (resp.data!![i].isGpsAccurate) {
                                            resources.getColor(R.color.colorAccent)
                                        } else {
                                            resources.getColor(R.color.purple)
                                        }
                                        mMap?.let {
                                            // Every entry gets a small circle centred on its
                                            // position; the title is the formatted filterDate and
                                            // the snippet is the address, or "NA" when none is
                                            // given.
                                            val marker = it.addMarker(MarkerOptions().anchor(0.5f, 0.5f).position(ll)
                                                    .snippet("${if (each.formattedAddress == null) "NA" else each.formattedAddress}")
                                                    .title(Utils.convertAlertTime(each.filterDate)))
                                            marker?.setIcon(vectorToBitmap(R.drawable.ic_circle,col))
                                        }
                                        trackPoints.add(ll)
                                    }
                                    // The line joins the points in the order the server returned
                                    // them, 2 pixels wide with rounded joints.
                                    val polyOptions = PolylineOptions()
                                            .clickable(true)
                                            .color(resources.getColor(R.color.colorAccent))
                                            .width(2f)
                                            .clickable(true)
                                            .addAll(trackPoints)
                                    mMap!!.addPolyline(polyOptions).jointType = JointType.ROUND
                                    // Centres on the first entry at zoom 16; trackPoints is never
                                    // empty here because an empty list is handled before this
                                    // branch.
                                    mMap?.animateCamera(CameraUpdateFactory.newLatLngZoom(trackPoints[0], 16f))
                                }
                            }
                        }else{
                            Toast.makeText(applicationContext, resources.getString(R.string.error_something), Toast.LENGTH_SHORT).show()
                        }
                    }
                }else{
                    Toast.makeText(applicationContext, resources.getString(R.string.error_data), Toast.LENGTH_SHORT).show()
                }
                historyPb.visibility = View.GONE
            }
        })
    }

    //Heat map configs
    internal var colors = intArrayOf(
            Color.rgb(0, 255, 0), // green
            Color.rgb(255, 255, 0), // Yellow
            Color.rgb(255, 165, 0),
            Color.rgb(255, 0, 0), // Red
            Color.rgb(153, 50, 204),
            Color.rgb(165, 42, 42))

    // Fractions of the peak intensity where each colour begins, rising from green at 0.1 to the
    // last colour at 1.0; they must stay ascending.
    internal var startpoints = floatArrayOf(0.1f, 0.2f, 0.3f, 0.4f, 0.6f,1f)

    // getMapAsync returns at once, and onMapReady follows later, so nothing here may assume mMap
    // is set.
    private fun initViews(){
        val mapFragment =
                supportFragmentManager.findFragmentById(R.id.map) as SupportMapFragment?
        mapFragment!!.getMapAsync(this)
        val navView: BottomNavigationView = findViewById(R.id.navigation)
        navView.setOnNavigationItemSelectedListener(mOnNavigationItemSelectedListener)
        globeIv = findViewById(R.id.historyGlobe)
        globeIv.setOnClickListener(this)

    }

    // Also binds historyPb, which getDevices uses; onCreate therefore calls this before initViews,
    // whose map callback starts the first request.
    private fun setUpToolbar(){
        historyPb = findViewById(R.id.pb_history)
        val toolbar: Toolbar = findViewById(R.id.toolbar)
        setSupportActionBar(toolbar)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        supportActionBar!!.setTitle("Location History")
        toolbar.setNavigationOnClickListener {
            onBackPressed()
        }
    }

    // Returning true marks the tapped tab as selected; an unknown item returns false and the
    // selection stays where it was.
    private val mOnNavigationItemSelectedListener = BottomNavigationView.OnNavigationItemSelectedListener { item ->
        when (item.itemId) {
            R.id.navigation_today -> {
                getDevices("day")
                return@OnNavigationItemSelectedListener true
            }
            R.id.navigation_week -> {
                getDevices("week")
                return@OnNavigationItemSelectedListener true
            }
            R.id.navigation_month -> {
                getDevices("month")
                return@OnNavigationItemSelectedListener true
            }
        }
        false
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_history)
        // The "data" extra must hold the device as JSON; a missing extras bundle throws here.
        deviceData = Gson().fromJson(intent.extras!!.getString("data"), DeviceModel.DataBean::class.java)
        setUpToolbar()
        // initViews requests the map asynchronously; onMapReady then makes the "day" request, so
        // its answer always finds the map.
        initViews()
    }

    // Cancelling an executed call makes its onFailure see isCanceled and return, so no toast or
    // view update runs after the activity is gone.
    override fun onDestroy() {
        super.onDestroy()
        if(historyCall!=null) {
            if (historyCall!!.isExecuted) {
                historyCall?.cancel()
            }
        }
    }

    override fun onConnected(connectionHint: Bundle?) {

    }

    override fun onConnectionSuspended(cause: Int) {
        mGoogleApiClient!!.connect()
    }

    // Sets the map and the ready flag together before the first request, so the "day" reply always
    // finds the map ready.
    override fun onMapReady(googleMap: GoogleMap) {
        this.mMap = googleMap
        isMapRunning = true
        // Rotation gestures are turned off, so the map stays north-up.
        mMap!!.uiSettings.isRotateGesturesEnabled = false
        // Map taps are consumed without any action
        mMap!!.setOnMapClickListener { }
        getDevices("day")
    }

    override fun onConnectionFailed(result: ConnectionResult) {

    }
}
