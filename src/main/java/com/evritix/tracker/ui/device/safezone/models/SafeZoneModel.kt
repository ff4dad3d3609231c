/*
 * Carries a safe zone between Gson JSON and Kotlin: where the zone is, which devices it covers,
 * how alerts are delivered, and which Wi-Fi networks belong to it. It reuses WifiListBean and maps
 * the JSON key wifi_list. Absent keys deserialize to null.
 */
package com.evritix.tracker.ui.device.safezone.models

import com.evritix.tracker.ui.device.info.models.WifiListBean
import com.google.gson.annotations.SerializedName

data class SafeZoneModel(
    @SerializedName("address") val address: String?,
    @SerializedName("location") val location: MutableList<Double>?,
    @SerializedName("deviceIds") val deviceIds: MutableList<String?>?,
    @SerializedName("name") val name: String?,
    @SerializedName("notification") val notification: Boolean?,
    @SerializedName("sound") val sound: Boolean?,
    @SerializedName("vibration") val vibration: Boolean?,
    @SerializedName("wifi_list") val wifiList: MutableList<WifiListBean>?,
    @SerializedName("opCode") val opCode: Number?,
    @SerializedName("frequency") val frequency: String?,
)
