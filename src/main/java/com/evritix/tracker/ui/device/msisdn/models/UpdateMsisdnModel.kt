/*
 * Gson body that pairs a device ID with an msisdn and a password, all nullable.
 */
package com.evritix.tracker.ui.device.msisdn.models

import com.google.gson.annotations.SerializedName

data class UpdateMsisdnModel(
    @SerializedName("deviceId") val deviceId: String?,
    @SerializedName("msisdn") val msisdn: String?,
    @SerializedName("password") val password: String?
)
