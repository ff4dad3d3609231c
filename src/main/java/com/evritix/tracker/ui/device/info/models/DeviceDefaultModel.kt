package com.evritix.tracker.ui.device.info.models

/**
 * The property name decides the generated getter and setter names, so rename with care.
 */
class DeviceDefaultModel(var isIsDefault: Boolean) {
    override fun toString(): String {
        return "DeviceDefaultModel{" +
                "isDefault=" + isIsDefault +
                '}'.toString()
    }
}
