package com.evritix.tracker.util

import android.content.pm.PackageManager

object PermissionUtil {
    /**
     * True when a permission request came back with every permission granted; a cancelled
     * request gives no results and counts as refused.
     */
    fun verifyPermissions(grantResults: IntArray): Boolean =
            grantResults.isNotEmpty() && grantResults.all { it == PackageManager.PERMISSION_GRANTED }
}
