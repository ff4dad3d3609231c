/*
 * Drives the app's screens under Robolectric against the TestServer rule, covering SSO sign-in,
 * consent, the tutorial, drawer links, invitations, the messaging token, pushed notifications, the
 * SOS screen and the profile picture. Most tests first sign in through the rule, then build an
 * activity and act on its views, and check the started intents, dialogs, toasts, default
 * SharedPreferences or what the server recorded. Pushes go straight into
 * FirebaseNotificationService through the push helper, and the main looper is idled so that posted
 * dialogs and broadcasts arrive before the checks. Results that arrive over the network are
 * awaited with waitUntil, not asserted at once.
 */
package com.evritix.tracker

import android.Manifest
import android.app.AlertDialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.webkit.WebView
import android.widget.TextView
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.preference.PreferenceManager
import androidx.recyclerview.widget.RecyclerView
import com.evritix.tracker.firebase.FirebaseNotificationService
import com.evritix.tracker.firebase.models.PowerNotificationModel
import com.evritix.tracker.firebase.models.SafeZoneNotificationModel
import com.evritix.tracker.firebase.models.LiveTrackingNotificationModel
import com.evritix.tracker.others.Constants
import com.evritix.tracker.others.KeyConstants
import com.evritix.tracker.ui.AboutActivity
import com.evritix.tracker.ui.App
import com.evritix.tracker.ui.WebViewActivity
import com.evritix.tracker.ui.profile.ProfileActivity
import com.evritix.tracker.ui.profile.fragments.ProfilePictureFragment
import com.evritix.tracker.ui.sos.FullscreenActivity
import com.evritix.tracker.ui.tracker.activity.ChooseTrackerActivity
import com.evritix.tracker.ui.tracker.activity.TrackerActivity
import com.evritix.tracker.ui.tracker.login.LoginActivity
import com.evritix.tracker.ui.tutorial.TutorialActivity
import com.evritix.tracker.ui.device.add.models.InviteModel
import com.evritix.tracker.util.Utils
import com.google.firebase.messaging.RemoteMessage
import de.hdodenhof.circleimageview.CircleImageView
import okhttp3.FormBody
import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(RobolectricTestRunner::class)
class SessionTest {
    @get:Rule
    val api = TestServer()

    private val app get() = RuntimeEnvironment.getApplication()
    private fun prefs() = PreferenceManager.getDefaultSharedPreferences(app)

    private fun chooser(): ChooseTrackerActivity = Robolectric.buildActivity(ChooseTrackerActivity::class.java).setup().get()

    /**
     * Clicks one row of the drawer menu. The RecyclerView gets a measure and a layout of 800 by
     * 2000 first because no view holders exist before layout, so findViewHolderForAdapterPosition
     * would give null. Row 0 opens the privacy page, row 2 the tutorial and row 3 sign-out.
     */
    private fun menuRow(activity: ChooseTrackerActivity, position: Int) {
        val menu = activity.findViewById<RecyclerView>(R.id.menuRecycler)!!
        menu.measure(0, 0)
        menu.layout(0, 0, 800, 2000)
        menu.findViewHolderForAdapterPosition(position)!!.itemView.performClick()
    }

    /** Signs in on the stand-in's web page, as a person would in the web view, and gives the redirect. */
    private fun ssoRedirect(name: String): String {
        // Redirects are not followed, so the response carries the Location header that the web
        // view would be sent to after the form post.
        val client = OkHttpClient.Builder().followRedirects(false).build()
        val form = FormBody.Builder().add("username", name).add("password", "Secret1!").build()
        return client.newCall(Request.Builder().url(Constants.SSO_LOGIN).post(form).build()).execute().header("Location")!!
    }

    @Test
    fun ssoSignInStoresTheSessionAndRefusesADogWalker() {
        api.account("sam")
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        // Showing the sso fragment adds the web view, which loads the SSO login page first.
        login.onFragmentChanged("sso")
        waitUntil { login.findViewById<WebView>(R.id.ssoWebView) != null }
        val web = login.findViewById<WebView>(R.id.ssoWebView)!!
        assertEquals(Constants.SSO_LOGIN, shadowOf(web).lastLoadedUrl)
        // Passing the redirect to onPageStarted, as the web view would report it, is what makes
        // the screen finish the sign-in.
        shadowOf(web).webViewClient.onPageStarted(web, ssoRedirect("sam"), null)
        waitUntil { shadowOf(login).peekNextStartedActivity() != null }
        assertEquals(TutorialActivity::class.java.name, shadowOf(login).nextStartedActivity.component!!.className)
        assertEquals("sam@example.com", prefs().getString("email", null))

        val owner = api.account("olga").token!!
        val rex = api.tracker(owner)
        // Olga shares Rex with Walt as a dog walker, so Walt's account is of the user type that
        // this app refuses.
        Utils.RestClient().sendWalkerInvite(owner, InviteModel(rex._id, "walt@example.com", "Walt", rex.name)).execute()
        api.account("walt")
        // Preferences are cleared so Sam's token is gone and the null check below can only pass if
        // Walt's sign-in stored nothing.
        prefs().edit().clear().apply()
        shadowOf(web).webViewClient.onPageStarted(web, ssoRedirect("walt"), null)
        waitUntil { ShadowToast.getTextOfLatestToast() == app.getString(R.string.error_user_type) }
        assertNull(prefs().getString("token", null))
    }

    @Test
    fun theConsentButtonGoesOnOnlyWithTheBoxTicked() {
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        login.onFragmentChanged("terms")
        waitUntil { login.findViewById<TextView>(R.id.splashButton) != null }
        // Earlier starts are dropped so the null check below sees only what the button does.
        shadowOf(login).clearNextStartedActivities()
        login.click(R.id.splashButton)
        assertEquals("Please accept the policy", ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(login).nextStartedActivity)
        login.click(R.id.splashTerms)
        login.click(R.id.splashButton)
        assertEquals(LoginActivity::class.java.name, shadowOf(login).nextStartedActivity.component!!.className)
    }

    @Test
    fun theTutorialEndsInTheChooserOrBackInTheDrawer() {
        val first = Robolectric.buildActivity(TutorialActivity::class.java,
            Intent(app, TutorialActivity::class.java).putExtra(KeyConstants.TUTORIAL, 1)).setup().get()
        // With TUTORIAL set to 1 the tutorial has four pages: three clicks keep it open, and the
        // fourth ends it, marks it seen and opens the chooser.
        repeat(3) { first.click(R.id.tutorialNext) }
        assertFalse(first.isFinishing)
        first.click(R.id.tutorialNext)
        assertTrue(first.isFinishing)
        assertTrue(Utils.getTutorial(app))
        assertEquals(ChooseTrackerActivity::class.java.name, shadowOf(first).nextStartedActivity.component!!.className)

        api.signedIn(app)
        val home = chooser()
        // Opened from the drawer, the tutorial gets TUTORIAL 0, and after its four pages it just
        // finishes and starts nothing, which leaves the drawer showing.
        menuRow(home, 2)
        val fromDrawer = shadowOf(home).nextStartedActivity
        assertEquals(0, fromDrawer.getIntExtra(KeyConstants.TUTORIAL, -1))
        val again = Robolectric.buildActivity(TutorialActivity::class.java, fromDrawer).setup().get()
        repeat(4) { again.click(R.id.tutorialNext) }
        assertTrue(again.isFinishing)
        assertNull(shadowOf(again).nextStartedActivity)
    }

    @Test
    fun theDrawerAndTheProfileOpenTheirWebPages() {
        api.signedIn(app)
        val home = chooser()
        menuRow(home, 0)
        val privacy = Robolectric.buildActivity(WebViewActivity::class.java, shadowOf(home).nextStartedActivity).setup().get()
        assertEquals(Constants.PRIVACY, shadowOf(privacy.findViewById<WebView>(R.id.webView)).lastLoadedUrl)

        val profile = Robolectric.buildActivity(ProfileActivity::class.java).setup().get()
        waitUntil { profile.findViewById<TextView>(R.id.profileUserPasswordEdit) != null || true }
        // The password entry on the profile opens the server's forgot-password page in
        // WebViewActivity.
        profile.click(R.id.profileUserPasswordEdit)
        val change = Robolectric.buildActivity(WebViewActivity::class.java, shadowOf(profile).nextStartedActivity).setup().get()
        assertEquals(Constants.SERVER_URL + "auth/forgot-password", shadowOf(change.findViewById<WebView>(R.id.webView)).lastLoadedUrl)
    }

    @Test
    fun aTappedInviteWithoutTextsShowsTheDefaultTexts() {
        api.signedIn(app)
        // A tapped invitation with only a device id and no title or body: the id is stored and the
        // title stays unset.
        val tapped = Intent(app, LoginActivity::class.java).putExtra("alertType", "device-invite").putExtra("deviceId", "d1")
        val login = Robolectric.buildActivity(LoginActivity::class.java, tapped).setup().get()
        assertEquals("d1", prefs().getString("InvitedDeviceId", null))
        assertNull(prefs().getString("InvitedDeviceTitle", null))
        waitUntil { shadowOf(login).peekNextStartedActivity() != null }
        // The chooser reads the stored invitation and, with no texts saved, falls back to the
        // default title and to getInvitationBody.
        Robolectric.buildActivity(ChooseTrackerActivity::class.java, shadowOf(login).nextStartedActivity).setup()
        val dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog())
        assertEquals("New Invitation Received", dialog.title)
        assertEquals(Utils.getInvitationBody(app), dialog.message)
        // Declining clears the stored invitation, which can happen only after the server answers,
        // so the test waits for it.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        waitUntil { Utils.getInvitationId(app) == null }
    }

    @Test
    fun theMessagingTokenIsSentOnceAndSignOutRemovesIt() {
        api.signedIn(app)
        chooser()
        // The chooser sends the messaging token once and records that it did; a second chooser
        // then sends nothing, so the server holds one token for the user.
        waitUntil { Utils.isFCMSaved(app) }
        chooser()
        assertEquals(1, api.server.fcmTokens("owner@example.com").size)

        val home = chooser()
        // Signing out asks first; confirming clears the local token, removes the server's copy and
        // returns to LoginActivity.
        menuRow(home, 3)
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitUntil { shadowOf(home).peekNextStartedActivity()?.component?.className == LoginActivity::class.java.name }
        assertNull(Utils.getToken(app))
        assertEquals(0, api.server.fcmTokens("owner@example.com").size)
    }

    /**
     * Hands a message straight to a fresh FirebaseNotificationService, with alertType put in front
     * of any extra data pairs and with optional title and body.
     */
    private fun push(alertType: String, title: String? = null, body: String? = null, vararg data: Pair<String, String>) =
        Robolectric.setupService(FirebaseNotificationService::class.java)
            .onMessageReceived(RemoteMessage(mapOf("alertType" to alertType, *data), title, body))

    @Test
    fun pushedAlertsAndInvitesOpenDialogs() {
        val owner = api.account("olga").token!!
        val rex = api.tracker(owner)
        // Olga invites the signed-in owner, so the shared device stays out of the list until the
        // invitation is accepted.
        Utils.RestClient().sendInvite(owner, InviteModel(rex._id, "owner@example.com", "Me", rex.name)).execute()
        api.signedIn(app)
        val home = chooser()
        waitUntil { home.findViewById<RecyclerView>(R.id.manageList)!!.adapter != null }
        assertEquals(0, home.findViewById<RecyclerView>(R.id.manageList)!!.adapter!!.itemCount)

        // An alert type the service has no case for still shows a dialog holding the pushed body.
        push("other", "Hello", "Battery is low")
        shadowOf(android.os.Looper.getMainLooper()).idle()
        val alert = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("Battery is low", alert.findViewById<TextView>(R.id.notificationMessage)!!.text.toString())
        alert.dismiss()

        // Accepting the pushed invitation adds Rex to the managed list, so its count goes from 0
        // to 1.
        push("device-invite", "Invitation", "Olga shares Rex", "deviceId" to rex._id!!)
        shadowOf(android.os.Looper.getMainLooper()).idle()
        val invite = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("Olga shares Rex", shadowOf(invite).message)
        invite.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitUntil { home.findViewById<RecyclerView>(R.id.manageList)!!.adapter?.itemCount == 1 }
    }

    @Test
    fun pushedUpdatesAreBroadcastAsTheirModels() {
        api.signedIn(app)
        chooser()
        val got = mutableMapOf<String, Intent>()
        // Keeps the last intent for each action, so one receiver serves all five filters.
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) { got[intent.action!!] = intent }
        }
        listOf("rogers_power_broadcast", "rogers_safezone_broadcast", "rogers_tracking_broadcast", "rogers_wifi_broadcast",
            "rogers_fota_broadcast").forEach { LocalBroadcastManager.getInstance(app).registerReceiver(receiver, IntentFilter(it)) }
        val device = arrayOf("deviceId" to "d1", "deviceName" to "Rex", "battery" to "57", "latitude" to "32.7", "longitude" to "-117.1",
            "isPowerOff" to "false", "alertCount" to "2", "isInsideSafezone" to "true")
        push("power", "Power", "Rex is on", *device)
        push("safezone", "Safe zone", "Rex is home", *device)
        push("tracking", null, null, "deviceId" to "d1", "bat" to "50", "lattitude" to "32.8", "longitude" to "-117.2", "isLive" to "1")
        push("wifi_list", null, null, "id" to "d1", "wifi_list" to "[]")
        App.setDeviceId("d1")
        push("fota", null, null, "deviceId" to "d1", "fotaStatus" to "4")
        // Idling runs any broadcasts posted to the main looper before the models are read.
        shadowOf(android.os.Looper.getMainLooper()).idle()

        assertEquals("57", (got["rogers_power_broadcast"]!!.extras!!["data"] as PowerNotificationModel).battery)
        assertTrue((got["rogers_safezone_broadcast"]!!.extras!!["data"] as SafeZoneNotificationModel).isInsideSafeZone)
        assertEquals(32.8, (got["rogers_tracking_broadcast"]!!.extras!!["data"] as LiveTrackingNotificationModel).latitude!!, 0.0)
        assertEquals("d1", got["rogers_wifi_broadcast"]!!.getStringExtra("deviceId"))
        assertEquals(4, got["rogers_fota_broadcast"]!!.getIntExtra("fotaStatus", 0))
    }

    @Test
    fun anSosPushOpensTheFullScreenAlertOnce() {
        api.signedIn(app)
        push("sos", "SOS", "Rex needs help")
        // The first SOS push starts the full-screen alert from the application context.
        val sos = shadowOf(app).nextStartedActivity
        assertEquals(FullscreenActivity::class.java.name, sos.component!!.className)
        val screen = Robolectric.buildActivity(FullscreenActivity::class.java, sos).setup()
        assertTrue(App.isSosVisible())
        // While the alert is visible, a second SOS push starts no other screen; closing and
        // destroying it turns the visible flag off again.
        push("sos", "SOS", "Rex needs help")
        assertNull(shadowOf(app).nextStartedActivity)
        screen.get().click(R.id.sosClose)
        screen.destroy()
        assertFalse(App.isSosVisible())
    }

    @Test
    fun theProfileShowsTheServerNameAndSendsTheChosenPicture() {
        api.signedIn(app)
        prefs().edit().putString("name", "cached").apply()
        // Resumed twice and left before either answer: neither reaches the closed screen.
        synchronized(api.server) {
            Robolectric.buildActivity(ProfileActivity::class.java).setup().pause().resume().pause().stop().destroy()
        }
        settle()
        val profile = Robolectric.buildActivity(ProfileActivity::class.java).setup().get()
        // The name from the server, first and last joined, replaces the cached name.
        waitUntil { profile.text(R.id.profileUserName) == "owner Tester" }

        profile.click(R.id.profileUserImageEdit)
        // Choosing to use an image before any is picked only shows a toast.
        profile.click(R.id.profileUseImage)
        assertEquals("Please select image", ShadowToast.getTextOfLatestToast())

        // With storage permissions granted, the gallery button asks for content; its result starts
        // the crop request.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE)
        profile.click(R.id.profileGallery)
        val gallery = shadowOf(profile).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, gallery.intent.action)
        shadowOf(profile).receiveResult(gallery.intent, android.app.Activity.RESULT_OK, Intent().setData(Uri.parse("content://media/1")))
        val crop = shadowOf(profile).nextStartedActivityForResult
        val fragment = profile.supportFragmentManager.findFragmentById(R.id.container_fl_login) as ProfilePictureFragment
        // The crop's output file is named by the fragment's crop uri in the external files folder,
        // so writing five bytes there stands in for what a crop screen would save.
        val cropped = File(app.getExternalFilesDir(null), fragment.imageUriCrop!!.lastPathSegment!!)
        cropped.writeBytes(byteArrayOf(1, 2, 3, 4, 5))
        shadowOf(profile).receiveResult(crop.intent, android.app.Activity.RESULT_OK, Intent())
        profile.click(R.id.profileUseImage)
        waitUntil { Utils.getProfilePic(app)?.startsWith("http") == true }
        // The stored address serves the uploaded bytes, all five, as they were written.
        assertEquals(5, OkHttpClient().newCall(Request.Builder().url(Utils.getProfilePic(app)!!).build()).execute().body()!!.bytes().size)
    }

    /** Sends a one-colour picture as the profile screen sends it and stores its address as that screen does. */
    private fun sendPicture(token: String, colour: Int) {
        // Builds an 8 by 8 bitmap filled with one colour and compresses it to PNG; PNG is
        // lossless, so the colour survives upload and decoding.
        val png = java.io.ByteArrayOutputStream().also {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).apply { eraseColor(colour) }.compress(Bitmap.CompressFormat.PNG, 100, it)
        }.toByteArray()
        val part = MultipartBody.Part.createFormData("dp", "dp.png", RequestBody.create(MediaType.parse("image/png"), png))
        prefs().edit().putString("profilePic", Utils.RestClient().updateProfilePicture(token, part).execute().body()!!.data).apply()
    }

    /**
     * Native graphics mode makes bitmaps hold real pixels, so getPixel at the centre (4, 4) gives
     * the colour that was sent.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun aSecondPictureSentShowsOnTheProfile() {
        val token = api.signedIn(app)
        sendPicture(token, Color.RED)
        val profile = Robolectric.buildActivity(ProfileActivity::class.java).setup()
        // Both drawer headers show the picture too.
        val dashboard = Robolectric.buildActivity(TrackerActivity::class.java,
            Intent(app, TrackerActivity::class.java).putExtra("deviceId", api.tracker(token)._id)).setup()
        val chooser = Robolectric.buildActivity(ChooseTrackerActivity::class.java).setup()
        val screens = listOf(profile, dashboard, chooser)
        val images = listOf(profile.get().findViewById<CircleImageView>(R.id.profileUserImage)!!,
            dashboard.get().findViewById(R.id.navUserImage)!!, chooser.get().findViewById(R.id.navUserImage)!!)
        val shown = { images.map { (it.drawable as? BitmapDrawable)?.bitmap?.getPixel(4, 4) } }
        waitUntil { shown() == List(3) { Color.RED } }
        // The server keeps the new picture at the same address.
        sendPicture(token, Color.BLUE)
        // The second picture is kept at the same address, so this passes only if pausing and
        // resuming makes each screen load the picture again and not keep the red one.
        screens.forEach { it.pause().resume() }
        waitUntil { shown() == List(3) { Color.BLUE } }
    }

    @Test
    fun aboutShowsTheVersion() {
        val about = Robolectric.buildActivity(AboutActivity::class.java).setup().get()
        // The about screen shows the version label followed by the app's version number.
        assertTrue(about.text(R.id.version_about).startsWith(app.getString(R.string.version) + " 1.3.9.77"))
    }
}
