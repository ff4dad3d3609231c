/*
 * Holds one live-tracking update for a device as an immutable value. Gson reads and writes it by
 * the JSON key named on each property, and because it is Serializable it can be passed as one
 * object.
 */
package com.evritix.tracker.firebase.models

import androidx.annotation.Keep

import com.google.gson.annotations.SerializedName

import java.io.Serializable

/**
 * Battery comes from the short key "bat", and isLive is an Int rather than a Boolean, so incoming
 * JSON must match these exact keys and types.
 */
@Keep
data class LiveTrackingNotificationModel(
    @SerializedName("deviceId")
    val deviceId: String?,
    @SerializedName("deviceName")
    val deviceName: String?,
    @SerializedName("deviceIcon")
    val deviceIcon: String?,
    @SerializedName("bat")
    val battery: String?,
    @SerializedName("status")
    val status: String?,
    @SerializedName("alertCount")
    val alertCount: Int,
    @SerializedName("latitude")
    val latitude: Double,
    @SerializedName("longitude")
    val longitude: Double,
    @SerializedName("filterDate")
    val filterDate: String?,
    @SerializedName("formattedAddress")
    val formattedAddress: String?,
    @SerializedName("isGpsAccurate")
    val isGpsAccurate: Boolean,
    @SerializedName("isInsideSafeZone")
    val isInsideSafeZone: Boolean,
    @SerializedName("isLive")
    val isLive: Int
) : Serializable
