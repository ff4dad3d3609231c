package com.evritix.tracker

import android.app.Activity
import android.content.Context
import android.view.View
import android.widget.EditText
import android.widget.TextView
import android.os.Looper
import androidx.core.content.FileProvider
import androidx.preference.PreferenceManager
import com.evritix.tracker.server.TrackerServer
import com.evritix.tracker.ui.tracker.login.models.ActivateModel
import com.evritix.tracker.ui.tracker.login.models.LoginResponseModel
import com.evritix.tracker.ui.tracker.login.models.RegisterModel
import com.evritix.tracker.ui.tracker.models.DeviceModel
import com.evritix.tracker.util.Utils
import okhttp3.MediaType
import okhttp3.RequestBody
import org.junit.rules.ExternalResource
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.net.ServerSocket

/**
 * Runs a fresh API server stand-in for each test on one port per JVM, the port that the app's
 * "tracker.server" setting names.
 */
class TestServer : ExternalResource() {
    lateinit var server: TrackerServer

    override fun before() {
        // Each test gets a server seeded from the same data file, so accounts and trackers made in
        // one test never reach the next.
        server = TrackerServer(File("stubs/server/tracker-data.json")).start(port)
        // FileProvider keeps the folders of the first test that used it; each test has new ones.
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
    }

    override fun after() {
        // A request the stand-in holds for a silent tracker can outlast the wait for its threads.
        runCatching { server.stop() }
    }

    /** Signs up and confirms a user through the app's API client; the password is Secret1!. */
    fun account(name: String): LoginResponseModel {
        val email = "$name@example.com"
        Utils.RestClient().register(RegisterModel(name, "Tester", name, "Secret1!", email, null)).execute()
        return Utils.RestClient().activate(ActivateModel(server.mailedCode(email), email, null)).execute().body()!!
    }

    /** An account whose session is stored as sign-in stores it. */
    fun signedIn(context: Context, name: String = "owner", tutorialSeen: Boolean = true): String {
        val email = "$name@example.com"
        val login = account(name)
        // These keys match what sign-in stores, so screens built afterwards start with this
        // session.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
            .putString("token", login.token).putString("email", email).putString("user_id", login.user!!.id)
            .putString("name", name).putBoolean("tutorial", tutorialSeen).apply()
        return login.token!!
    }

    /** Adds a tracker of the data file for the signed-in user, as the add-tracker screen sends it. */
    fun tracker(token: String, imei: String = "358240051111110", key: String = "A1B2", name: String = "Rex"): DeviceModel.DataBean {
        // Each field goes as its own multipart text part, in the order the add-tracker screen
        // sends them; the nulls are the fields it leaves out.
        val part = { value: String -> RequestBody.create(MediaType.parse("multipart/form-data"), value) }
        return Utils.RestClient().addDevice(token, part(name), part(imei), null, null, null, null, null, null, null,
            part(key), part("5551234567"), null).execute().body()!!.data!!
    }

    companion object {
        init {
            // Retrofit hands its answers to the main thread only on Android's VM; Robolectric runs on the JVM.
            System.setProperty("java.vm.name", "Dalvik")
        }

        val port: Int = System.getProperty("tracker.server")?.let { Regex(":(\\d+)/").find(it)!!.groupValues[1].toInt() }
            ?: ServerSocket(0).use { it.localPort }.also { System.setProperty("tracker.server", "http://127.0.0.1:$it/") }
    }
}

fun Activity.click(id: Int) {
    findViewById<View>(id)!!.performClick()
    // Idling the main looper runs whatever the click posted, so the caller sees its effect at
    // once.
    shadowOf(Looper.getMainLooper()).idle()
}

fun Activity.type(id: Int, text: String) {
    findViewById<EditText>(id)!!.setText(text)
}

/** The message of the dialog shown last, of either AlertDialog kind. */
fun dialogMessage(): String? = ShadowDialog.getLatestDialog()?.findViewById<TextView>(android.R.id.message)?.text?.toString()

fun Activity.text(id: Int): String = findViewById<TextView>(id)!!.text.toString()

/** Runs the main looper for a while, so that answers still on their way arrive. */
fun settle(millis: Long = 1000) {
    // This always runs the full time, even when nothing is pending, polling every 20 ms.
    val end = System.currentTimeMillis() + millis
    while (System.currentTimeMillis() < end) {
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(20)
    }
}

/** Runs the main looper until the condition holds, as the app's callbacks arrive from the network. */
fun waitUntil(seconds: Int = 10, condition: () -> Boolean) {
    // The condition is checked before the deadline, so one that already holds returns at once. The
    // sleep gives network threads time to post their answers.
    val end = System.currentTimeMillis() + seconds * 1000
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (condition()) return
        if (System.currentTimeMillis() > end) throw AssertionError("condition not met in $seconds s")
        Thread.sleep(20)
    }
}
