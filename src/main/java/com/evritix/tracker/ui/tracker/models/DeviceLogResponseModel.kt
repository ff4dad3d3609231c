/*
 * Holds a parsed device-log reply. Gson fills the outer status fields and a list of DataBean
 * entries, each a located reading with battery, status and time strings. The "success" key is
 * mapped onto isSuccess by annotation, and every other field takes the JSON key of its own name.
 * The toString methods only build readable text, and the outer one prints the list through each
 * entry's own toString.
 */
package com.evritix.tracker.ui.tracker.models

import com.google.gson.annotations.SerializedName

class DeviceLogResponseModel {

    /**
     * Gson matches on field names, so without this annotation it would look for a key named
     * isSuccess.
     */
    @SerializedName("success")
    var isSuccess = false
    var code = 0
    var message: String? = null
    var data: MutableList<DataBean>? = null

    override fun toString(): String {
        return "DeviceLogResponseModel{" +
                "success=" + isSuccess +
                ", code=" + code +
                ", message='" + message + '\'' +
                ", data=" + data +
                '}'
    }

    /**
     * Each constructor argument ends up in the same-named property. The property initializers run
     * first in declaration order, then the init block overwrites them, so the defaults remain only
     * if an instance is created without running this constructor.
     */
    class DataBean(
        lattitude: Double,
        longitude: Double,
        location: String?,
        formattedAddress: String?,
        bat: String?,
        status: String?,
        curDateTime: String?,
        createdAt: String?,
        filterDate: String?,
        imei: String?,
        isGpsAccurate: Boolean
    ) {
        var lattitude = 0.0
        var longitude = 0.0
        var location: String? = null
        var formattedAddress: String? = null
        var bat: String? = null
        var status: String? = null
        var curDateTime: String? = null
        var createdAt: String? = null
        var filterDate: String? = null
        var imei: String? = null
        var isGpsAccurate = false
        override fun toString(): String {
            // String fields are wrapped in single quotes, so a null field prints as 'null'.
            return "DataBean{" +
                    "lattitude=" + lattitude +
                    ", longitude=" + longitude +
                    ", location='" + location + '\'' +
                    ", formattedAddress='" + formattedAddress + '\'' +
                    ", bat='" + bat + '\'' +
                    ", status='" + status + '\'' +
                    ", curDateTime='" + curDateTime + '\'' +
                    ", createdAt='" + createdAt + '\'' +
                    ", filterDate='" + filterDate + '\'' +
                    ", imei='" + imei + '\'' +
                    '}'
        }

        init {
            this.lattitude = lattitude
            this.longitude = longitude
            this.location = location
            this.formattedAddress = formattedAddress
            this.bat = bat
            this.status = status
            this.curDateTime = curDateTime
            this.createdAt = createdAt
            this.filterDate = filterDate
            this.imei = imei
            this.isGpsAccurate = isGpsAccurate
        }
    }
}
