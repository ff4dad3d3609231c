/*
 * Holds three nullable strings, id, deviceId and email; toString quotes each, so a null shows as
 * 'null'.
 */
package com.evritix.tracker.ui.device.info.models

class RemoveModel(
    var id: String?,
    var deviceId: String?,
    var email: String?
) {
    override fun toString(): String {
        return "RemoveModel{" +
                "id='" + id + '\''.toString() +
                ", deviceId='" + deviceId + '\''.toString() +
                ", email='" + email + '\''.toString() +
                '}'.toString()
    }
}
