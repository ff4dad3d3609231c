/*
 * Holds fixed string keys, such as type, page and device_id, used wherever the app names these
 * values.
 */
package com.evritix.tracker.others

object KeyConstants {
    const val DATA = "data"
    const val TYPE: String = "type"
    const val PAGE: String = "page"
    const val DOG_WALKER: String = "dog_walker"
    const val OTHER: String = "other"
    const val TUTORIAL = "Status"
    const val DEVICE_NAME = "device_name"
    const val DEVICE_ID = "device_id"
}
