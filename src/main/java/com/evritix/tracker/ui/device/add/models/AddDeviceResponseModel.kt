/*
 * Gson target for an add-device reply: top-level status fields, then the created device in data,
 * whose users list pairs user IDs with roles. Gson builds these classes through their no-argument
 * constructors, so keys missing from the JSON keep the defaults shown (false, 0, null). The
 * toString methods nest, printing each user inside the device inside the response.
 */
package com.evritix.tracker.ui.device.add.models

import com.google.gson.annotations.SerializedName

class AddDeviceResponseModel {
    /**
     * Maps the JSON key success onto isSuccess, since the property name differs.
     */
    @SerializedName("success")
    var isSuccess = false
    var code = 0
    var message: String? = null
    var data: DataBean? = null

    override fun toString(): String {
        return "AddDeviceResponseModel{" +
                "success=" + isSuccess +
                ", code=" + code +
                ", message='" + message + '\'' +
                ", data=" + data +
                '}'
    }

    class DataBean {
        /**
         * These fields are typed Any?, so Gson stores whatever JSON type arrives, and readers must
         * check the runtime type before use.
         */
        var name: Any? = null
        var imgUrl: Any? = null
        var deviceType: Any? = null
        var deviceColor: Any? = null
        var lattitude: Any? = null
        var longitude: Double = 0.toDouble()
        var createdAt: String? = null
        var updatedAt: String? = null
        var isDeleted: Boolean = false
        var _id: String? = null
        var imei: String? = null
        var __v: Int = 0
        var users: List<UsersBean>? = null

        override fun toString(): String {
            return "DataBean{" +
                    "name=" + name +
                    ", imgUrl=" + imgUrl +
                    ", deviceType=" + deviceType +
                    ", deviceColor=" + deviceColor +
                    ", lattitude=" + lattitude +
                    ", longitude=" + longitude +
                    ", createdAt='" + createdAt + '\'' +
                    ", updatedAt='" + updatedAt + '\'' +
                    ", isDeleted=" + isDeleted +
                    ", _id='" + _id + '\'' +
                    ", imei='" + imei + '\'' +
                    ", __v=" + __v +
                    ", users=" + users +
                    '}'
        }

        class UsersBean {
            override fun toString(): String {
                return "UsersBean{" +
                        "userId='" + userId + '\'' +
                        ", role='" + role + '\'' +
                        ", _id='" + _id + '\'' +
                        '}'
            }

            var userId: String? = null
            var role: String? = null
            var _id: String? = null
        }
    }
}
