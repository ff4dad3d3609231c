package com.evritix.tracker

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.evritix.tracker.server.TrackerServer
import com.evritix.tracker.ui.tracker.login.LoginActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The start, not a test (surefire leaves it out unless asked with -Dtest=AppStart): the API server
 * stand-in on -Dtracker.port (8089) with the data file of -Dtracker.data, then the app as the
 * launcher starts it. It prints what the first screen shows and saves it as
 * target/screenshots/start.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStart {

    @Test
    fun start() {
        // Retrofit hands its answers to the main thread only on Android's VM; Robolectric runs on the JVM.
        System.setProperty("java.vm.name", "Dalvik")
        // Set before the activity is built, so the address is in place when the screen first talks
        // to the server.
        val port = System.getProperty("tracker.port", "8089").toInt()
        System.setProperty("tracker.server", "http://127.0.0.1:$port/")
        val server = TrackerServer(File(System.getProperty("tracker.data", "stubs/server/tracker-data.json"))).start(port)
        try {
            val activity = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
            waitUntil { true }
            val root = activity.window.decorView
            println("First screen: ${activity.javaClass.simpleName}, title \"${activity.supportActionBar?.title}\"")
            printTexts(root)
            // Measured and laid out at the bitmap's size, 1080 x 1920, so the saved picture shows
            // that layout.
            root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
            root.layout(0, 0, 1080, 1920)
            val bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888)
            root.draw(Canvas(bitmap))
            val out = File("target/screenshots/start.png")
            out.parentFile!!.mkdirs()
            out.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("Screenshot: ${out.absolutePath}")
        } finally {
            // Stopped in finally so a failing start does not leave the port taken for the next
            // run.
            server.stop()
        }
    }

    private fun printTexts(view: View) {
        // Hidden views and everything under them are skipped, so only what is on screen prints.
        if (!view.isShown) return
        if (view is TextView && view.text.isNotEmpty()) println("  ${view.javaClass.simpleName}: ${view.text}")
        if (view is ViewGroup) for (i in 0 until view.childCount) printTexts(view.getChildAt(i))
    }
}
