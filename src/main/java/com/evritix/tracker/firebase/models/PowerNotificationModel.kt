/*
 * Holds one power-state alert for a device as an immutable, Serializable value that Gson maps
 * through the annotated JSON keys.
 */
package com.evritix.tracker.firebase.models

import androidx.annotation.Keep

import com.google.gson.annotations.SerializedName

import java.io.Serializable

/**
 * Unlike the live-tracking model, battery is read from the key "battery" and an isPowerOff flag is
 * carried, with no status, safe-zone or live fields.
 */
@Keep
data class PowerNotificationModel(
    @SerializedName("deviceId")
    val deviceId: String?,
    @SerializedName("deviceName")
    val deviceName: String?,
    @SerializedName("deviceIcon")
    val deviceIcon: String?,
    @SerializedName("battery")
    val battery: String?,
    @SerializedName("alertCount")
    val alertCount: Int,
    @SerializedName("latitude")
    val latitude: Double,
    @SerializedName("longitude")
    val longitude: Double,
    @SerializedName("isPowerOff")
    val isPowerOff: Boolean,
    @SerializedName("filterDate")
    val filterDate: String?,
    @SerializedName("formattedAddress")
    val formattedAddress: String?,
    @SerializedName("isGpsAccurate")
    val isGpsAccurate: Boolean
) : Serializable
