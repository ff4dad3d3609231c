/*
 * Holds the action strings for the in-process broadcasts sent by the messaging service. A receiver
 * must register for the identical string, so changing a value silently stops delivery to it.
 */
package com.evritix.tracker.firebase

object BroadCastKeys {
    const val SAFEZONE_BROADCAST = "rogers_safezone_broadcast"

    const val POWER_BROADCAST = "rogers_power_broadcast"

    const val WIFI_BROADCAST = "rogers_wifi_broadcast"

    const val FOTA_BROADCAST = "rogers_fota_broadcast"

    const val INVITE_BROADCAST = "rogers_invite_broadcast"

    const val ACCEPT_INVITE_BROADCAST = "rogers_invite_accept_broadcast"

    const val WEIGHT_CHANGE_BROADCAST = "rogers_weight_change_broadcast"

    const val NOTIFICATION_BROADCAST = "rogers_notification_broadcast"

    const val TRACKING_BROADCAST = "rogers_tracking_broadcast"
}
