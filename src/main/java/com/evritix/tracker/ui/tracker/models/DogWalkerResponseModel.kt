package com.evritix.tracker.ui.tracker.models

import com.google.gson.annotations.SerializedName

/**
 * The answer of GET /dogwalks: the walks of a day, each with its logged positions in order.
 */
data class DogWalkerResponseModel(
    @SerializedName("code") val code: Int?,
    @SerializedName("message") val message: String?,
    @SerializedName("data") val data: List<Data>?
) {
    data class Data(
        @SerializedName("imei") val imei: String?,
        @SerializedName("startTime") val startTime: String?,
        @SerializedName("logs") val logs: List<Log>?
    ) {
        /**
         * lat and lng are non-null Doubles. A log without them reads as 0.0, not null, since Gson
         * ignores Kotlin nullability.
         */
        data class Log(
            @SerializedName("lat") val lat: Double,
            @SerializedName("lng") val lng: Double,
            @SerializedName("time") val time: String?
        )
    }
}
