package com.evritix.tracker.util

import android.content.Context
import android.net.Uri
import androidx.core.content.FileProvider
import java.io.File

/**
 * The app's FileProvider: it hands the camera and the cropper content URIs of new files in the
 * app's pictures folder.
 */
class NougatFileProvider : FileProvider() {

    fun getOutputMediaFileUri(context: Context, type: Int): Uri {
        val folder = context.getExternalFilesDir(null) ?: context.filesDir
        val file = File(folder, "IMG_" + System.currentTimeMillis() + "_" + type + ".jpeg")
        // The authority must match the provider's declared one, the package name plus ".provider",
        // or getUriForFile throws.
        return getUriForFile(context, context.packageName + ".provider", file)
    }
}
