/*
 * Collects the string keys used to read push data maps and to name Intent extras, plus the
 * alertType values matched by the messaging service. The values, not the names, must match the
 * sender's payload.
 */
package com.evritix.tracker.firebase

object NotificationKeys {
    const val alertType = "alertType"

    const val deviceId = "deviceId"

    const val deviceName = "deviceName"

    const val id = "id"

    const val battery = "battery"

    const val alertCount = "alertCount"

    const val latitude = "latitude"

    const val longitude = "longitude"

    const val isPowerOff = "isPowerOff"

    const val filterDate = "filterDate"

    const val formattedAddress = "formattedAddress"

    const val isGpsAccurate = "isGpsAccurate"

    const val messageTitle = "messageTitle"

    const val messageBody = "messageBody"

    const val typeOther = "battery"

    const val typeBattery = "battery"

    const val typePower = "battery"

    const val typeInvite = "battery"

    const val typeSafeZone = "battery"

    const val wifiList = "wifi_list"

    const val fotaStatus = "fotaStatus"
    /*live tracker fields*/
    const val status = "status"

    /**
     * The live tracking payload uses bat and lattitude where other alerts use battery and
     * latitude. These constants keep the payload's own spelling.
     */
    const val bat = "bat"

    const val lattitude = "lattitude"

    const val icon = "icon"

    const val isLive = "isLive"
}
