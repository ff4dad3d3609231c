/*
 * Marker tap listener that returns false, so the map keeps its default behaviour for every tap.
 */
package com.evritix.tracker.ui.tracker.activity

import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.Marker

internal object DogWalkerMarkerClickListener : GoogleMap.OnMarkerClickListener {
    override fun onMarkerClick(marker: Marker): Boolean {
        return false
    }
}
