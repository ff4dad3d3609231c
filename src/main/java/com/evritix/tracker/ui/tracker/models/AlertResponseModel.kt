/*
 * Gson reads the alert list into Data objects; an absent data key leaves the list null rather than
 * empty.
 */
package com.evritix.tracker.ui.tracker.models

import com.google.gson.annotations.SerializedName

/**
 * The answer of get-alerts: the alerts of a tracker.
 */
data class AlertResponseModel(
    @SerializedName("success") val success: Boolean?,
    @SerializedName("code") val code: Int?,
    @SerializedName("message") val message: String?,
    @SerializedName("data") val data: List<Data>?
) {
    /**
     * createdAt stays the server's text rather than a Date, so DateDeserializer is not applied to
     * it.
     */
    data class Data(
        @SerializedName("_id") val id: String?,
        @SerializedName("description") val description: String?,
        @SerializedName("createdAt") val createdAt: String?,
        @SerializedName("deviceImage") val deviceImage: String?
    )
}
