/*
 * Gson target for a response envelope of a success flag, numeric code, message and a list of data
 * records, each record carrying coordinates, timestamps and identifiers. Both classes have only
 * mutable default-valued fields, so any key missing from the JSON leaves its default (false, 0,
 * 0.0 or null) in place.
 */
package com.evritix.tracker.ui.device.history.models

import com.google.gson.annotations.SerializedName

class HistoryResponseModel {
    /**
     * Maps the JSON key "success" onto isSuccess; every other field is matched by its own name.
     */
    @SerializedName("success")
    var isSuccess = false
    var code = 0
    var message: String? = null
    var data: List<DataBean>? = null

    class DataBean {
        /**
         * Typed as Any, so Gson fills these with whatever JSON type arrives, such as a String,
         * Double, map or list.
         */
        var name: Any? = null
        /**
         * Gson reads the key spelled exactly lattitude here.
         */
        var lattitude = 0.0
        var longitude = 0.0
        var bat: Any? = null
        var status: Any? = null
        var curDateTime: String? = null
        var createdAt: String? = null
        var updatedAt: String? = null
        var isDeleted = false
        var _id: String? = null
        var imei: String? = null
        var __v = 0

        override fun toString(): String {
            return "DataBean{" +
                    "name=" + name +
                    ", lattitude=" + lattitude +
                    ", longitude=" + longitude +
                    ", bat=" + bat +
                    ", status=" + status +
                    ", curDateTime='" + curDateTime + '\'' +
                    ", createdAt='" + createdAt + '\'' +
                    ", updatedAt='" + updatedAt + '\'' +
                    ", isDeleted=" + isDeleted +
                    ", _id='" + _id + '\'' +
                    ", imei='" + imei + '\'' +
                    ", __v=" + __v +
                    '}'
        }
    }

    /**
     * The nested list prints through each DataBean's own toString.
     */
    override fun toString(): String {
        return "HistoryResponseModel{" +
                "success=" + isSuccess +
                ", code=" + code +
                ", message='" + message + '\'' +
                ", data=" + data +
                '}'
    }
}
