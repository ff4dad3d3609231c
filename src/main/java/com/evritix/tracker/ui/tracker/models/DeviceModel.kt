/*
 * Maps a device-list reply into nested plain beans that Gson fills by field name. There is an
 * outer status block, then for each device its category, safe-zone entries and shared users, and
 * each user has an account record and notification flags. Keys that differ from field names are
 * set with SerializedName. The notification beans also offer functions that take a nullable
 * Boolean, assign the flag and throw on null.
 */
package com.evritix.tracker.ui.tracker.models

import com.google.gson.annotations.SerializedName

class DeviceModel {
    /**
     * Maps the JSON key "success". The other keys must match the field names exactly, so fields
     * such as _id or safezone_List need those spellings in the reply.
     */
    @SerializedName("success")
    var isSuccess = false
    var code = 0
    var message: String? = null
    var data: MutableList<DataBean>? = null

    class DataBean {
        var category: CategoryBean? = null
        var _id: String? = null
        /**
         * The key must be spelled "lattitude" in the reply for Gson to fill this field; if it
         * isn't, the value stays 0.0.
         */
        var lattitude = 0.0
        var longitude = 0.0
        var formattedAddress: String? = null
        var bat: String? = null
        var name: String? = null
        var msisdn: String? = null
        var imei: String? = null
        var imgUrl: String? = null
        var reportDate: String? = null
        var owner: String? = null
        var isGpsAccurate = false
        var gender: String? = null
        /**
         * Typed Any?, so Gson stores whatever JSON shape arrives: a String, a Double for any
         * number, a map for an object or a list for an array. Callers must check the type before
         * use.
         */
        var model: Any? = null
        var goal = 0
        var status: Any? = null
        var firmwareVersion: String? = null
        var fotaStatus = 0
        var deviceColor: String? = null
        var deviceKey: String? = null
        var isSuspend = false
        var isOffline = false
        var weight = 0
        var weightType: String? = null
        var alertCount = 0
        var isLowBattery = false
        var safezoneCount = 0
        var createdAt: String? = null
        var updatedAt: String? = null
        var isDeleted = false
        var isInventory = false
        var geofenceStatus: Any? = null
        var deviceType: String? = null
        var isInsideSafeZone = false
        var isPowerOff = false
        var safezone_List: MutableList<SafeZoneListBean>? = null
        /**
         * The elements are untyped, so Gson fills them with its generic values, as for model.
         */
        var wifi_list: MutableList<*>? = null
        var users: MutableList<UsersBean>? = null

        class CategoryBean {
            /**
             * Maps the "isCustom" key. Being a Boolean?, it stays null when the key is absent,
             * unlike the primitive flags that default to false.
             */
            @SerializedName("isCustom")
            var custom: Boolean? = null
            var color: String? = null
            var name: String? = null
            var icon: String? = null
        }

        class SafeZoneListBean {
            var signalStrength: String? = null
            var macAddress: String? = null
            var name: String? = null
        }

        class UsersBean {
            var userId: UserIdBean? = null
            var emailId: String? = null
            var role: String? = null
            var _id: String? = null
            var inviteStatus: String? = null
            var notificationFlags: NotificationFlagsBean? = null

            class UserIdBean {
                var firstName: String? = null
                var lastName: String? = null
                var name: Any? = null
                var token: String? = null
                var username: String? = null
                var email: String? = null
                /**
                 * This is a Long, so the reply must give a whole number; a fractional or
                 * non-numeric value fails parsing.
                 */
                var phoneNumber: Long = 0
                var profilePic: String? = null
                var password: String? = null
                var role: String? = null
                var isActive = false
                var isDeleted = false
                var createdAt: String? = null
                var updatedAt: String? = null
                var _id: String? = null
                var fcmNotification: MutableList<FcmNotificationBean>? = null

                class FcmNotificationBean {
                    var uniqueId: String? = null
                    var fcmId: String? = null
                    var _id: String? = null
                }
            }

            class NotificationFlagsBean {
                var powerNotification: PowerNotificationBean? = null
                var safezoneNotification: SafezoneNotificationBean? = null
                var isMovement = false
                /**
                 * The setter is private, so code outside the class changes this flag only through
                 * setBatteryNotification. Gson writes the field directly.
                 */
                var isBatteryNotification = false
                    private set
                var isGoalNotification = false
                    private set
                var isBluetooth = false
                var isDefault = false

                /**
                 * Unwraps with !!, so passing null throws NullPointerException instead of leaving
                 * the flag unchanged. setGoalNotification below behaves the same way.
                 */
                fun setBatteryNotification(batteryNotification: Boolean?) {
                    isBatteryNotification = batteryNotification!!
                }

                fun setGoalNotification(goalNotification: Boolean?) {
                    isGoalNotification = goalNotification!!
                }

                class PowerNotificationBean {
                    var isPowerOff = false
                    var isPowerOn = false

                    /**
                     * Adds a Boolean? overload beside the property's own public setter. The same
                     * !! rule applies, so passing null throws.
                     */
                    fun setPowerOff(powerOff: Boolean?) {
                        isPowerOff = powerOff!!
                    }

                    fun setPowerOn(powerOn: Boolean?) {
                        isPowerOn = powerOn!!
                    }
                }

                class SafezoneNotificationBean {
                    /**
                     * Both flags can be read publicly, but outside code sets them only through
                     * setSafezoneIn and setSafezoneOut, which throw on null.
                     */
                    var isSafezoneIn = false
                        private set
                    var isSafezoneOut = false
                        private set

                    fun setSafezoneIn(safezoneIn: Boolean?) {
                        isSafezoneIn = safezoneIn!!
                    }

                    fun setSafezoneOut(safezoneOut: Boolean?) {
                        isSafezoneOut = safezoneOut!!
                    }
                }
            }
        }
    }
}
