/*
 * Gson target for a safe-zone reply: a status envelope whose data list holds zone records, each
 * with nested notification flags, device references and Wi-Fi entries.
 */
package com.evritix.tracker.ui.device.info.models

import com.google.gson.annotations.SerializedName

class SafeZoneResponseModel {
    /**
     * success : true
     * code : 200
     * message : success.
     */
    @SerializedName("success")
    var isSuccess = false
    /**
     * Only isSuccess has a SerializedName, so code, message and data bind by their own property
     * names, and a missing key leaves the initial 0 or null.
     */
    var code = 0
    var message: String? = null
    var data: List<DataBean>? = null

    class DataBean {
        /**
         * notificationFlags : {"isSound":false,"isVibration":false,"isNotification":true}
         * createdAt : 2023-02-23T16:14:53.412Z
         * updatedAt : 2023-02-23T16:16:00.380Z
         * isDeleted : false
         * __v : 0
         */
        var notificationFlags: NotificationFlagsBean? = null
        /**
         * Underscored names such as _id and wifi_list must match the JSON keys exactly, because no
         * SerializedName renames them.
         */
        var _id: String? = null
        var name: String? = null
        var createdBy: String? = null
        var createdAt: String? = null
        var updatedAt: String? = null
        var address: String? = null
        var isDeleted = false
        var location: List<Double>? = null
        var devices: List<DeviceBean>? = null
        var wifi_list: List<WifiListBean>? = null

        class NotificationFlagsBean {
            /**
             * isSound : false
             * isVibration : false
             * isNotification : true
             */
            var isSound = false
            var isVibration = false
            var isNotification = false
        }

        /**
         * Each entry links a zone to a device by deviceId and IMEI.
         */
        class DeviceBean {
            var deviceId: String? = null
            var imei: String? = null
        }

        class WifiListBean {
            var macAddress: String? = null
            var signalStrength: String? = null
            var name: String? = null
        }
    }
}
