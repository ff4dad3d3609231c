/*
 * Drives the map screens (live location, dog walk and history) under Robolectric against the
 * TestServer rule. Each test opens an activity with the tracker's details as the "data" extra,
 * gets its GoogleMap through getMapAsync, and waits on polylines, markers, tile overlays or the
 * camera target. Tracking pushes are delivered by calling
 * FirebaseNotificationService.onMessageReceived directly, and countdowns run by advancing the main
 * looper's clock.
 */
package com.evritix.tracker

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.FragmentActivity
import com.evritix.tracker.firebase.FirebaseNotificationService
import com.evritix.tracker.ui.device.history.HistoryActivity
import com.evritix.tracker.ui.device.safezone.models.SafeZoneModel
import com.evritix.tracker.ui.tracker.activity.DogWalkerActivity
import com.evritix.tracker.ui.tracker.activity.LocationActivity
import com.evritix.tracker.util.Utils
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.LatLng
import com.google.firebase.messaging.RemoteMessage
import com.google.gson.Gson
import com.google.maps.android.heatmaps.HeatmapTileProvider
import com.warkiz.widget.IndicatorSeekBar
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class MapTest {
    @get:Rule
    val api = TestServer()

    private val app get() = RuntimeEnvironment.getApplication()

    private fun deviceJson(token: String, id: String) = Gson().toJson(Utils.RestClient().deviceDetails(token, id).execute().body()!!.data)

    /**
     * getMapAsync answers through a callback, so the map is captured in a local and the helper
     * waits until it arrives.
     */
    private fun map(activity: FragmentActivity, id: Int): GoogleMap {
        var found: GoogleMap? = null
        (activity.supportFragmentManager.findFragmentById(id) as SupportMapFragment).getMapAsync { found = it }
        waitUntil { found != null }
        return found!!
    }

    /**
     * Returns the controller before setup, so a test can keep it and drive pause and resume
     * itself.
     */
    private fun location(token: String, id: String) = Robolectric.buildActivity(LocationActivity::class.java,
        Intent(app, LocationActivity::class.java).putExtra("data", deviceJson(token, id)))

    /** Waits for the five recent points and their line; the device's own marker comes as its icon loads. */
    private fun recentTrack(map: GoogleMap) = waitUntil { map.polylines.firstOrNull()?.points?.size == 5 }

    private fun visible(activity: android.app.Activity, id: Int) = activity.findViewById<View>(id)!!.visibility == View.VISIBLE

    /**
     * Sends a tracking push; isLive "1" keeps tracking on and "0" ends it. Longitude is fixed at
     * -117.2, so only the latitude argument moves the point.
     */
    private fun track(deviceId: String, lat: String, live: String) = Robolectric.setupService(FirebaseNotificationService::class.java)
        .onMessageReceived(RemoteMessage(mapOf("alertType" to "tracking", "deviceId" to deviceId, "bat" to "70",
            "lattitude" to lat, "longitude" to "-117.2", "isLive" to live, "isInsideSafezone" to "false",
            "filterDate" to "2026-01-01T10:00:00.000Z"), null, null))

    @Test
    fun theLiveMapDrawsTheRecentTrackAndItsControlsWork() {
        val token = api.signedIn(app)
        val rex = api.tracker(token)
        val activity = location(token, rex._id!!).setup().get()
        val map = map(activity, R.id.locationMap)
        recentTrack(map)
        // The camera starts on the last point of the recent track.
        assertEquals(LatLng(32.71533, -117.15726), map.cameraPosition.target)
        assertEquals("80 %", activity.text(R.id.locationBatteryTxt))

        activity.click(R.id.locationGlobe)
        assertEquals(GoogleMap.MAP_TYPE_SATELLITE, map.mapType)
        activity.click(R.id.locationExpand)
        assertTrue(visible(activity, R.id.locationExpandLayout))
        // Launches recorded earlier are cleared, so the next read is the directions intent.
        shadowOf(activity).clearNextStartedActivities()
        activity.click(R.id.locationDirection)
        // Directions go out as an intent whose data names the tracker's position as the
        // destination.
        assertTrue(shadowOf(activity).nextStartedActivity.dataString!!.contains("daddr=32.71533,-117.15726"))
        activity.click(R.id.locationHistory)
        assertEquals(HistoryActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        activity.click(R.id.locationDogWalker)
        assertEquals(DogWalkerActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)

        // The my-location button stays hidden until permission is granted; the grant and its
        // result, with request code 99, are given by hand.
        assertFalse(visible(activity, R.id.locationGps))
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        activity.onRequestPermissionsResult(99, arrayOf(Manifest.permission.ACCESS_FINE_LOCATION),
            intArrayOf(PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED))
        assertTrue(map.isMyLocationEnabled)
        assertTrue(visible(activity, R.id.locationGps))
        val here = Location(LocationManager.GPS_PROVIDER).apply { latitude = 32.8; longitude = -117.0; time = System.currentTimeMillis() }
        shadowOf(app.getSystemService(Context.LOCATION_SERVICE) as LocationManager).simulateLocation(here)
        // The button centers the camera on the simulated device fix.
        activity.click(R.id.locationGps)
        assertEquals(LatLng(32.8, -117.0), map.cameraPosition.target)
    }

    @Test
    fun locateNowMovesTheTrackerOrReportsNoAnswerOrTheSafeZone() {
        val token = api.signedIn(app)
        val rex = api.tracker(token)
        val activity = location(token, rex._id!!).setup().get()
        val map = map(activity, R.id.locationMap)
        recentTrack(map)
        // Locate-now shows the countdown; the server's answer hides it and adds a sixth point to
        // the track.
        activity.click(R.id.locationOnDemand)
        assertTrue(visible(activity, R.id.timerParent))
        waitUntil { !visible(activity, R.id.timerParent) && map.polylines.firstOrNull()?.points?.size == 6 }

        // No answer arrives for this tracker, so after 61 seconds of looper time the
        // not-responsive dialog shows.
        val tom = api.tracker(token, "358240052222220", "D4E5", "Tom")
        val silent = location(token, tom._id!!).setup().get()
        recentTrack(map(silent, R.id.locationMap))
        silent.click(R.id.locationOnDemand)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61))
        assertTrue(visible(silent, R.id.trackingParent))
        assertEquals(app.getString(R.string.title_device_notresponsive), silent.text(R.id.liveTrackingDialogTitle))
        // Tracking started while a locate-now countdown runs replaces it: the old one ends nothing.
        silent.click(R.id.locationOnDemand)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30))
        silent.click(R.id.locationTracking)
        silent.click(R.id.liveTrackingDialogBtn1)
        waitUntil { silent.text(R.id.locationTracking) == app.getString(R.string.action_stop_tracking) }
        // 30 and 31 seconds make 61, the span that ended the first countdown above; the countdown
        // stays visible, so the replaced one ended nothing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31))
        assertTrue(visible(silent, R.id.timerParent))

        // The coordinates go longitude first; a zone at the tracker's position makes locate-now
        // refuse with a dialog naming the tracker.
        Utils.RestClient().createSafezone(token, SafeZoneModel("Harbor", mutableListOf(-117.15726, 32.71533), mutableListOf(rex._id),
            "Home", true, false, false, mutableListOf(), 2, "1")).execute()
        val inside = location(token, rex._id!!).setup().get()
        recentTrack(map(inside, R.id.locationMap))
        inside.click(R.id.locationOnDemand)
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals("Rex " + app.getString(R.string.error_safezone), dialog.findViewById<android.widget.TextView>(android.R.id.message)!!.text.toString())
    }

    @Test
    fun liveTrackingStartsFollowsThePushesAndStops() {
        val token = api.signedIn(app)
        val rex = api.tracker(token)
        val controller = location(token, rex._id!!).setup()
        val activity = controller.get()
        val map = map(activity, R.id.locationMap)
        recentTrack(map)

        activity.click(R.id.locationTracking)
        val seek = activity.findViewById<IndicatorSeekBar>(R.id.trakingFrequencySeek)!!
        // The frequency seek bar runs to 5; progress 2 is picked before tracking starts.
        assertEquals(5f, seek.max, 0f)
        seek.setProgress(2f)
        activity.click(R.id.liveTrackingDialogBtn1)
        assertTrue(visible(activity, R.id.timerParent))
        waitUntil { activity.text(R.id.locationTracking) == app.getString(R.string.action_stop_tracking) }

        controller.pause().resume()
        // The push at latitude 32.9 reaches the resumed screen, hides the countdown, adds a sixth
        // point and moves the camera there.
        track(rex._id!!, "32.9", "1")
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(visible(activity, R.id.timerParent))
        assertEquals(6, map.polylines[0].points.size)
        assertEquals(LatLng(32.9, -117.2), map.cameraPosition.target)

        // Stopping shows progress until the server answers, then the button reverts to live
        // tracking.
        activity.click(R.id.locationTracking)
        activity.click(R.id.liveTrackingDialogBtn1)
        assertTrue(visible(activity, R.id.locationProgress))
        waitUntil { activity.text(R.id.locationTracking) == app.getString(R.string.action_live_tracking) }
        assertFalse(visible(activity, R.id.locationProgress))
    }

    @Test
    fun trackingEndsByPushAndLeavingAsksFirst() {
        val token = api.signedIn(app)
        val rex = api.tracker(token)
        val activity = location(token, rex._id!!).setup().get()
        recentTrack(map(activity, R.id.locationMap))
        activity.click(R.id.locationTracking)
        activity.click(R.id.liveTrackingDialogBtn1)
        waitUntil { activity.text(R.id.locationTracking) == app.getString(R.string.action_stop_tracking) }

        // Back while tracking asks first; the first dialog button keeps the screen open.
        activity.onBackPressed()
        assertEquals(app.getString(R.string.text_livetracking_exit), activity.text(R.id.liveTrackingDialogText))
        activity.click(R.id.liveTrackingDialogBtn1)
        assertFalse(activity.isFinishing)

        // A push with isLive "0" ends tracking from the device side; after it, back finishes the
        // screen without asking.
        track(rex._id!!, "32.9", "0")
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(app.getString(R.string.text_livetracking_stop), activity.text(R.id.liveTrackingDialogText))
        assertEquals(app.getString(R.string.action_live_tracking), activity.text(R.id.locationTracking))
        activity.click(R.id.liveTrackingDialogBtn1)
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun theDogWalkDrawsTodaysWalkOrClearsTheMap() {
        val token = api.signedIn(app)
        val rex = api.tracker(token)
        val walk = Robolectric.buildActivity(DogWalkerActivity::class.java,
            Intent(app, DogWalkerActivity::class.java).putExtra("data", deviceJson(token, rex._id!!))).setup().get()
        val map = map(walk, R.id.walkerMap)
        // Today's walk is seven markers and a five-point line, with the camera on 32.715,
        // -117.157.
        waitUntil { map.markers.size == 7 }
        assertEquals(5, map.polylines[0].points.size)
        assertEquals(LatLng(32.715, -117.157), map.cameraPosition.target)

        val tom = api.tracker(token, "358240052222220", "D4E5", "Tom")
        // A tracker with no walk gets the no-data toast and a map with no markers.
        val none = Robolectric.buildActivity(DogWalkerActivity::class.java,
            Intent(app, DogWalkerActivity::class.java).putExtra("data", deviceJson(token, tom._id!!))).setup().get()
        waitUntil { ShadowToast.getTextOfLatestToast() == app.getString(R.string.error_data) }
        assertEquals(0, map(none, R.id.walkerMap).markers.size)
    }

    @Test
    fun historyDrawsDaysAndWeeksAsTracksAndMonthsAsAHeatMap() {
        val token = api.signedIn(app)
        val rex = api.tracker(token)
        val history = Robolectric.buildActivity(HistoryActivity::class.java,
            Intent(app, HistoryActivity::class.java).putExtra("data", deviceJson(token, rex._id!!))).setup().get()
        val map = map(history, R.id.map)
        waitUntil { map.polylines.isNotEmpty() }
        val today = map.polylines[0].points.size
        // Today's track has between one and six points.
        assertTrue(today in 1..6)

        // Setting selectedItemId runs the same item listener a tap would.
        history.findViewById<com.google.android.material.bottomnavigation.BottomNavigationView>(R.id.navigation)!!.selectedItemId = R.id.navigation_week
        // Five earlier days of the data file lie wholly inside the week, two reports a day.
        waitUntil { map.polylines.isNotEmpty() && map.polylines[0].points.size >= today + 10 }

        // The month view draws a heat-map tile overlay and no markers.
        history.findViewById<com.google.android.material.bottomnavigation.BottomNavigationView>(R.id.navigation)!!.selectedItemId = R.id.navigation_month
        waitUntil { map.tileOverlays.isNotEmpty() }
        assertTrue(map.tileOverlays[0].tileProvider is HeatmapTileProvider)
        assertTrue(map.markers.isEmpty())

        history.click(R.id.historyGlobe)
        // 2 is GoogleMap.MAP_TYPE_SATELLITE, the type the globe button switches to.
        assertEquals(2, map.mapType)
    }
}
