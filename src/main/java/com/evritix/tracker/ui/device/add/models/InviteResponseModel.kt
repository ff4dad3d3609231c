/*
 * Holds an invite reply's success flag, code, message and a single data string; toString prints
 * all four on one line.
 */
package com.evritix.tracker.ui.device.add.models

class InviteResponseModel {

    var success = false
    var code = 0
    var message: String? = null
    var data: String? = null

    override fun toString(): String {
        return "InviteResponseModel{" +
                "success=" + success +
                ", code=" + code +
                ", message='" + message + '\'' +
                ", data=" + data + '\''
    }
}
