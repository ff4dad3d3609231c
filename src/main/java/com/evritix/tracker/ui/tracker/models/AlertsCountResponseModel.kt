package com.evritix.tracker.ui.tracker.models

import com.google.gson.annotations.SerializedName

/**
 * The answer of the alert count request: the number of alerts in data.
 */
data class AlertsCountResponseModel(
    @SerializedName("success") val success: Boolean?,
    @SerializedName("code") val code: Int?,
    @SerializedName("message") val message: String?,
    @SerializedName("data") val data: Int?
)
