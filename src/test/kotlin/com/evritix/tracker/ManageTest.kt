/*
 * Drives the tracker management screens under Robolectric against the TestServer rule. Each test
 * signs in, creates a tracker through the REST client, opens DeviceInfoActivity with the tracker's
 * details serialized as the "data" extra, and clicks through its sections. Screens launched from
 * there are not run by Robolectric; each launch only records an intent, so the tests read that
 * intent and build the next activity from it themselves. Results are checked on screen (texts,
 * TextInputLayout errors, toasts, dialogs) and also by reading the server's state back through the
 * same REST client. A contacts ContentProvider and a Geocoder shadow supply contact and address
 * data, and pushes are delivered by calling FirebaseNotificationService.onMessageReceived
 * directly.
 */
package com.evritix.tracker

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.app.TimePickerDialog
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.database.Cursor
import android.database.MatrixCursor
import android.location.Address
import android.location.Geocoder
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import android.os.Looper
import android.provider.ContactsContract
import android.view.View
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import androidx.recyclerview.widget.RecyclerView
import com.evritix.tracker.firebase.FirebaseNotificationService
import com.evritix.tracker.ui.device.add.models.InviteModel
import com.evritix.tracker.ui.device.history.HistoryActivity
import com.evritix.tracker.ui.device.info.DeviceInfoActivity
import com.evritix.tracker.ui.device.invite.InviteActivity
import com.evritix.tracker.ui.device.msisdn.UpdateMsisdnActivity
import com.evritix.tracker.ui.device.safezone.SafeZoneActivity
import com.evritix.tracker.ui.device.safezone.models.SafeZoneModel
import com.evritix.tracker.ui.tracker.activity.ChooseTrackerActivity
import com.evritix.tracker.ui.tracker.activity.TrackerActivity
import com.evritix.tracker.ui.tracker.dialogs.RestartDialogActivity
import com.evritix.tracker.ui.tracker.models.DeviceModel
import com.evritix.tracker.util.Utils
import com.google.android.material.textfield.TextInputLayout
import com.google.firebase.messaging.RemoteMessage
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
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class ManageTest {
    @get:Rule
    val api = TestServer()

    /**
     * A getter rather than a stored value, so every use returns the application Robolectric set up
     * for the current test.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    /**
     * Fetches the tracker's details from the server; the !! makes a missing body fail the test
     * here instead of at a later, less clear point.
     */
    private fun device(token: String, id: String) = Utils.RestClient().deviceDetails(token, id).execute().body()!!

    /**
     * Opens the management screen for a tracker id. When the server returns no data for the id, a
     * bare DataBean carrying only the id is serialized instead, so the screen still starts and can
     * find out for itself that the tracker is gone. Returns once the progress layout is hidden or
     * the activity is finishing, the two ways its first load can end.
     */
    private fun manage(token: String, id: String): DeviceInfoActivity {
        val data = Gson().toJson(device(token, id).data ?: DeviceModel.DataBean().apply { _id = id })
        val activity = Robolectric.buildActivity(DeviceInfoActivity::class.java,
            Intent(app, DeviceInfoActivity::class.java).putExtra("data", data)).setup().get()
        waitUntil { activity.findViewById<View>(R.id.infoProgressLayout)?.visibility == View.GONE || activity.isFinishing }
        return activity
    }

    /**
     * RecyclerView binds view holders only during layout, so without this measure and a layout
     * into a 900x1600 box, findViewHolderForAdapterPosition would return null for every row.
     */
    private fun rows(activity: Activity, id: Int): RecyclerView {
        val list = activity.findViewById<RecyclerView>(id)!!
        list.measure(0, 0); list.layout(0, 0, 900, 1600)
        return list
    }

    /**
     * Pops the next recorded started intent and returns its target class name, or null when
     * nothing was started; popping means a second call sees the following launch, not the same
     * one.
     */
    private fun started(activity: Activity) = shadowOf(activity).nextStartedActivity?.component?.className

    /**
     * The error text of a TextInputLayout, or null when the layout is missing or shows no error.
     */
    private fun error(activity: Activity, id: Int) = activity.findViewById<TextInputLayout>(id)?.error?.toString()

    @Test
    fun theManageScreenSendsAnSosOpensHistoryAndDeletesTheTracker() {
        val token = api.signedIn(app)
        val rex = api.tracker(token)
        val manage = manage(token, rex._id!!)
        // Re-reads the menu item on every call because its visibility depends on the section
        // shown: visible on the main management view, hidden once the info section is open.
        val sos = { manage.findViewById<androidx.appcompat.widget.Toolbar>(R.id.toolbar)!!.menu.findItem(R.id.action_sos).isVisible }
        assertTrue(sos())
        shadowOf(manage).clickMenuItem(R.id.action_sos)
        // The SOS request answers asynchronously, so the toast is awaited rather than asserted
        // straight after the click.
        waitUntil { ShadowToast.getTextOfLatestToast() == "SOS sent" }

        // Opening history only records an intent; HistoryActivity itself is exercised in the map
        // tests.
        manage.click(R.id.manageLocationHistroy)
        assertEquals(HistoryActivity::class.java.name, started(manage))
        // The info section loads from the server, so the wait ends when the IMEI matches the one
        // the tracker was created with.
        manage.click(R.id.manageInfo)
        waitUntil { manage.text(R.id.infoImei) == rex.imei }
        assertFalse(sos())
        // Back from the info section returns to the management list; the delete row being found
        // again marks that the list is back.
        manage.onBackPressed()
        waitUntil { manage.findViewById<View>(R.id.manageDelete) != null }

        manage.click(R.id.manageDelete)
        // Confirming the dialog sends the deletion; peek below leaves the intent in place so
        // started() can still read it.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitUntil { shadowOf(manage).peekNextStartedActivity() != null }
        assertEquals(ChooseTrackerActivity::class.java.name, started(manage))
        assertEquals(0, Utils.RestClient().getDevices(token).execute().body()!!.data!!.size)
    }

    @Test
    fun theManageScreenLeavesForAGoneTrackerOrARemovedUser() {
        val token = api.signedIn(app)
        // Leaving before the refresh answers drops the answer.
        synchronized(api.server) {
            // The whole lifecycle, through destroy, runs while this thread holds the server's
            // monitor, so the screen is gone before its first refresh can be answered.
            Robolectric.buildActivity(DeviceInfoActivity::class.java, Intent(app, DeviceInfoActivity::class.java)
                .putExtra("data", Gson().toJson(DeviceModel.DataBean().apply { _id = "no-such-tracker" }))).setup().pause().stop().destroy()
        }
        settle()
        // An id the server does not know sends the screen to tracker selection.
        val gone = manage(token, "no-such-tracker")
        waitUntil { shadowOf(gone).peekNextStartedActivity() != null }
        assertEquals(ChooseTrackerActivity::class.java.name, started(gone))

        // The tracker belongs to a second account, and its details are read with that account's
        // token; opened in the app by the signed-in user, the screen finishes with the
        // removed-from-tracker toast.
        val owner = api.account("olga").token!!
        val rex = api.tracker(owner)
        Utils.RestClient().sendInvite(owner, InviteModel(rex._id, "owner@example.com", "Me", rex.name)).execute()
        val data = Gson().toJson(device(owner, rex._id!!).data)
        val removed = Robolectric.buildActivity(DeviceInfoActivity::class.java,
            Intent(app, DeviceInfoActivity::class.java).putExtra("data", data)).setup().get()
        waitUntil { removed.isFinishing }
        assertEquals("You were removed from this tracker", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun trackerInfoShowsTheTrackerAndTheNumberIsUpdatedWithThePassword() {
        val token = api.signedIn(app)
        val rex = api.tracker(token)
        val manage = manage(token, rex._id!!)
        manage.click(R.id.manageInfo)
        // The info fields fill in asynchronously; the test waits for the name, then reads the
        // other fields, which come from the tracker's server data.
        waitUntil { manage.text(R.id.infoDeviceName) == "Rex" }
        assertEquals("5551234567", manage.text(R.id.infoMsisdn))
        assertEquals("80 %", manage.text(R.id.infoBattery))
        assertEquals("2.1.4", manage.text(R.id.infoFrimwareVersion))

        // UpdateMsisdnActivity is built from fresh details rather than reached by a click, so it
        // starts from the server's current number.
        val update = Robolectric.buildActivity(UpdateMsisdnActivity::class.java,
            Intent(app, UpdateMsisdnActivity::class.java).putExtra("data", Gson().toJson(device(token, rex._id!!).data))).setup().get()
        // Country code 44 is later prefixed to the typed digits.
        update.findViewById<com.hbb20.CountryCodePicker>(R.id.updateMsisdnCodePicker)!!.setCountryForPhoneCode(44)
        // Seven digits fail with the mobile-number error and no password step; ten digits pass and
        // reveal the password field.
        update.type(R.id.updateMsisdnMobileET, "5559876")
        shadowOf(update).clickMenuItem(R.id.action_next)
        assertEquals(app.getString(R.string.error_mobile), error(update, R.id.updateMsisdnMobileTIL))
        update.type(R.id.updateMsisdnMobileET, "5559876543")
        shadowOf(update).clickMenuItem(R.id.action_next)
        assertEquals(View.VISIBLE, update.findViewById<View>(R.id.updateMsisdnPasswordTIL)!!.visibility)
        // The wrong password is rejected by the server, and the answer is shown as the password
        // field's error, hence the wait.
        update.type(R.id.updateMsisdnPasswordET, "Wrong1!")
        shadowOf(update).clickMenuItem(R.id.action_next)
        waitUntil { error(update, R.id.updateMsisdnPasswordTIL) != null }
        assertEquals("Wrong password", error(update, R.id.updateMsisdnPasswordTIL))
        update.type(R.id.updateMsisdnPasswordET, "Secret1!")
        shadowOf(update).clickMenuItem(R.id.action_next)
        waitUntil { update.isFinishing }
        // The stored number is the country code followed by the digits: 44 and 5559876543 give
        // 445559876543.
        assertEquals("445559876543", device(token, rex._id!!).data!!.msisdn)
    }

    @Test
    fun theOwnerSeesRolesAndInvitationsAndRemovesAUserWhileOthersAreRefused() {
        val token = api.signedIn(app)
        val rex = api.tracker(token)
        // Gives the first invitee an account so that its row shows the account's name; the
        // dog-walker invitee gets none.
        api.account("una")
        Utils.RestClient().sendInvite(token, InviteModel(rex._id, "una@example.com", "Una", rex.name)).execute()
        Utils.RestClient().sendWalkerInvite(token, InviteModel(rex._id, "walt@example.com", "Walt", rex.name)).execute()
        val manage = manage(token, rex._id!!)
        manage.click(R.id.manageShareDevice)
        manage.click(R.id.manageUsers)
        // Three rows: the owner, the pending user invitation and the dog-walker invitation.
        waitUntil { manage.findViewById<RecyclerView>(R.id.rv_devices)?.adapter?.itemCount == 3 }
        val list = rows(manage, R.id.rv_devices)
        val text = { i: Int, id: Int -> list.findViewHolderForAdapterPosition(i)!!.itemView.findViewById<TextView>(id).text.toString() }
        // Row 0 is the owner, with role ADMIN and no delete button; row 1 is the user invitation,
        // still PENDING.
        assertEquals("ADMIN", text(0, R.id.manageText))
        assertEquals(View.GONE, list.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<View>(R.id.manageDelete).visibility)
        assertEquals("una Tester", text(1, R.id.manageTitle))
        assertEquals("PENDING", text(1, R.id.manageText))
        // Deleting row 1 and confirming leaves two rows once the list reloads.
        list.findViewHolderForAdapterPosition(1)!!.itemView.findViewById<View>(R.id.manageDelete).performClick()
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitUntil { manage.findViewById<RecyclerView>(R.id.rv_devices)?.adapter?.itemCount == 2 }

        // A third account is invited and accepts through the REST client, making it a member who
        // is not the owner.
        Utils.RestClient().sendInvite(token, InviteModel(rex._id, "mo@example.com", "Mo", rex.name)).execute()
        val member = api.signedIn(app, "mo")
        Utils.RestClient().acceptDeviceInvite(member, rex._id, com.evritix.tracker.ui.device.info.models.InvitationModel("ACCEPTED")).execute()
        val other = manage(member, rex._id!!)
        other.click(R.id.manageShareDevice)
        other.click(R.id.manageInviteUsers)
        // The member's invite attempt is refused with the permission error dialog, and no invite
        // screen is started.
        assertEquals(app.getString(R.string.error_permission), dialogMessage())
        assertEquals(null, shadowOf(other).nextStartedActivity)
    }

    /**
     * Answers contact queries for the invite test: any URI under the email content URI gets one
     * email row, and every other URI gets one contact with _ID 7 and a display name. The write
     * methods change nothing and report zero rows.
     */
    class Contacts : ContentProvider() {
        override fun onCreate() = true
        override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sort: String?): Cursor =
            if (uri.toString().startsWith(ContactsContract.CommonDataKinds.Email.CONTENT_URI.toString()))
                MatrixCursor(arrayOf(ContactsContract.CommonDataKinds.Email.DATA)).apply { addRow(arrayOf("cara@example.com")) }
            else MatrixCursor(arrayOf(ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME)).apply { addRow(arrayOf("7", "Cara")) }
        override fun getType(uri: Uri): String? = null
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
    }

    @Test
    fun invitesTakeAContactAndGoOutAsUserOrDogWalker() {
        val token = api.signedIn(app)
        val rex = api.tracker(token)
        val manage = manage(token, rex._id!!)
        manage.click(R.id.manageShareDevice)
        manage.click(R.id.manageInviteUsers)
        val invite = Robolectric.buildActivity(InviteActivity::class.java, shadowOf(manage).nextStartedActivity).setup().get()
        // With an incomplete address and an empty name, sending shows an error under each field
        // and sends nothing.
        invite.type(R.id.inviteEmailET, "cara@")
        shadowOf(invite).clickMenuItem(R.id.action_send)
        assertEquals("Enter a valid email", error(invite, R.id.inviteEmailTIL))
        assertEquals("Enter a valid name", error(invite, R.id.inviteNameTIL))

        // Registered under the contacts authority, so the picker result URI below resolves to this
        // provider.
        Robolectric.setupContentProvider(Contacts::class.java, ContactsContract.AUTHORITY)
        invite.click(R.id.invite_contact)
        // The contact button first shows an explanation dialog; confirming it makes the screen
        // request exactly one permission, READ_CONTACTS.
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.notificationOk).performClick()
        assertEquals(Manifest.permission.READ_CONTACTS, shadowOf(invite).lastRequestedPermission.requestedPermissions.single())
        // Robolectric does not answer permission requests, so the grant is made and the callback
        // invoked by hand with the recorded request code.
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS)
        invite.onRequestPermissionsResult(shadowOf(invite).lastRequestedPermission.requestCode,
            arrayOf(Manifest.permission.READ_CONTACTS), intArrayOf(PackageManager.PERMISSION_GRANTED))
        // After the grant the screen starts a contact pick for result; the test replies with the
        // URI of contact 7.
        val pick = shadowOf(invite).nextStartedActivityForResult
        shadowOf(invite).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.parse("content://com.android.contacts/contacts/7")))
        // Name and email are filled from the provider's two rows.
        assertEquals("Cara", invite.text(R.id.inviteNameET))
        assertEquals("cara@example.com", invite.text(R.id.inviteEmailET))
        shadowOf(invite).clickMenuItem(R.id.action_send)
        waitUntil { invite.isFinishing }
        assertEquals("Invitation sent to cara@example.com", ShadowToast.getTextOfLatestToast())

        // The dog-walker invite uses the same InviteActivity, started from its own row.
        manage.click(R.id.manageInviteDogWalker)
        val walker = Robolectric.buildActivity(InviteActivity::class.java, shadowOf(manage).nextStartedActivity).setup().get()
        walker.type(R.id.inviteNameET, "Walt")
        walker.type(R.id.inviteEmailET, "walt@example.com")
        shadowOf(walker).clickMenuItem(R.id.action_send)
        waitUntil { walker.isFinishing }
        // The server stores the role by which invite was sent: USER for the contact invite,
        // DOGWALKER for the dog-walker one.
        val users = device(token, rex._id!!).data!!.users!!
        assertEquals("USER", users.single { it.emailId == "cara@example.com" }.role)
        assertEquals("DOGWALKER", users.single { it.emailId == "walt@example.com" }.role)
    }

    @Test
    fun notificationSwitchesShowAndSaveTheFlags() {
        val token = api.signedIn(app)
        val rex = api.tracker(token)
        val manage = manage(token, rex._id!!)
        manage.click(R.id.manageNotificationSettings)
        // The switches are loaded from the server; once the battery switch is on, the other five
        // are asserted on as well.
        waitUntil { manage.findViewById<SwitchCompat>(R.id.notificationBattery)?.isChecked == true }
        listOf(R.id.notificationPowerOn, R.id.notificationPowerOff, R.id.notificationSafezoneIn, R.id.notificationSafezoneOut,
            R.id.notificationReport).forEach { assertTrue(manage.findViewById<SwitchCompat>(it)!!.isChecked) }
        // Changing a switch saves at once, with no save button, and the toast marks the server's
        // answer.
        manage.findViewById<SwitchCompat>(R.id.notificationSafezoneOut)!!.isChecked = false
        waitUntil { ShadowToast.getTextOfLatestToast() == "Notification settings saved" }
        // The first user entry holds the flags the screen just saved.
        val flags = device(token, rex._id!!).data!!.users!![0].notificationFlags!!
        assertFalse(flags.safezoneNotification!!.isSafezoneOut)
        assertTrue(flags.isBatteryNotification)
        // Two quick changes, then leaving before the answers: neither reaches the closed screen.
        synchronized(api.server) {
            // Two saves are sent back to back and the screen is closed while the server is still
            // held.
            manage.findViewById<SwitchCompat>(R.id.notificationPowerOn)!!.isChecked = false
            manage.findViewById<SwitchCompat>(R.id.notificationPowerOff)!!.isChecked = false
            manage.onBackPressed()
        }
        settle()
    }

    @Test
    fun powerSavingTimesArePicked() {
        val token = api.signedIn(app)
        val rex = api.tracker(token)
        val manage = manage(token, rex._id!!)
        manage.click(R.id.managePowerSavingMode)
        // The start time defaults to 11 PM, shown in 12-hour form.
        assertEquals("11:00 PM", manage.text(R.id.powerStart))
        manage.click(R.id.powerStart)
        val picker = ShadowDialog.getLatestDialog() as TimePickerDialog
        // 7:30 in 24-hour terms is shown as 07:30 AM.
        picker.updateTime(7, 30)
        picker.getButton(TimePickerDialog.BUTTON_POSITIVE).performClick()
        assertEquals("07:30 AM", manage.text(R.id.powerStart))
        manage.click(R.id.powerEnd)
        // The end field opens a picker of its own, not the start one again.
        assertTrue(ShadowDialog.getLatestDialog() !== picker)
    }

    /**
     * Advances the safe-zone wizard by its Next menu item; waitUntil gets a condition that is
     * already true, so it checks no state, and the call is there only for what the helper does
     * while waiting.
     */
    private fun next(activity: Activity) {
        shadowOf(activity).clickMenuItem(R.id.action_next)
        waitUntil { true }
    }

    /**
     * ListView creates child views only during layout, so it is measured exactly at 900x900 and
     * laid out before getChildAt or performItemClick are used.
     */
    private fun wifiRows(activity: Activity): ListView {
        val list = activity.findViewById<ListView>(R.id.safezoneWifiList)!!
        list.measure(View.MeasureSpec.makeMeasureSpec(900, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(900, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 900, 900)
        return list
    }

    /** The platform's geocoder, answering every position with one address. */
    @Implements(Geocoder::class)
    class OneAddress {
        /**
         * The coordinates and the max count are ignored; the screen joins this one address's parts
         * into the text asserted below.
         */
        @Implementation
        fun getFromLocation(latitude: Double, longitude: Double, max: Int): List<Address> = listOf(Address(java.util.Locale.ENGLISH).apply {
            setAddressLine(0, "1 Harbor Drive"); locality = "San Diego"; adminArea = "CA"; countryName = "USA"; postalCode = "92101" })
    }

    @Test
    @Config(shadows = [OneAddress::class])
    fun aSafeZoneIsCreatedAtTheCurrentAddressWithItsWifiThenDeleted() {
        val token = api.signedIn(app)
        val rex = api.tracker(token)
        // Permissions are granted and GPS enabled before the screen opens, so it can read the
        // simulated fix.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        val locations = app.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true)

        val manage = manage(token, rex._id!!)
        manage.click(R.id.manageSaveZone)
        // The safe-zone launch is recorded only after an asynchronous step, so the test waits for
        // the intent.
        waitUntil { shadowOf(manage).peekNextStartedActivity() != null }
        val zone = Robolectric.buildActivity(SafeZoneActivity::class.java, shadowOf(manage).nextStartedActivity).setup().get()
        // The fix is simulated before the intro is passed, so the address step has a position to
        // geocode.
        shadowOf(locations).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            latitude = 32.71533; longitude = -117.15726; time = System.currentTimeMillis() })
        zone.click(R.id.safezoneIntroButton)
        waitUntil { zone.findViewById<View>(R.id.safezoneIntroLayout2)!!.visibility == View.VISIBLE }
        next(zone)
        waitUntil { zone.text(R.id.safezoneGeofenceAddressEt).isNotEmpty() }
        // The address parts from the geocoder shadow are joined with commas in their field order.
        assertEquals("1 Harbor Drive, San Diego, CA, USA, 92101", zone.text(R.id.safezoneGeofenceAddressEt))
        // An address typed over the one found is the one confirmed and sent.
        zone.type(R.id.safezoneGeofenceAddressEt, "3 Bay Road")
        next(zone)
        // Next with an empty name shows the name error and stays on this step.
        assertEquals(app.getString(R.string.error_name), error(zone, R.id.safezoneGeofenceNameTIL))
        zone.type(R.id.safezoneGeofenceNameET, "Home")
        next(zone)
        assertEquals("3 Bay Road", zone.text(R.id.safezoneGeofenceAddressConfirmation))
        next(zone)
        val list = wifiRows(zone)
        // The server reports two networks; clicking the first selects it, and only that network is
        // saved with the zone.
        assertEquals(2, list.adapter.count)
        list.performItemClick(list.getChildAt(0), 0, 0)
        next(zone)
        // The confirmation text appears once the zone has been created on the server.
        waitUntil { zone.text(R.id.safezoneIntroText3) == app.getString(R.string.txt_safe_zones_confirmation) }
        val saved = Utils.RestClient().getSafeZone(token, rex._id!!).execute().body()!!.data!!.single()
        assertEquals("Home", saved.name)
        assertEquals("3 Bay Road", saved.address)
        assertTrue(Utils.RestClient().getSafeZone(token, rex._id!!).execute().body()!!.isSuccess)
        assertEquals(listOf("HomeNet"), saved.wifi_list!!.map { it.name })
        next(zone)
        // The last Next leaves the wizard for TrackerActivity.
        assertEquals(TrackerActivity::class.java.name, started(zone))

        val again = manage(token, rex._id!!)
        again.click(R.id.manageSaveZone)
        waitUntil { again.findViewById<RecyclerView>(R.id.rv_devices)?.adapter?.itemCount == 1 }
        // The zone row's icon deletes it after confirmation; the screen then starts
        // RestartDialogActivity, shows no countdown, and the server answers the tracker's
        // safe-zone query with code 603.
        rows(again, R.id.rv_devices).findViewHolderForAdapterPosition(0)!!.itemView.findViewById<View>(R.id.itemSafezoneIv).performClick()
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitUntil { shadowOf(again).peekNextStartedActivity() != null }
        assertEquals(RestartDialogActivity::class.java.name, started(again))
        assertEquals(View.GONE, again.findViewById<View>(R.id.timerParent)!!.visibility)
        assertEquals(603, Utils.RestClient().getSafeZone(token, rex._id!!).execute().body()!!.code)
    }

    /**
     * Delivers a wifi_list push straight to the notification service; the list travels as a JSON
     * string holding one network.
     */
    private fun wifiPush(deviceId: String) = Robolectric.setupService(FirebaseNotificationService::class.java).onMessageReceived(
        RemoteMessage(mapOf("alertType" to "wifi_list", "id" to deviceId,
            "wifi_list" to """[{"macAddress":"C0:FF:EE:00:00:01","name":"Cafe","signalStrength":-70}]"""), null, null))

    @Test
    fun aPushedWifiListIsShownOnceAndASavedZoneShowsItsWifi() {
        val token = api.signedIn(app)
        val tom = api.tracker(token, "358240052222220", "D4E5", "Tom")
        val data = Gson().toJson(device(token, tom._id!!).data)
        val controller = Robolectric.buildActivity(SafeZoneActivity::class.java,
            Intent(app, SafeZoneActivity::class.java).putExtra("data", data).putExtra("position", 0)).setup()
        val zone = controller.get()
        zone.click(R.id.safezoneIntroButton)
        waitUntil { zone.findViewById<View>(R.id.safezoneIntroLayout2)!!.visibility == View.VISIBLE }
        // Address and name are typed instead of geocoded, and two more Next presses reach the
        // scanner step.
        next(zone)
        zone.type(R.id.safezoneGeofenceAddressEt, "2 Park Lane")
        zone.type(R.id.safezoneGeofenceNameET, "Park")
        next(zone)
        next(zone)
        assertEquals(View.VISIBLE, zone.findViewById<View>(R.id.safezoneScannerLayout)!!.visibility)
        // The push's effects are posted to the main looper, which is idled before checking that
        // the wifi list replaced the scanner.
        wifiPush(tom._id!!)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(View.VISIBLE, zone.findViewById<View>(R.id.safezoneWifiLayout)!!.visibility)
        assertEquals(1, wifiRows(zone).adapter.count)

        // After a pause and resume, a second push for the same device adds exactly one shown
        // dialog.
        controller.pause().resume()
        val before = ShadowDialog.getShownDialogs().size
        wifiPush(tom._id!!)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(before + 1, ShadowDialog.getShownDialogs().size)
        // Sixteen seconds of main-looper time pass without the screen finishing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(16))
        assertFalse(zone.isFinishing)

        val cafe = listOf(com.evritix.tracker.ui.device.info.models.WifiListBean("C0:FF:EE:00:00:01", "Cafe", -70))
        // A zone holding the same network is created through the REST client and reopened in
        // update mode, where its wifi list is shown at once with that network first.
        Utils.RestClient().createSafezone(token, SafeZoneModel("2 Park Lane", mutableListOf(-117.13, 32.748), mutableListOf(tom._id),
            "Park", true, false, false, cafe.toMutableList(), 2, "1")).execute()
        val saved = Utils.RestClient().getSafeZone(token, tom._id!!).execute().body()!!.data!!.single()
        val open = Robolectric.buildActivity(SafeZoneActivity::class.java, Intent(app, SafeZoneActivity::class.java)
            .putExtra("data", data).putExtra("position", 2).putExtra("isUpdate", true)
            .putExtra("safezoneData", Gson().toJson(saved))).setup().get()
        assertEquals(View.VISIBLE, open.findViewById<View>(R.id.safezoneWifiLayout)!!.visibility)
        assertEquals("Cafe", (wifiRows(open).getChildAt(0).findViewById<TextView>(R.id.safezoneWifiName)).text.toString())
    }
}
