/*
 * Holds one device's safe-zone status as a Gson-mapped record (location, battery text, alert
 * count, power and GPS flags, and whether it is inside the zone), with each property bound to the
 * JSON key in its @SerializedName.
 */
package com.evritix.tracker.firebase.models

import androidx.annotation.Keep

import com.google.gson.annotations.SerializedName

import java.io.Serializable

@Keep
data class SafeZoneNotificationModel(
    @field:SerializedName("deviceId")
    val deviceId: String?,

    @field:SerializedName("deviceName")
    val deviceName: String?,

    @field:SerializedName("deviceIcon")
    val deviceIcon: String?,

    @field:SerializedName("battery")
    val battery: String?,

    @field:SerializedName("alertCount")
    val alertCount: Int,

    @field:SerializedName("latitude")
    val latitude: Double,

    @field:SerializedName("longitude")
    val longitude: Double,

    @field:SerializedName("isPowerOff")
    val isPowerOff: Boolean,

    @field:SerializedName("isInsideSafeZone")
    val isInsideSafeZone: Boolean,

    @field:SerializedName("filterDate")
    val filterDate: String?,

    @field:SerializedName("formattedAddress")
    val formattedAddress: String?,

    @field:SerializedName("isGpsAccurate")
    val isGpsAccurate: Boolean
) : Serializable
