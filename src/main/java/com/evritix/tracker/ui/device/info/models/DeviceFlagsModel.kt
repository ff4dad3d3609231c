/*
 * Pairs two mutable flags, isBluetooth and isMovement, and renders both in toString.
 */
package com.evritix.tracker.ui.device.info.models

class DeviceFlagsModel(var isBluetooth: Boolean, var isMovement: Boolean) {

    override fun toString(): String {
        return "DeviceFlagsModel{" +
                "isBluetooth=" + isBluetooth +
                ", isMovement=" + isMovement +
                '}'.toString()
    }
}
