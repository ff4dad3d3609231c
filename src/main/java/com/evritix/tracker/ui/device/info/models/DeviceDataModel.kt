/*
 * Mutable holder of seven nullable device strings, all set through the constructor, with a
 * toString that renders them as name='value' pairs.
 */
package com.evritix.tracker.ui.device.info.models

class DeviceDataModel(
    var id: String?,
    var name: String?,
    var battery: String?,
    var imei: String?,
    var color: String?,
    var pic: String?,
    var type: String?
) {
    /**
     * Prints every field except battery; a null field shows as 'null' inside the quotes.
     */
    override fun toString(): String {
        return "DeviceDataModel{" +
                "id='" + id + '\''.toString() +
                ", name='" + name + '\''.toString() +
                ", imei='" + imei + '\''.toString() +
                ", color='" + color + '\''.toString() +
                ", pic='" + pic + '\''.toString() +
                ", type='" + type + '\''.toString() +
                '}'.toString()
    }

}
