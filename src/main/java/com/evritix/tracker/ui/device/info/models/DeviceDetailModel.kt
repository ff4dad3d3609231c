/*
 * Describes the JSON reply for one device's details, and the nested shapes of a device record, for
 * Gson to fill by reflection. The outer class wraps a code, message and success flag around a data
 * payload. The nested classes mirror a device, its category, its users and each user's
 * notification settings, one class per JSON object level. Every property is nullable, so any key
 * missing from the reply stays null and callers must check before use.
 */
package com.evritix.tracker.ui.device.info.models

import androidx.annotation.Keep
import com.evritix.tracker.ui.tracker.models.DeviceModel
import com.google.gson.annotations.SerializedName

/**
 * Keep stops the shrinker from removing these classes, which Gson reaches only by reflection. The
 * data payload is decoded as DeviceModel.DataBean, so its shape is set by that class and not by
 * the nested Data below.
 */
@Keep
data class DeviceDetailModel(
    @SerializedName("code")
    val code: Int?,
    @SerializedName("data")
    val data: DeviceModel.DataBean?,
    @SerializedName("message")
    val message: String?,
    @SerializedName("success")
    val success: Boolean?
) {
    @Keep
    data class Data(
        @SerializedName("activationDate")
        val activationDate: Any?,
        @SerializedName("bat")
        val bat: String?,
        @SerializedName("category")
        val category: Category?,
        @SerializedName("createdAt")
        val createdAt: String?,
        @SerializedName("duration")
        val duration: Int?,
        @SerializedName("exiryDate")
        val exiryDate: Any?,
        @SerializedName("firmwareVersion")
        val firmwareVersion: String?,
        @SerializedName("firstReport")
        val firstReport: Any?,
        @SerializedName("formattedAddress")
        val formattedAddress: String?,
        @SerializedName("fotaStatus")
        val fotaStatus: Int?,
        @SerializedName("gender")
        val gender: String?,
        @SerializedName("goal")
        val goal: Int?,
        @SerializedName("_id")
        val id: String?,
        @SerializedName("imei")
        val imei: String?,
        @SerializedName("imgUrl")
        val imgUrl: Any?,
        @SerializedName("isDeleted")
        val isDeleted: Boolean?,
        @SerializedName("isGoalReached")
        val isGoalReached: Boolean?,
        @SerializedName("isInsideSafeZone")
        val isInsideSafeZone: Any?,
        @SerializedName("isInventory")
        val isInventory: Boolean?,
        @SerializedName("isOffline")
        val isOffline: Boolean?,
        @SerializedName("isOnDemond")
        val isOnDemond: Boolean?,
        @SerializedName("IsOnLiveTracking")
        val isOnLiveTracking: Int?,
        @SerializedName("isPowerOff")
        val isPowerOff: Boolean?,
        @SerializedName("isSOS")
        val isSOS: Boolean?,
        @SerializedName("isSssidRemoved")
        val isSssidRemoved: String?,
        @SerializedName("lattitude")
        val lattitude: Double?,
        @SerializedName("liveTrackingStartTime")
        val liveTrackingStartTime: String?,
        @SerializedName("longitude")
        val longitude: Double?,
        @SerializedName("lowBattery")
        val lowBattery: Boolean?,
        @SerializedName("lowBatteryStep")
        val lowBatteryStep: Int?,
        @SerializedName("msisdn")
        val msisdn: String?,
        @SerializedName("name")
        val name: String?,
        @SerializedName("organization")
        val organization: String?,
        @SerializedName("owner")
        val owner: String?,
        @SerializedName("reportDate")
        val reportDate: String?,
        @SerializedName("safezoneCount")
        val safezoneCount: Int?,
        @SerializedName("satellite_count")
        val satelliteCount: Int?,
        @SerializedName("status")
        val status: String?,
        @SerializedName("suspend")
        val suspend: Boolean?,
        @SerializedName("updatedAt")
        val updatedAt: String?,
        @SerializedName("users")
        val users: List<User?>?,
        @SerializedName("weight")
        val weight: Int?
    ) {
        // The name property is Any?, so it may hold a string or a structured value and needs a
        // type check before display.
        @Keep
        data class Category(
            @SerializedName("color")
            val color: String?,
            @SerializedName("icon")
            val icon: String?,
            @SerializedName("isCustom")
            val isCustom: Boolean?,
            @SerializedName("name")
            val name: Any?
        )

        // The users list and each element in it may be null. userId is parsed as a whole UserId
        // object, so a reply that sends only an id string there fails to parse.
        @Keep
        data class User(
            @SerializedName("emailId")
            val emailId: String?,
            @SerializedName("inviteStatus")
            val inviteStatus: String?,
            @SerializedName("invitedBy")
            val invitedBy: String?,
            @SerializedName("notificationFlags")
            val notificationFlags: NotificationFlags?,
            @SerializedName("readAt")
            val readAt: String?,
            @SerializedName("role")
            val role: String?,
            @SerializedName("userId")
            val userId: UserId?
        ) {
            /**
             * Keys such as isBatteryNotification map to properties without the is prefix, while
             * isBluetooth, isDefault and isMovement keep it. Power and safezone switches arrive as
             * their own nested objects.
             */
            @Keep
            data class NotificationFlags(
                @SerializedName("isBatteryNotification")
                val batteryNotification: Boolean?,
                @SerializedName("isGoalNotification")
                val goalNotification: Boolean?,
                @SerializedName("isBluetooth")
                val isBluetooth: Boolean?,
                @SerializedName("isDefault")
                val isDefault: Boolean?,
                @SerializedName("isMovement")
                val isMovement: Boolean?,
                @SerializedName("powerNotification")
                val powerNotification: PowerNotification?,
                @SerializedName("safezoneNotification")
                val safezoneNotification: SafezoneNotification?
            ) {
                /**
                 * These values are read from isPowerOff and isPowerOn. Null means the key was
                 * absent, not false.
                 */
                @Keep
                data class PowerNotification(
                    @SerializedName("isPowerOff")
                    val powerOff: Boolean?,
                    @SerializedName("isPowerOn")
                    val powerOn: Boolean?
                )

                /**
                 * These values are read from isSafezoneIn and isSafezoneOut. Null is distinct from
                 * false, so the caller picks the default.
                 */
                @Keep
                data class SafezoneNotification(
                    @SerializedName("isSafezoneIn")
                    val safezoneIn: Boolean?,
                    @SerializedName("isSafezoneOut")
                    val safezoneOut: Boolean?
                )
            }

            /**
             * The _id key maps to id. phoneNumber is Any?, so it may arrive as text or as a
             * number, and a number becomes a Double.
             */
            @Keep
            data class UserId(
                @SerializedName("email")
                val email: String?,
                @SerializedName("firstName")
                val firstName: String?,
                @SerializedName("_id")
                val id: String?,
                @SerializedName("isDeleted")
                val isDeleted: Boolean?,
                @SerializedName("lastName")
                val lastName: String?,
                @SerializedName("phoneNumber")
                val phoneNumber: Any?,
                @SerializedName("username")
                val username: String?
            )
        }
    }
}
