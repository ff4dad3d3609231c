/*
 * Wraps a single mutable isDefault flag with a labelled toString.
 */
package com.evritix.tracker.ui.device.info.models

class DeviceDefaultModel(var isDefault: Boolean) {
    override fun toString(): String {
        return "DeviceDefaultModel{" +
                "isDefault=" + isDefault +
                '}'.toString()
    }
}
