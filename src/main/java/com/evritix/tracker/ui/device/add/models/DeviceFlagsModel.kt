package com.evritix.tracker.ui.device.add.models

/**
 * Both flags are required at construction; neither has a default.
 */
class DeviceFlagsModel(var isIsBluetooth: Boolean, var isIsMovement: Boolean) {
}
