/*
 * Drives the add-tracker flow and the tracker editor under Robolectric, with the api rule
 * answering the app's requests. Each test signs in through api and moves through the screens by
 * typing into fields and pressing the toolbar's next item. It waits with waitUntil for
 * asynchronous answers before asserting. Bluetooth, location and permission states are set on
 * Robolectric shadows before a screen is built. Results are checked both in the views and by
 * reading the saved tracker back through Utils.RestClient with the same token.
 */
package com.evritix.tracker

import android.Manifest
import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.LocationManager
import android.provider.MediaStore
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.evritix.tracker.ui.device.add.DeviceActivity
import com.evritix.tracker.ui.device.add.fragments.ConfirmationFragment
import com.evritix.tracker.ui.device.add.fragments.ManualImeiFragment
import com.evritix.tracker.ui.device.add.models.BluetoothDeviceModel
import com.evritix.tracker.ui.device.edit.CaptureActivity
import com.evritix.tracker.ui.device.edit.EditDeviceActivity
import com.evritix.tracker.ui.tracker.activity.TrackerActivity
import com.evritix.tracker.util.Utils
import com.google.android.material.textfield.TextInputLayout
import com.google.gson.Gson
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.io.File

@RunWith(RobolectricTestRunner::class)
class DeviceTest {
    /**
     * A JUnit rule field, so each test gets its own instance; signedIn returns the token that
     * later calls reuse.
     */
    @get:Rule
    val api = TestServer()

    private val app get() = RuntimeEnvironment.getApplication()

    private fun next(activity: Activity) {
        shadowOf(activity).clickMenuItem(R.id.action_next)
        waitUntil { true }
    }

    private fun error(activity: Activity, id: Int) = activity.findViewById<TextInputLayout>(id)?.error?.toString()

    /**
     * Declares Bluetooth LE present and turns the default adapter on or off before the add screen
     * is created and taken through setup.
     */
    private fun withBluetooth(enabled: Boolean): ActivityController<DeviceActivity> {
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true)
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(enabled)
        return Robolectric.buildActivity(DeviceActivity::class.java).setup()
    }

    private fun manualEntryShown(activity: DeviceActivity) =
        activity.supportFragmentManager.findFragmentById(R.id.container_fl_device) is ManualImeiFragment

    /** Types the number, sends it and waits for the answer. */
    private fun sendNumber(add: DeviceActivity, number: String) {
        add.type(R.id.updateMsisdnMobileET, number)
        next(add)
        // Either outcome ends the wait: the confirmation step's done button appears, or the number
        // field shows an error.
        waitUntil { add.findViewById<View>(R.id.done_btn_cnf) != null || error(add, R.id.updateMsisdnMobileTIL) != null }
    }

    @Test
    fun aTrackerFoundOverBluetoothIsAddedAndOpensItsEditing() {
        api.signedIn(app)
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        shadowOf(app.getSystemService(Context.LOCATION_SERVICE) as LocationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        val controller = withBluetooth(true)
        val add = controller.get()
        waitUntil { add.findViewById<View>(R.id.intro_title) != null }
        assertEquals(app.getString(R.string.text_add_intro_1), add.text(R.id.intro_title))
        next(add)
        assertEquals(app.getString(R.string.text_add_intro_4), add.text(R.id.intro_title))
        next(add)
        // Leaving the screen for a moment stops the scan, and coming back starts it again.
        controller.pause().resume()

        // single() fails unless exactly one scan callback is registered, so the pause must have
        // dropped the first scan's callback before the resume added a new one.
        val scan = shadowOf(BluetoothAdapter.getDefaultAdapter()).leScanCallbacks.single()
        // Laid out as AdParser reads it: length 18 covers the 0xFF type byte, the two manufacturer
        // bytes and the 15 digits, and the trailing 0 ends parsing.
        val record = byteArrayOf(18, 0xFF.toByte(), 0x5B, 0x05) + "358240051111110".toByteArray() + byteArrayOf(0)
        scan.onLeScan(BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55"), -50, record)
        // A second device whose record has only a type 0x09 element and no manufacturer data; the
        // list is expected to show just the first device.
        scan.onLeScan(BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:66"), -50, byteArrayOf(3, 0x09, 0x41, 0x42, 0))
        val list = add.findViewById<RecyclerView>(R.id.search_list_devices)!!
        assertEquals(1, list.adapter!!.itemCount)
        // RecyclerView creates view holders only during layout, so without the measure and layout
        // calls findViewHolderForAdapterPosition would return null.
        list.measure(0, 0); list.layout(0, 0, 800, 800)
        val row = list.findViewHolderForAdapterPosition(0)!!.itemView
        // The row's name is expected to be built from the number's last four digits, 1110.
        assertEquals("PinTrac-1110", row.findViewById<android.widget.TextView>(R.id.bluetoothDeviceName_tv).text.toString())
        val found = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55")
        // Two models for the same device, with different numbers and names, must collapse to one
        // set element, so equality is expected to follow the device alone.
        assertEquals(1, setOf(BluetoothDeviceModel(found, "358240051111110", "PinTrac-1110"), BluetoothDeviceModel(found, "1110", "Rex")).size)
        row.performClick()
        // Picking the row moves to manual entry with the scanned number filled in and locked,
        // which leaves only the key to type.
        waitUntil { add.findViewById<View>(R.id.manualImeiET) != null }
        assertEquals("358240051111110", add.text(R.id.manualImeiET))
        assertFalse(add.findViewById<View>(R.id.manualImeiET)!!.isEnabled)

        add.type(R.id.manualKeyET, "A1B2")
        next(add)
        sendNumber(add, "5551234567")
        add.click(R.id.done_btn_cnf)
        // Done is expected to open the editor and pass the tracker as Gson JSON in the "data"
        // extra, carrying the scanned number.
        val edit = shadowOf(add).nextStartedActivity
        assertEquals(EditDeviceActivity::class.java.name, edit.component!!.className)
        assertEquals("358240051111110", Gson().fromJson(edit.getStringExtra("data"), com.evritix.tracker.ui.tracker.models.DeviceModel.DataBean::class.java).imei)
    }

    @Test
    fun refusalsLeadToManualEntryWhichChecksItsFields() {
        api.signedIn(app)
        val off = withBluetooth(false)
        // With Bluetooth off, setup asks the system to enable it; answering that request with
        // RESULT_CANCELED must fall back to manual entry.
        val request = shadowOf(off.get()).nextStartedActivityForResult
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.intent.action)
        shadowOf(off.get()).receiveResult(request.intent, Activity.RESULT_CANCELED, null)
        waitUntil { manualEntryShown(off.get()) }

        // Back before any step is shown leaves the screen.
        withBluetooth(true).get().apply { onBackPressed(); assertTrue(isFinishing) }

        val deniedController = withBluetooth(true)
        val denied = deniedController.get()
        // 99 is PermissionUtils.REQUEST_PERMISSION_LOCATION, and both location permissions come
        // back denied.
        denied.onRequestPermissionsResult(99, arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION),
            intArrayOf(PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED))
        waitUntil { manualEntryShown(denied) }

        // A 14-digit number and a 3-character key are both rejected, each with its own field
        // error; 15 digits and 4 characters pass.
        denied.type(R.id.manualImeiET, "35824005111111")
        denied.type(R.id.manualKeyET, "A1B")
        next(denied)
        assertEquals(app.getString(R.string.error_imei), error(denied, R.id.manualImeiTIL))
        assertEquals(app.getString(R.string.error_key), error(denied, R.id.manualKeyTIL))
        denied.type(R.id.manualImeiET, "358240051111110")
        denied.type(R.id.manualKeyET, "A1B2")
        next(denied)
        // Six digits fail the screen's own check with error_mobile, before anything is sent.
        denied.type(R.id.updateMsisdnMobileET, "555123")
        next(denied)
        assertEquals(app.getString(R.string.error_mobile), error(denied, R.id.updateMsisdnMobileTIL))
        sendNumber(denied, "55512ab")
        // The expected error is literal text rather than a string resource.
        assertEquals("Invalid mobile number", error(denied, R.id.updateMsisdnMobileTIL))
        // The answer arrives while the screen is in the background.
        denied.type(R.id.updateMsisdnMobileET, "5551234567")
        // Pressing next and then pausing and stopping the screen happen inside one lock on
        // api.server. The wait for the confirmation step starts only after the lock is released.
        synchronized(api.server) {
            next(denied)
            deniedController.pause().stop()
        }
        waitUntil { denied.supportFragmentManager.findFragmentById(R.id.container_fl_device) is ConfirmationFragment }
        deniedController.restart().resume()
        assertTrue(denied.findViewById<View>(R.id.done_btn_cnf) != null)
    }

    /**
     * Builds the editor the way the add flow does: it fetches the tracker synchronously with the
     * token and passes it as Gson JSON in the "data" extra.
     */
    private fun editor(token: String, id: String): EditDeviceActivity {
        val data = Gson().toJson(Utils.RestClient().deviceDetails(token, id).execute().body()!!.data)
        return Robolectric.buildActivity(EditDeviceActivity::class.java,
            Intent(app, EditDeviceActivity::class.java).putExtra("data", data)).setup().get()
    }

    @Test
    fun editingSendsNameWeightGoalAndTheChosenIcon() {
        val token = api.signedIn(app)
        val rex = api.tracker(token)
        val edit = editor(token, rex._id!!)
        // A second editor built from the same intent and recreated must hold one back stack entry,
        // so recreation does not push the first step again.
        val recreated = Robolectric.buildActivity(EditDeviceActivity::class.java, edit.intent).setup().recreate().get()
        assertEquals(1, recreated.supportFragmentManager.backStackEntryCount)
        edit.type(R.id.editNameET, "Rexy")
        edit.type(R.id.weight_et, "4")
        edit.type(R.id.goal_et, "9000")
        next(edit)
        // 4 is rejected with the pound minimum message; after switching to kilograms, 30 passes.
        assertEquals(app.getString(R.string.weight_pound_min), error(edit, R.id.input_layout_weight))
        edit.click(R.id.reportKilo)
        edit.type(R.id.weight_et, "30")
        next(edit)
        // The icon step is expected to offer three icons. The second one is picked, and the saved
        // icon URL must end with its picture path.
        waitUntil { edit.findViewById<RecyclerView>(R.id.editRecycler)?.adapter?.itemCount == 3 }
        val icons = edit.findViewById<RecyclerView>(R.id.editRecycler)!!
        icons.measure(0, 0); icons.layout(0, 0, 900, 900)
        icons.findViewHolderForAdapterPosition(1)!!.itemView.findViewById<View>(R.id.editParent).performClick()
        next(edit)
        waitUntil { shadowOf(edit).peekNextStartedActivity() != null }
        assertEquals(TrackerActivity::class.java.name, shadowOf(edit).nextStartedActivity.component!!.className)
        val saved = Utils.RestClient().deviceDetails(token, rex._id).execute().body()!!.data!!
        assertEquals("Rexy", saved.name)
        // 66 is 30 times 2.2: the kilograms typed are expected back in pounds, while weightType
        // records kg.
        assertEquals(66, saved.weight)
        assertEquals("kg", saved.weightType)
        assertEquals(9000, saved.goal)
        assertTrue(saved.category!!.icon!!.endsWith("/users/pictures/cat"))
    }

    @Test
    fun aPhotoIsTakenCroppedAndSentAsTheIcon() {
        val token = api.signedIn(app)
        val rex = api.tracker(token)
        val edit = editor(token, rex._id!!)
        edit.type(R.id.goal_et, "5000")
        edit.type(R.id.weight_et, "20")
        next(edit)
        waitUntil { edit.findViewById<RecyclerView>(R.id.editRecycler)?.adapter != null }
        // The camera icon starts CaptureActivity for a result. Robolectric does not launch started
        // activities, so its intent is replayed into a CaptureActivity built by hand.
        edit.click(R.id.editImageCamera)
        val request = shadowOf(edit).nextStartedActivityForResult

        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val captureController = Robolectric.buildActivity(CaptureActivity::class.java, request.intent).setup()
        captureController.get().click(R.id.retake_btn_cf)
        val camera = shadowOf(captureController.get()).nextStartedActivityForResult
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.action)
        // The screen is recreated while the camera runs.
        val capture = captureController.recreate().get()
        // The recreated screen's crop request must reuse the camera's EXTRA_OUTPUT URI, so that
        // URI has to survive recreation.
        shadowOf(capture).callOnActivityResult(CaptureActivity.CAMERA_REQUEST_CAMERA, Activity.RESULT_OK, null)
        val crop = shadowOf(capture).nextStartedActivityForResult
        assertEquals(camera.intent.getParcelableExtra<android.net.Uri>(MediaStore.EXTRA_OUTPUT), crop.intent.data)
        // The crop's output file is written directly, with three bytes, in the external files
        // folder where NougatFileProvider places new files.
        File(app.getExternalFilesDir(null), capture.imageUriCrop!!.lastPathSegment!!).writeBytes(byteArrayOf(9, 8, 7))
        shadowOf(capture).receiveResult(crop.intent, Activity.RESULT_OK, Intent())
        assertEquals(View.VISIBLE, capture.findViewById<View>(R.id.use_btn_cf)!!.visibility)
        capture.click(R.id.use_btn_cf)
        assertTrue(capture.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(capture).resultCode)
        // The capture screen's result code and intent are handed to the editor as the answer to
        // its earlier request.
        shadowOf(edit).receiveResult(request.intent, shadowOf(capture).resultCode, shadowOf(capture).resultIntent)

        next(edit)
        waitUntil { shadowOf(edit).peekNextStartedActivity() != null }
        val saved = Utils.RestClient().deviceDetails(token, rex._id).execute().body()!!.data!!
        assertEquals(true, saved.category!!.custom)
        // Downloading the icon URL with a plain OkHttp call must return exactly the three bytes
        // written as the crop.
        assertEquals(3, okhttp3.OkHttpClient().newCall(okhttp3.Request.Builder().url(saved.category!!.icon!!).build())
            .execute().body()!!.bytes().size)
    }
}
