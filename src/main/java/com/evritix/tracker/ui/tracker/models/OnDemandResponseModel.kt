/*
 * Gson data classes that map a JSON reply carrying one device record: an envelope with a status
 * code, message and success flag, and a data object holding the device's position, battery, status
 * flags, attached users, safe zones, nearby Wi-Fi entries and display category. Gson fills each
 * property from the JSON key named in its SerializedName annotation, so Kotlin names may differ
 * from the keys. Nested JSON objects and arrays map onto the nested classes below. The classes
 * hold no logic and only carry parsed values.
 */
package com.evritix.tracker.ui.tracker.models

import com.google.gson.annotations.SerializedName

/**
 * Envelope of the reply. code and data are declared non-null, while message and success are
 * nullable, so callers reading those two must handle null.
 */
data class OnDemandResponseModel(
    @SerializedName("code")
    val code: Int,
    @SerializedName("data")
    val data: Data,
    @SerializedName("message")
    val message: String?,
    @SerializedName("success")
    val success: Boolean?
) {
    /**
     * Keys are matched exactly as the server spells them, including "lattitude" and the underscore
     * names, so editing a key string stops that field from being filled. Properties typed Any?
     * receive whatever Gson builds for the JSON value, such as a String, a Double for any number,
     * a List or a map, so readers must check the runtime type. isGpsAccurate is the only non-null
     * Boolean here. The class has no no-argument constructor, so Gson creates it without running
     * one, and an absent key leaves that field false.
     */
    data class Data(
        @SerializedName("HDOP")
        val hDOP: String?,
        @SerializedName("IsOnLiveTracking")
        val isOnLiveTracking: Int?,
        @SerializedName("VDOP")
        val vDOP: String?,
        @SerializedName("_id")
        val id: String?,
        @SerializedName("bat")
        val bat: String?,
        @SerializedName("category")
        val category: Category,
        @SerializedName("createdAt")
        val createdAt: String?,
        @SerializedName("deviceData")
        val deviceData: String?,
        @SerializedName("deviceKey")
        val deviceKey: String?,
        @SerializedName("error_code")
        val errorCode: String?,
        @SerializedName("event_flag")
        val eventFlag: String?,
        @SerializedName("firmwareVersion")
        val firmwareVersion: String?,
        @SerializedName("formattedAddress")
        val formattedAddress: String?,
        @SerializedName("geofenceStatus")
        val geofenceStatus: Any?,
        @SerializedName("iccid")
        val iccid: String?,
        @SerializedName("imei")
        val imei: String?,
        @SerializedName("imgUrl")
        val imgUrl: Any?,
        @SerializedName("isDeleted")
        val isDeleted: Boolean?,
        @SerializedName("isInsideSafeZone")
        val isInsideSafeZone: Boolean?,
        @SerializedName("isInventory")
        val isInventory: Boolean?,
        @SerializedName("isPowerOff")
        val isPowerOff: Boolean?,
        @SerializedName("lattitude")
        val lattitude: Double?,
        @SerializedName("loctype")
        val loctype: Any?,
        @SerializedName("longitude")
        val longitude: Double?,
        @SerializedName("lowBattery")
        val lowBattery: Boolean?,
        @SerializedName("milespmin")
        val milespmin: String?,
        @SerializedName("model")
        val model: String?,
        @SerializedName("msisdn")
        val msisdn: String?,
        @SerializedName("name")
        val name: String?,
        @SerializedName("opCode")
        val opCode: Int?,
        @SerializedName("packetctr")
        val packetctr: String?,
        @SerializedName("reportDate")
        val reportDate: String?,
        @SerializedName("reportFrequency")
        val reportFrequency: Int?,
        @SerializedName("safezone_list")
        val safezoneList: List<Safezone>?,
        @SerializedName("status")
        val status: String?,
        @SerializedName("stepcount")
        val stepcount: Any?,
        @SerializedName("suspend")
        val suspend: Boolean?,
        @SerializedName("update_status")
        val updateStatus: Int?,
        @SerializedName("updatedAt")
        val updatedAt: String?,
        @SerializedName("users")
        val users: List<User>?,
        @SerializedName("weight")
        val weight: Int?,
        @SerializedName("wifi_list")
        val wifiList: List<Wifi>?,
        @SerializedName("isGpsAccurate")
        val isGpsAccurate: Boolean
    ) {
        // One entry of safezone_list. It has the same keys as Wifi, but signalStrength is a String
        // here, so the two cannot share one class without changing how that value is parsed.
        data class Safezone(
            @SerializedName("macAddress")
            val macAddress: String?,
            @SerializedName("name")
            val name: String?,
            @SerializedName("signalStrength")
            val signalStrength: String?
        )

        // One entry of users. id comes from the "_id" key, while userId is read from its own
        // separate key, so the two values are not interchangeable.
        data class User(
            @SerializedName("_id")
            val id: String?,
            @SerializedName("emailId")
            val emailId: String?,
            @SerializedName("notificationFlags")
            val notificationFlags: NotificationFlags?,
            @SerializedName("role")
            val role: String?,
            @SerializedName("userId")
            val userId: String?
        ) {
            /**
             * Per-user notification switches. Each one is nullable, so a missing flag reads as
             * null rather than false.
             */
            data class NotificationFlags(
                @SerializedName("isBluetooth")
                val isBluetooth: Boolean?,
                @SerializedName("isDefault")
                val isDefault: Boolean?,
                @SerializedName("isMovement")
                val isMovement: Boolean?
            )
        }

        // One entry of wifi_list. signalStrength is an Int, so Gson reads a JSON number here, for
        // example -67, where the safe-zone entry expects text.
        data class Wifi(
            @SerializedName("macAddress")
            val macAddress: String?,
            @SerializedName("name")
            val name: String?,
            @SerializedName("signalStrength")
            val signalStrength: Int?
        )

        // Display category of the device. All five properties are declared non-null, so Kotlin
        // code reads them without null checks.
        data class Category(
            @SerializedName("categoryId")
            val categoryId: String,
            @SerializedName("color")
            val color: String,
            @SerializedName("icon")
            val icon: String,
            @SerializedName("isCustom")
            val isCustom: Boolean,
            @SerializedName("name")
            val name: String
        )
    }
}
