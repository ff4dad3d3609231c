/*
 * Receives push messages and turns their data maps into in-process broadcasts for the UI. When a
 * token exists and the data carries alertType, onMessageReceived switches on that value. Most
 * branches wrap the title and body, or a parsed model, into an Intent sent through
 * LocalBroadcastManager; sos starts FullscreenActivity instead. The three parse methods map the
 * same string data onto model objects through the formatToString, formatToInt, formatToDouble and
 * formatToBoolean helpers, keyed by NotificationKeys. onNewToken persists each refreshed token to
 * the default shared preferences.
 */
package com.evritix.tracker.firebase

import android.content.Intent
import android.util.Log
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.preference.PreferenceManager
import com.evritix.tracker.firebase.models.LiveTrackingNotificationModel
import com.evritix.tracker.firebase.models.PowerNotificationModel
import com.evritix.tracker.firebase.models.SafeZoneNotificationModel
import com.evritix.tracker.firebase.models.formatToBoolean
import com.evritix.tracker.firebase.models.formatToDouble
import com.evritix.tracker.firebase.models.formatToInt
import com.evritix.tracker.firebase.models.formatToString
import com.evritix.tracker.ui.App
import com.evritix.tracker.ui.sos.FullscreenActivity
import com.evritix.tracker.util.Utils
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

class FirebaseNotificationService : FirebaseMessagingService() {
    /**
     * Builds the model sent with POWER_BROADCAST for both power and battery alerts. The arguments
     * are positional, so their order must match the PowerNotificationModel constructor.
     * isInsideSafezone is not read here.
     */
    private fun parsePowerNotification(remoteMessageData: Map<String, String>): PowerNotificationModel {
        return PowerNotificationModel(
                remoteMessageData.formatToString(NotificationKeys.deviceId),
                remoteMessageData.formatToString(NotificationKeys.deviceName),
                remoteMessageData.formatToString(NotificationKeys.icon),
                remoteMessageData.formatToString(NotificationKeys.battery),
                remoteMessageData.formatToInt(NotificationKeys.alertCount),
                remoteMessageData.formatToDouble(NotificationKeys.latitude),
                remoteMessageData.formatToDouble(NotificationKeys.longitude),
                remoteMessageData.formatToBoolean(NotificationKeys.isPowerOff),
                remoteMessageData.formatToString(NotificationKeys.filterDate),
                remoteMessageData.formatToString(NotificationKeys.formattedAddress),
                remoteMessageData.formatToBoolean(NotificationKeys.isGpsAccurate)
        )
    }

    /**
     * Reads the same fields as the power parser plus isInsideSafezone, which uses a literal key
     * rather than a NotificationKeys constant. That extra Boolean sits between isPowerOff and
     * filterDate in constructor order.
     */
    private fun parseSafeZoneNotification(remoteMessageData: Map<String, String>): SafeZoneNotificationModel {
        return SafeZoneNotificationModel(
                remoteMessageData.formatToString(NotificationKeys.deviceId),
                remoteMessageData.formatToString(NotificationKeys.deviceName),
                remoteMessageData.formatToString(NotificationKeys.icon),
                remoteMessageData.formatToString(NotificationKeys.battery),
                remoteMessageData.formatToInt(NotificationKeys.alertCount),
                remoteMessageData.formatToDouble(NotificationKeys.latitude),
                remoteMessageData.formatToDouble(NotificationKeys.longitude),
                remoteMessageData.formatToBoolean(NotificationKeys.isPowerOff),
                remoteMessageData.formatToBoolean("isInsideSafezone"),
                remoteMessageData.formatToString(NotificationKeys.filterDate),
                remoteMessageData.formatToString(NotificationKeys.formattedAddress),
                remoteMessageData.formatToBoolean(NotificationKeys.isGpsAccurate)
        )
    }

    /**
     * Live tracking payloads use different keys: battery comes from bat, latitude from the
     * lattitude key, and status and isLive are added. A sender using the power or safezone keys
     * would not fill these fields.
     */
    private fun parseTrackingNotification(remoteMessageData: Map<String, String>): LiveTrackingNotificationModel {
        return LiveTrackingNotificationModel(
                remoteMessageData.formatToString(NotificationKeys.deviceId),
                remoteMessageData.formatToString(NotificationKeys.deviceName),
                remoteMessageData.formatToString(NotificationKeys.icon),
                remoteMessageData.formatToString(NotificationKeys.bat),
                remoteMessageData.formatToString(NotificationKeys.status),
                remoteMessageData.formatToInt(NotificationKeys.alertCount),
                remoteMessageData.formatToDouble(NotificationKeys.lattitude),
                remoteMessageData.formatToDouble(NotificationKeys.longitude),
                remoteMessageData.formatToString(NotificationKeys.filterDate),
                remoteMessageData.formatToString(NotificationKeys.formattedAddress),
                remoteMessageData.formatToBoolean(NotificationKeys.isGpsAccurate),
                remoteMessageData.formatToBoolean("isInsideSafezone"),
                remoteMessageData.formatToInt(NotificationKeys.isLive)
        )
    }

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        // Everything is ignored unless Utils.getToken returns non-null; messages that arrive while
        // it returns null are dropped, not queued.
        Utils.getToken(this)?.let {
            // Messages without alertType, including notification-only payloads, produce no
            // broadcast here.
            if (remoteMessage.data.containsKey(NotificationKeys.alertType)) {
                // Title and body come from the notification part, so they are null for data-only
                // messages and are passed on as null extras.
                val messageTitle = remoteMessage.notification?.title
                val messageBody = remoteMessage.notification?.body
                val alertType = remoteMessage.data[NotificationKeys.alertType]
                Log.i("messageData:", remoteMessage.data.toString())
                assert(alertType != null)
                // Inside this inline lambda, return exits onMessageReceived itself, which the fota
                // branch relies on. Alert types that match no branch fall through the when with no
                // effect.
                alertType?.let<String, Unit> {
                    when (alertType) {
                        // These three types share one branch: each first sends the generic
                        // title/body broadcast, then a typed one. For alertType "battery" the
                        // inner check picks the power path, so receivers get
                        // NOTIFICATION_BROADCAST followed by POWER_BROADCAST carrying a
                        // PowerNotificationModel.
                        NotificationKeys.typeBattery,
                        "safezone",
                        "power" -> {
                            // Both broadcasts are skipped entirely when App.isActivityVisible()
                            // returns false.
                            if (App.isActivityVisible()) {
                                val intent = Intent(BroadCastKeys.NOTIFICATION_BROADCAST)
                                intent.putExtra(NotificationKeys.messageTitle, messageTitle)
                                intent.putExtra(NotificationKeys.messageBody, messageBody)
                                LocalBroadcastManager.getInstance(this).sendBroadcast(intent)
                                if (alertType == "safezone") {
                                    val safeZoneIntent = Intent(BroadCastKeys.SAFEZONE_BROADCAST)
                                    safeZoneIntent.putExtra("data", parseSafeZoneNotification(remoteMessage.data))
                                    LocalBroadcastManager.getInstance(this).sendBroadcast(safeZoneIntent)
                                } else if (alertType == "power" || alertType == NotificationKeys.typeBattery) {
                                    val powerIntent = Intent(BroadCastKeys.POWER_BROADCAST)
                                    powerIntent.putExtra("data", parsePowerNotification(remoteMessage.data))
                                    LocalBroadcastManager.getInstance(this).sendBroadcast(powerIntent)
                                }
                            }
                        }
                        "other" -> {
                            // Unlike most other branches, this one sends regardless of
                            // App.isActivityVisible().
                            val intent = Intent(BroadCastKeys.NOTIFICATION_BROADCAST)
                            intent.putExtra(NotificationKeys.messageTitle, messageTitle)
                            intent.putExtra(NotificationKeys.messageBody, messageBody)
                            LocalBroadcastManager.getInstance(this).sendBroadcast(intent)
                        }
                        "device-invite" -> {
                            if (App.isActivityVisible()) {
                                // The invite extras use the literal keys title and message, not
                                // messageTitle and messageBody, so INVITE_BROADCAST receivers read
                                // different names than NOTIFICATION_BROADCAST receivers.
                                val deviceId = remoteMessage.data[NotificationKeys.deviceId]
                                val intent = Intent(BroadCastKeys.INVITE_BROADCAST)
                                intent.putExtra(NotificationKeys.deviceId, deviceId)
                                intent.putExtra("title", messageTitle)
                                intent.putExtra("message", messageBody)
                                LocalBroadcastManager.getInstance(this).sendBroadcast(intent)
                            }
                        }
                        NotificationKeys.wifiList -> {
                            if (App.isActivityVisible()) {
                                val wifiList = remoteMessage.data[NotificationKeys.wifiList]
                                // The device id for Wi-Fi lists is read from the id key but
                                // forwarded under deviceId. The list itself is passed on as the
                                // raw string.
                                val deviceId = remoteMessage.data[NotificationKeys.id]
                                val intent = Intent(BroadCastKeys.WIFI_BROADCAST)
                                intent.putExtra("wifiList", wifiList)
                                intent.putExtra(NotificationKeys.deviceId, deviceId)
                                LocalBroadcastManager.getInstance(this).sendBroadcast(intent)
                            }
                        }
                        "fota" -> {
                            if (App.isActivityVisible()) {
                                val deviceId = remoteMessage.data[NotificationKeys.deviceId]
                                // Only a fota message for the device held in App.deviceId becomes
                                // a FOTA_BROADCAST. For any other device, or when App.deviceId is
                                // null, the generic title/body broadcast below is sent instead.
                                if (App.deviceId != null && App.deviceId == deviceId) {
                                    // A missing fotaStatus key yields 0.
                                    val fotaStatus = remoteMessage.data[NotificationKeys.fotaStatus]?.toInt()
                                            ?: 0
                                    val intent = Intent(BroadCastKeys.FOTA_BROADCAST)
                                    intent.putExtra(NotificationKeys.fotaStatus, fotaStatus)
                                    intent.putExtra(NotificationKeys.deviceId, deviceId)
                                    LocalBroadcastManager.getInstance(this).sendBroadcast(intent)
                                    // Returns from onMessageReceived so that the generic broadcast
                                    // below is not also sent.
                                    return
                                }
                                val intent = Intent(BroadCastKeys.NOTIFICATION_BROADCAST)
                                intent.putExtra(NotificationKeys.messageTitle, messageTitle)
                                intent.putExtra(NotificationKeys.messageBody, messageBody)
                                LocalBroadcastManager.getInstance(this).sendBroadcast(intent)
                            }
                        }
                        "sos" -> {
                            // The launch is skipped while App.isSosVisible() returns true, and it
                            // ignores App.isActivityVisible().
                            if (App.isSosVisible().not()) {
                                val myIntent = Intent(this, FullscreenActivity::class.java)
                                // An activity started from a Service context needs
                                // FLAG_ACTIVITY_NEW_TASK.
                                myIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                                startActivity(myIntent)
                            }
                        }
                        "tracking" -> {
                            // Tracking updates are broadcast whether or not
                            // App.isActivityVisible() returns true.
                            val intent = Intent(BroadCastKeys.TRACKING_BROADCAST)
                            intent.putExtra("data", parseTrackingNotification(remoteMessage.data))
                            LocalBroadcastManager.getInstance(this).sendBroadcast(intent)
                        }
                    }
                }
            }
        }
    }

    /**
     * Called by the messaging library whenever it issues a new token.
     */
    override fun onNewToken(s: String) {
        super.onNewToken(s)
        val sp = PreferenceManager.getDefaultSharedPreferences(this)
        // Writes the token under fcm_token and resets fcm_saved to false in one edit, so the two
        // always change together. apply writes asynchronously.
        sp.edit().putString("fcm_token", s).putBoolean("fcm_saved", false).apply()
    }
}
