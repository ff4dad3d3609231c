/*
 * Holds two flags: whether Bluetooth and movement are on.
 */
package com.evritix.tracker.ui.device.add.models

class DeviceFlagsModel(var isBluetooth: Boolean, var isMovement: Boolean) {
}
