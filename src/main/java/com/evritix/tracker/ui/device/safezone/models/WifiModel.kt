/*
 * Holds one Wi-Fi network tied to an msisdn for Gson. As a plain class, it gets no generated
 * equals or copy.
 */
package com.evritix.tracker.ui.device.safezone.models

import com.google.gson.annotations.SerializedName

class WifiModel(
    @SerializedName("macAddress") var macAddress: String?,
    @SerializedName("msisdn") var msisdn: String?,
    @SerializedName("name") var name: String?,
    @SerializedName("signalStrength") var signalStrength: Int?
)
