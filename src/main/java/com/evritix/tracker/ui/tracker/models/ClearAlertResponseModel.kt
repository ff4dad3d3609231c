package com.evritix.tracker.ui.tracker.models

import com.google.gson.annotations.SerializedName

/**
 * The answer of clear-alerts; 602 means the alerts are gone.
 */
data class ClearAlertResponseModel(
    @SerializedName("success") val success: Boolean?,
    @SerializedName("code") val code: Int?,
    @SerializedName("message") val message: String?
)
