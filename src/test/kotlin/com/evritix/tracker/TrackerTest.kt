/*
 * Robolectric tests of the tracker screens (the chooser list, the dashboard with its chart and
 * panels, the weight and goal report, the alert list and the restart notice) run against the fresh
 * API server that the TestServer rule starts for each test. Each test signs a user in through the
 * rule, which stores the session in default shared preferences, and adds trackers from the
 * server's data file. It then builds an activity and runs the main looper with waitUntil or settle
 * until the app's network callbacks have landed. Results are read from views, toasts, dialogs and
 * the intents each screen started.
 */
package com.evritix.tracker

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import androidx.preference.PreferenceManager
import androidx.recyclerview.widget.RecyclerView
import com.evritix.tracker.firebase.FirebaseNotificationService
import com.evritix.tracker.server.TrackerServer
import com.evritix.tracker.ui.device.add.DeviceActivity
import com.evritix.tracker.ui.device.add.models.InviteModel
import com.evritix.tracker.ui.device.info.DeviceInfoActivity
import com.evritix.tracker.ui.device.info.models.InvitationModel
import com.evritix.tracker.ui.profile.ProfileActivity
import com.evritix.tracker.ui.tracker.activity.ChooseTrackerActivity
import com.evritix.tracker.ui.tracker.activity.LocationActivity
import com.evritix.tracker.ui.tracker.activity.TrackerActivity
import com.evritix.tracker.ui.tracker.adapter.AlertAdapter
import com.evritix.tracker.ui.tracker.models.AlertResponseModel
import com.evritix.tracker.ui.tracker.dialogs.AlertsActivity
import com.evritix.tracker.ui.tracker.dialogs.ReportActivity
import com.evritix.tracker.ui.tracker.dialogs.RestartDialogActivity
import com.evritix.tracker.ui.tracker.login.LoginActivity
import com.evritix.tracker.util.Utils
import com.github.mikephil.charting.charts.BarChart
import com.google.android.material.textfield.TextInputLayout
import com.google.firebase.messaging.RemoteMessage
import de.hdodenhof.circleimageview.CircleImageView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import android.graphics.Color
import java.io.File

@RunWith(RobolectricTestRunner::class)
class TrackerTest {
    @get:Rule
    val api = TestServer()

    private val app get() = RuntimeEnvironment.getApplication()

    private fun rows(activity: ChooseTrackerActivity): RecyclerView {
        val list = activity.findViewById<RecyclerView>(R.id.manageList)!!
        // A RecyclerView makes no view holders until it is measured and laid out, so
        // findViewHolderForAdapterPosition would give null without this.
        list.measure(0, 0)
        list.layout(0, 0, 900, 1600)
        return list
    }

    private fun border(list: RecyclerView, position: Int) =
        list.findViewHolderForAdapterPosition(position)!!.itemView.findViewById<CircleImageView>(R.id.manageIV).borderColor

    /**
     * nextStartedActivity removes the intent it returns, so each call reads the next screen
     * started, and it gives null once none is left.
     */
    private fun started(activity: android.app.Activity): String? = shadowOf(activity).nextStartedActivity?.component?.className

    /**
     * The tracker's name is filled in only after the details request has answered, so an empty
     * name means the dashboard is not ready.
     */
    private fun dashboard(deviceId: String): TrackerActivity {
        val intent = Intent(app, TrackerActivity::class.java).putExtra("deviceId", deviceId)
        val activity = Robolectric.buildActivity(TrackerActivity::class.java, intent).setup().get()
        waitUntil { activity.text(R.id.trackerName) != "" }
        return activity
    }

    @Test
    fun theChooserListsTrackersByStatusAndOpensTheDashboard() {
        val token = api.signedIn(app)
        val rex = api.tracker(token)
        api.tracker(token, "358240053333330", "G7H8", "Tom")
        val home = Robolectric.buildActivity(ChooseTrackerActivity::class.java).setup().get()
        waitUntil { home.findViewById<RecyclerView>(R.id.manageList)!!.adapter?.itemCount == 2 }
        val list = rows(home)
        // Rex was added first and takes row 0; its border color differs from Tom's in row 1.
        assertEquals(Color.parseColor("#ff9f37"), border(list, 0))
        assertEquals(Color.parseColor("#757679"), border(list, 1))

        // Hands a power-off alert for Rex straight to the messaging service. The chooser's first
        // row then takes the color that the second row had.
        Robolectric.setupService(FirebaseNotificationService::class.java).onMessageReceived(RemoteMessage(mapOf(
            "alertType" to "power", "deviceId" to rex._id!!, "deviceName" to "Rex", "battery" to "40", "isPowerOff" to "true",
            "latitude" to "32.7", "longitude" to "-117.1", "alertCount" to "0"), "Power", "Rex is off"))
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertEquals(Color.parseColor("#757679"), border(rows(home), 0))

        // Drops any starts queued so far, so each started() below reads only what its own click
        // opened.
        shadowOf(home).clearNextStartedActivities()
        // The activity-level view with this id opens DeviceActivity, while the same id inside row
        // 0 opens the dashboard below.
        home.click(R.id.manageIV)
        assertEquals(DeviceActivity::class.java.name, started(home))
        home.click(R.id.navHeader)
        assertEquals(ProfileActivity::class.java.name, started(home))
        list.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<View>(R.id.manageIV).performClick()
        val open = shadowOf(home).nextStartedActivity
        assertEquals(TrackerActivity::class.java.name, open.component!!.className)
        assertEquals(rex._id, open.getStringExtra("deviceId"))
        // Opening a row also stores that tracker as the default device.
        assertEquals(rex._id, Utils.getDefaultDeviceId(app))
        // The tracker replies carry their success flag under the key that the other replies use.
        assertTrue(Utils.RestClient().getDevices(token).execute().body()!!.isSuccess)
        assertTrue(Utils.RestClient().getDeviceHistory(rex.imei!!, "5", token).execute().body()!!.isSuccess)
    }

    @Test
    fun theChooserRetriesAfterAnErrorAndSignsOutOnA401() {
        api.signedIn(app)
        // With the server stopped, the chooser's request fails and it shows its error panel.
        api.server.stop()
        val home = Robolectric.buildActivity(ChooseTrackerActivity::class.java).setup().get()
        waitUntil { home.findViewById<View>(R.id.manageDeviceError)!!.visibility == View.VISIBLE }
        assertEquals("Operation failed.", home.text(R.id.manageDeviceErrorTxt))
        // A new server on the same port, which the app's base URL names, started from the data
        // file alone; the test expects it to reject the earlier token with a 401.
        api.server = TrackerServer(File("stubs/server/tracker-data.json")).start(TestServer.port)
        home.click(R.id.manageDeviceErrorBtn)
        waitUntil { shadowOf(home).peekNextStartedActivity() != null }
        assertEquals(LoginActivity::class.java.name, started(home))
        assertEquals(app.getString(R.string.error_session), ShadowToast.getTextOfLatestToast())
        assertNull(Utils.getToken(app))
    }

    @Test
    fun theDashboardShowsTheCardTheStepsAndTheSafeZonePrompt() {
        val token = api.signedIn(app)
        val rex = api.tracker(token)
        val board = dashboard(rex._id!!)
        assertEquals("Rex", board.text(R.id.trackerName))
        assertEquals("80 %", board.text(R.id.trackerBatteryTxt))
        assertEquals("100 Harbor Street", board.text(R.id.trackerLocation))
        assertEquals("Status : " + app.getString(R.string.no_safe_zone), board.text(R.id.trackerStatusTxt))
        // Steps arrive by a request of their own after the card is filled, so they need a second
        // wait.
        waitUntil { board.text(R.id.trackerStepsTxt) == "4200" }
        assertEquals("21", board.text(R.id.trackerCaloriesTxt))

        val chart = board.findViewById<BarChart>(R.id.trackerProgressGraph)!!
        assertEquals(7, chart.data.dataSets[0].entryCount)
        // The view port is computed from the chart's width when it is touched, so the chart needs
        // a size first.
        chart.layout(0, 0, 700, 400)
        // The chart's content runs from 90 px to 700 − 16 = 684 px, which is 594 px wide, over the
        // range −0.5 to 6.5 for seven bars. At 6.5/7 of the way across, 90 + 551.6 = 641.6 px, the
        // value is 6, the last bar.
        val x = chart.viewPortHandler.let { 90f + 6.5f / 7 * (700 - 16 - 90) }
        chart.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, 200f, 0))
        // The marker's text is set only while drawing, so the chart is drawn onto a bitmap before
        // the text is read.
        chart.draw(Canvas(Bitmap.createBitmap(700, 400, Bitmap.Config.ARGB_8888)))
        assertEquals("4200 Steps", chart.marker.findViewById<TextView>(R.id.marker_tv).text.toString())

        assertEquals(View.VISIBLE, board.findViewById<View>(R.id.safeZoneParent)!!.visibility)
        // The prompt stays hidden on a second dashboard for the same tracker, so the "ask later"
        // choice outlives the screen.
        board.click(R.id.safeZoneDialogAskLater)
        assertEquals(View.GONE, board.findViewById<View>(R.id.safeZoneParent)!!.visibility)
        val again = dashboard(rex._id!!)
        assertEquals(View.GONE, again.findViewById<View>(R.id.safeZoneParent)!!.visibility)

        // Each click below is followed by one started() call, which consumes one intent, so the
        // checks stay in step with the clicks.
        shadowOf(again).clearNextStartedActivities()
        again.click(R.id.trackerLocationLayout)
        assertEquals(LocationActivity::class.java.name, started(again))
        again.click(R.id.trackerAlerts)
        assertEquals(AlertsActivity::class.java.name, started(again))
        again.click(R.id.trackerManageDevice)
        assertEquals(DeviceInfoActivity::class.java.name, started(again))
        again.click(R.id.trackerProgressEdit)
        assertEquals(ReportActivity::class.java.name, started(again))
    }

    @Test
    fun leavingTheDashboardBeforeItsAnswerDropsTheAnswer() {
        val token = api.signedIn(app)
        val rex = api.tracker(token)
        // The stand-in answers under its own lock, so holding it keeps the answers back until the screen is gone.
        synchronized(api.server) {
            // The whole lifecycle up to destroy runs while the lock is held, so the answer can be
            // sent only after the screen is gone.
            Robolectric.buildActivity(TrackerActivity::class.java, Intent(app, TrackerActivity::class.java).putExtra("deviceId", rex._id))
                .setup().pause().stop().destroy()
        }
        // An answer handed to the destroyed screen would load the tracker's picture there and throw.
        settle()
    }

    @Test
    fun theFirmwarePanelComesFirstAndTheStepErrorRetries() {
        val token = api.signedIn(app)
        val tom = api.tracker(token, "358240052222220", "D4E5", "Tom")
        // With a firmware update flagged, the firmware panel shows first and the safe-zone prompt
        // waits until that panel is closed.
        Utils.RestClient().updateFirmware(token, tom.imei).execute()
        val board = dashboard(tom._id!!)
        assertEquals(View.VISIBLE, board.findViewById<View>(R.id.fotaParent)!!.visibility)
        assertEquals(View.GONE, board.findViewById<View>(R.id.safeZoneParent)!!.visibility)
        board.click(R.id.fotaDialogClose)
        assertEquals(View.VISIBLE, board.findViewById<View>(R.id.safeZoneParent)!!.visibility)

        val empty = api.tracker(token, "358240053333330", "G7H8", "Kit")
        val other = dashboard(empty._id!!)
        waitUntil { other.findViewById<View>(R.id.trackerProgressError)!!.visibility == View.VISIBLE }
        assertEquals("No Data Available", other.text(R.id.trackerProgressErrorTxt))
        // A retry shows the progress view while it asks again, and the same empty answer brings
        // the error back.
        other.findViewById<View>(R.id.trackerProgressErrorBtn)!!.performClick()
        assertEquals(View.VISIBLE, other.findViewById<View>(R.id.trackerProgress)!!.visibility)
        waitUntil { other.findViewById<View>(R.id.trackerProgressError)!!.visibility == View.VISIBLE }
    }

    @Test
    fun theDashboardLeavesForAGoneTrackerAndOffersARetryWhenRemoved() {
        val token = api.signedIn(app)
        // An id the server does not know sends the dashboard back to the chooser.
        val gone = Robolectric.buildActivity(TrackerActivity::class.java,
            Intent(app, TrackerActivity::class.java).putExtra("deviceId", "no-such-tracker")).setup().get()
        waitUntil { shadowOf(gone).peekNextStartedActivity() != null }
        assertEquals(ChooseTrackerActivity::class.java.name, started(gone))

        // Rex belongs to a second account, olga, and the invitation names the signed-in user's
        // email; no acceptance is sent.
        val owner = api.account("olga").token!!
        val rex = api.tracker(owner)
        Utils.RestClient().sendInvite(owner, InviteModel(rex._id, "owner@example.com", "Me", rex.name)).execute()
        val removed = Robolectric.buildActivity(TrackerActivity::class.java,
            Intent(app, TrackerActivity::class.java).putExtra("deviceId", rex._id)).setup().get()
        waitUntil { dialogMessage() != null }
        assertEquals(app.getString(R.string.error_server), dialogMessage())
        assertEquals("", removed.text(R.id.trackerName))
    }

    @Test
    fun weightAndGoalAreCheckedThenSent() {
        val token = api.signedIn(app)
        val rex = api.tracker(token)
        val intent = Intent(app, ReportActivity::class.java).putExtra("imei", rex.imei).putExtra("weight", "0")
            .putExtra("weightType", "kg").putExtra("goal", 0)
        val report = Robolectric.buildActivity(ReportActivity::class.java, intent).setup().get()
        val weightError = { report.findViewById<TextInputLayout>(R.id.input_layout_weight)!!.error?.toString() }
        // 1 kg is under the kilogram minimum and 136 kg is over its maximum.
        report.type(R.id.weight_et, "1")
        report.click(R.id.done_btn_ar)
        assertEquals(app.getString(R.string.weight_kg_min), weightError())
        report.type(R.id.weight_et, "136")
        report.click(R.id.done_btn_ar)
        assertEquals(app.getString(R.string.weight_kg_max), weightError())
        // Eleven digits do not fit in an Int, yet the check still answers with the maximum
        // message.
        report.type(R.id.weight_et, "99999999999")
        report.click(R.id.done_btn_ar)
        assertEquals(app.getString(R.string.weight_kg_max), weightError())
        report.type(R.id.weight_et, "136")
        // In pounds, 136 passes, which leaves only the goal error; the goal still holds the 0 the
        // screen opened with.
        report.click(R.id.reportPound)
        report.click(R.id.done_btn_ar)
        assertNull(weightError())
        assertEquals(app.getString(R.string.error_goal), report.findViewById<TextInputLayout>(R.id.input_layout_goal)!!.error)
        report.type(R.id.goal_et, "99999999999")
        report.click(R.id.done_btn_ar)
        assertEquals(app.getString(R.string.error_goal), report.findViewById<TextInputLayout>(R.id.input_layout_goal)!!.error)
        report.click(R.id.reportKilo)
        report.type(R.id.weight_et, "70")
        report.type(R.id.goal_et, "8000")
        report.click(R.id.done_btn_ar)
        waitUntil { report.isFinishing }
        assertEquals("Updated Successfully", ShadowToast.getTextOfLatestToast())
        val saved = Utils.RestClient().deviceDetails(token, rex._id).execute().body()!!.data!!
        // The 70 kg typed comes back as 154, which matches 70 × 2.2046 = 154.3 cut to a whole
        // number, while weightType stays kg.
        assertEquals(154, saved.weight)
        assertEquals(8000, saved.goal)
        assertEquals("kg", saved.weightType)
    }

    @Test
    fun alertsAreListedAndOnlyTheOwnerClearsThem() {
        val token = api.signedIn(app)
        val rex = api.tracker(token)
        // The alert screen takes the tracker's details as JSON in the data extra.
        val data = Intent(app, AlertsActivity::class.java).putExtra("data", com.google.gson.Gson().toJson(
            Utils.RestClient().deviceDetails(token, rex._id).execute().body()!!.data))
        val alerts = Robolectric.buildActivity(AlertsActivity::class.java, data).setup().get()
        waitUntil { alerts.findViewById<RecyclerView>(R.id.alertsList)!!.adapter?.itemCount == 3 }
        val list = alerts.findViewById<RecyclerView>(R.id.alertsList)!!
        list.measure(0, 0); list.layout(0, 0, 800, 1600)
        val first = list.findViewHolderForAdapterPosition(0)!!.itemView
        assertEquals("Rex left the safe zone Home", first.findViewById<TextView>(R.id.alertTitle).text.toString())
        // Three-letter month, two-digit day and four-digit year joined by dashes, then two spaces,
        // then a 12-hour clock with AM or PM.
        assertTrue(first.findViewById<TextView>(R.id.alertTime).text.matches(Regex("[A-Z][a-z]{2}-\\d\\d-\\d{4}  \\d\\d:\\d\\d:\\d\\d [AP]M")))
        alerts.click(R.id.alertsClear)
        waitUntil { alerts.isFinishing }

        // Reopening with the same extra finds no alerts, so the clear step removed them on the
        // server, not only on screen.
        val again = Robolectric.buildActivity(AlertsActivity::class.java, data).setup().get()
        waitUntil { again.findViewById<View>(R.id.alertsError)!!.visibility == View.VISIBLE }
        assertEquals("No alerts received yet", again.text(R.id.alertsError))

        // With another email stored, the user is no longer taken for the owner, so ownership is
        // judged against the stored email.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("email", "someone@example.com").apply()
        val member = Robolectric.buildActivity(AlertsActivity::class.java, data).setup().get()
        assertEquals(View.GONE, member.findViewById<View>(R.id.alertsClear)!!.visibility)
    }

    @Test
    fun aRowReusedForAnAlertWithoutAPictureKeepsTheLauncherIcon() {
        val dog = System.getProperty("tracker.server") + "users/pictures/dog"
        val adapter = AlertAdapter(listOf(AlertResponseModel.Data("1", "Rex", null, dog), AlertResponseModel.Data("2", "Tom", null, null)))
        // One holder is bound twice below, as a RecyclerView does when it reuses a row.
        val holder = adapter.onCreateViewHolder(android.widget.FrameLayout(app), 0)
        // The picture's answer is held back until the row shows the alert without one.
        synchronized(api.server) {
            adapter.onBindViewHolder(holder, 0)
            adapter.onBindViewHolder(holder, 1)
        }
        // Gives the held picture answer two seconds to arrive after the lock is released.
        settle(2000)
        // The row must keep Tom's launcher icon, so Rex's late picture must not land on the reused
        // row.
        assertEquals(R.mipmap.ic_launcher_round, shadowOf(holder.alertIv.drawable).createdFromResId)
    }

    @Test
    fun theRestartNoticeCloses() {
        // Both the button and the close control finish the notice.
        val notice = Robolectric.buildActivity(RestartDialogActivity::class.java).setup().get()
        notice.click(R.id.restartDialogBtn)
        assertTrue(notice.isFinishing)
        val other = Robolectric.buildActivity(RestartDialogActivity::class.java).setup().get()
        other.click(R.id.restartDialogClose)
        assertTrue(other.isFinishing)
    }
}
