package com.evritix.tracker.util

import android.content.Context
import com.evritix.tracker.others.Constants
import java.io.File
import java.io.InputStream

object MediaUtils {
    /**
     * Reads the whole stream and closes it; no stream gives no bytes.
     */
    fun readStreamToBytes(stream: InputStream?): ByteArray? = stream?.use { it.readBytes() }

    /**
     * Writes the image into the app's media folder under the given name and gives its path, or
     * null when there is nothing to write.
     */
    fun writeImage(context: Context?, bytes: ByteArray?, fileName: String): String? {
        if (context == null || bytes == null) return null
        // Falls back to internal storage when getExternalFilesDir gives null.
        val folder = File(context.getExternalFilesDir(null) ?: context.filesDir, Constants.APP_MEDIA_FOLDER)
        folder.mkdirs()
        val file = File(folder, fileName)
        // Overwrites any earlier file of the same name.
        file.writeBytes(bytes)
        return file.absolutePath
    }
}
