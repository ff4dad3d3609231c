/*
 * Gson maps a device data-logs response into these classes: an envelope with code, message,
 * success and the device, plus a list of log entries. Each entry carries battery, step count,
 * timestamps and address, its own latitude and longitude, and three optional coordinate pairs from
 * GPS, Wi-Fi and the previous location.
 */
package com.evritix.tracker.ui.tracker.models

import com.google.gson.annotations.SerializedName

/**
 * Every property name comes from its SerializedName key, so renaming a Kotlin property does not
 * change the JSON it reads.
 */
data class DeviceDataLogsModel(
    @SerializedName("code")
    val code: Int?,
    @SerializedName("data")
    val data: List<Data>,
    @SerializedName("device")
    val device: DeviceModel.DataBean,
    @SerializedName("message")
    val message: String?,
    @SerializedName("success")
    val success: Boolean?
) {
    data class Data(
        @SerializedName("_id")
        val id: String?,
        @SerializedName("bat")
        val bat: String?,
        @SerializedName("createdAt")
        val createdAt: String?,
        @SerializedName("curDateTime")
        val curDateTime: String?,
        @SerializedName("filterDate")
        val filterDate: String?,
        @SerializedName("formattedAddress")
        val formattedAddress: String?,
        @SerializedName("iccid")
        val iccid: Any?,
        @SerializedName("imei")
        val imei: String?,
        @SerializedName("lattitude")
        val lattitude: Double?,
        @SerializedName("location_gps")
        val locationGps: LocationGps?,
        @SerializedName("location_prev")
        val locationPrev: LocationPrev?,
        @SerializedName("location_wifi")
        val locationWifi: LocationWifi?,
        @SerializedName("loctype")
        val loctype: String?,
        @SerializedName("longitude")
        val longitude: Double?,
        @SerializedName("status")
        val status: String?,
        @SerializedName("stepcount")
        val stepcount: String?,
        @SerializedName("isGpsAccurate")
        val isGpsAccurate: Boolean
    ) {
        /**
         * LocationGps, LocationPrev and LocationWifi share the same shape, with each coordinate
         * nullable.
         */
        data class LocationGps(
            @SerializedName("latitude")
            val latitude: Double?,
            @SerializedName("longitude")
            val longitude: Double?
        )

        data class LocationPrev(
            @SerializedName("latitude")
            val latitude: Double?,
            @SerializedName("longitude")
            val longitude: Double?
        )

        data class LocationWifi(
            @SerializedName("latitude")
            val latitude: Double?,
            @SerializedName("longitude")
            val longitude: Double?
        )
    }
}
