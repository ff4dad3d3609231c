/*
 * Holds an optional image string with mutable flags; newImage has no default, so callers must
 * always pass it.
 */
package com.evritix.tracker.ui.device.edit.models

data class DeviceImageModel(
    val image: String? = null,
    var isCustom: Boolean = true,
    var newImage: Boolean
)
