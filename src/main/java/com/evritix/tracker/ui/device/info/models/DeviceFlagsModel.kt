package com.evritix.tracker.ui.device.info.models

/**
 * Holds the Bluetooth and movement flags of one device as a pair.
 */
class DeviceFlagsModel(var isIsBluetooth: Boolean, var isIsMovement: Boolean) {

    override fun toString(): String {
        return "DeviceFlagsModel{" +
                "isBluetooth=" + isIsBluetooth +
                ", isMovement=" + isIsMovement +
                '}'.toString()
    }
}
