/*
 * Each check function pairs one request code with its permission set and hands both to request().
 * request() records which missing permissions have been asked for before, and then it always asks
 * the system. The system's answer reaches the activity's onRequestPermissionsResult under that
 * request code. showAppInfo opens the app's system settings page for the case where asking again
 * no longer works.
 */
package com.evritix.tracker.util

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.Settings
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.preference.PreferenceManager

/**
 * Asks for the permissions of each job. A permission that was asked for before and whose
 * rationale is no longer offered was refused for good; then "menifest_permission" is set, and the
 * screens send the user to the app's settings instead of asking again.
 */
object PermissionUtils {
    /**
     * Activities use these request codes to tell the answers apart in onRequestPermissionsResult;
     * each job has its own code.
     */
    const val REQUEST_PERMISSION_LOCATION = 99
    const val REQUEST_PERMISSION_CAMERA = 101
    const val REQUEST_PERMISSION_STORAGE = 102
    const val REQUEST_PERMISSION_CONTACT = 103

    fun checkLocationPermission(activity: Activity) = request(activity, REQUEST_PERMISSION_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)

    fun checkCameraPermission(activity: Activity) = request(activity, REQUEST_PERMISSION_CAMERA,
            Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE)

    fun checkStoragePermission(activity: Activity) = request(activity, REQUEST_PERMISSION_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)

    fun checkContactPermission(activity: Activity) = request(activity, REQUEST_PERMISSION_CONTACT,
            Manifest.permission.READ_CONTACTS)

    fun showAppInfo(activity: Activity) {
        activity.startActivity(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", activity.packageName, null)))
    }

    private fun request(activity: Activity, requestCode: Int, vararg permissions: String) {
        val preferences = PreferenceManager.getDefaultSharedPreferences(activity)
        val missing = permissions.filter {
            ContextCompat.checkSelfPermission(activity, it) != PackageManager.PERMISSION_GRANTED
        }
        val editor = preferences.edit()
        // The flag is decided before the missing permissions are marked as asked. On the very
        // first request the rationale is not offered either, so only the stored "asked_" mark
        // tells that case apart from a permanent refusal.
        if (missing.any { preferences.getBoolean("asked_$it", false) && !ActivityCompat.shouldShowRequestPermissionRationale(activity, it) })
            editor.putBoolean("menifest_permission", true)
        missing.forEach { editor.putBoolean("asked_$it", true) }
        editor.apply()
        // The system is asked for the whole set, including permissions already granted; when none
        // is missing, no mark changes.
        ActivityCompat.requestPermissions(activity, arrayOf(*permissions), requestCode)
    }
}
