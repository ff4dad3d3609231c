/*
 * Describes a JSON response that Gson turns into objects. An envelope with code, message and
 * success wraps one Data record of device readings, which holds two nested coordinate pairs and a
 * list of WifiListBean entries. Each SerializedName annotation targets the backing field, so Gson
 * matches JSON keys by these exact strings rather than by the Kotlin property names.
 */
package com.evritix.tracker.ui.device.safezone.models

import com.evritix.tracker.ui.device.info.models.WifiListBean
import com.google.gson.annotations.SerializedName

/**
 * Every envelope field is nullable, so a response without a data key parses with data left null
 * instead of failing.
 */
data class WifiListModel(
    @field:SerializedName("code")
    val code: Int?,

    @field:SerializedName("data")
    val data: Data?,

    @field:SerializedName("message")
    val message: String?,

    @field:SerializedName("success")
    val success: Boolean?
) {
    /**
     * Keys match case-sensitively, so stepCount (a number) and stepcount (a string) are separate
     * fields, and lattitude and Satelaite_number must keep their spelling to match the keys.
     * Fields typed Any? hold whatever Gson builds for the JSON value, such as a Double for a
     * number or a LinkedTreeMap for an object.
     */
    data class Data(

        @field:SerializedName("HDOP")
        val hDOP: String?,

        @field:SerializedName("Satelaite_number")
        val satelaiteNumber: String?,

        @field:SerializedName("VDOP")
        val vDOP: String?,

        @field:SerializedName("_id")
        val id: String?,

        @field:SerializedName("bat")
        val bat: String?,

        @field:SerializedName("createdAt")
        val createdAt: String?,

        @field:SerializedName("curDateTime")
        val curDateTime: String?,

        @field:SerializedName("deviceData")
        val deviceData: String?,

        @field:SerializedName("error_code")
        val errorCode: String?,

        @field:SerializedName("event_flag")
        val eventFlag: List<String>?,

        @field:SerializedName("filterDate")
        val filterDate: String?,

        @field:SerializedName("formattedAddress")
        val formattedAddress: String?,

        @field:SerializedName("iccid")
        val iccid: String?,

        @field:SerializedName("imei")
        val imei: String?,

        @field:SerializedName("isDeleted")
        val isDeleted: Boolean?,

        @field:SerializedName("lattitude")
        val lattitude: Double?,

        @field:SerializedName("location")
        val location: Any?,

        @field:SerializedName("location_gps")
        val locationGps: LocationGps?,

        @field:SerializedName("location_wifi")
        val locationWifi: LocationWifi?,

        @field:SerializedName("loctype")
        val loctype: String?,

        @field:SerializedName("longitude")
        val longitude: Double?,

        @field:SerializedName("milespmin")
        val milespmin: String?,

        @field:SerializedName("msisdn")
        val msisdn: String?,

        @field:SerializedName("name")
        val name: Any?,

        @field:SerializedName("packetctr")
        val packetctr: Any?,

        @field:SerializedName("status")
        val status: String?,

        @field:SerializedName("stepCount")
        val stepCount: Int?,

        @field:SerializedName("stepcount")
        val stepcount: String?,

        @field:SerializedName("updatedAt")
        val updatedAt: String?,

        @field:SerializedName("wifi_list")
        val wifiList: MutableList<WifiListBean>,

        ) {
        // Filled from the location_wifi object, whose key is latitude, unlike the top-level
        // lattitude key.
        data class LocationWifi(

            @field:SerializedName("latitude")
            val latitude: Double?,

            @field:SerializedName("longitude")
            val longitude: Double?,
        )

        // Same shape as LocationWifi but filled from location_gps; either object stays null when
        // its key is absent.
        data class LocationGps(

            @field:SerializedName("latitude")
            val latitude: Double?,

            @field:SerializedName("longitude")
            val longitude: Double?,
        )
    }
}
