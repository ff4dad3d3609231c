/*
 * Starts and stops a stream of location fixes for one callback. connect() asks for high-accuracy
 * fixes about every 10,000 ms, and accepts them as often as every 5,000 ms. The fixes are
 * delivered on the main looper. Only the newest location of each batch is passed on. disconnect()
 * removes the same fusedCallback object that connect() registered, which is why that object is
 * kept in a field.
 */
package com.evritix.tracker.network

import android.annotation.SuppressLint
import android.content.Context
import android.location.Location
import android.os.Looper
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.LocationCallback as FusedLocationCallback

/**
 * Hands each fix of the fused location client to the callback, from connect() until disconnect().
 */
class LocationProvider(context: Context, private val callback: LocationCallback) {

    interface LocationCallback {
        fun handleNewLocation(location: Location)
    }

    private val client = LocationServices.getFusedLocationProviderClient(context)

    private val fusedCallback = object : FusedLocationCallback() {
        override fun onLocationResult(result: LocationResult) {
            result.lastLocation?.let { callback.handleNewLocation(it) }
        }
    }

    /**
     * connect() does not check the location permission itself, so the caller must already hold it.
     */
    @SuppressLint("MissingPermission")
    fun connect() {
        val request = LocationRequest.create()
        request.priority = LocationRequest.PRIORITY_HIGH_ACCURACY
        request.interval = 10 * 1000L
        request.fastestInterval = 5 * 1000L
        client.requestLocationUpdates(request, fusedCallback, Looper.getMainLooper())
    }

    fun disconnect() {
        client.removeLocationUpdates(fusedCallback)
    }
}
