/*
 * Holds five address parts and joins them into one line, printing any unset part as null.
 */
package com.evritix.tracker.ui.device.add.models

class AddressModel {
    var line1: String? = null
    var city: String? = null
    var state: String? = null
    var country: String? = null
    var postalCode: String? = null

    override fun toString(): String {
        return "$line1, $city, $state, $country $postalCode"
    }
}
