/*
 * Robolectric tests of what LoginActivity shows at launch, depending on the token stored in
 * default shared preferences. The TestServer rule starts a fresh API server for each test. With no
 * token the splash appears, a token the server issued leads to the tracker chooser, and an unknown
 * token is cleared before the screen restarts into the splash.
 */
package com.evritix.tracker

import android.content.Intent
import android.view.View
import androidx.preference.PreferenceManager
import com.evritix.tracker.ui.App
import com.evritix.tracker.ui.tracker.activity.ChooseTrackerActivity
import com.evritix.tracker.ui.tracker.login.LoginActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @get:Rule
    val api = TestServer()

    @Test
    fun withoutSessionTheLauncherShowsTheSplash() {
        val activity = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        assertTrue(RuntimeEnvironment.getApplication() is App)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.loginSplash)!!.visibility)
        assertTrue(activity.findViewById<View>(R.id.loginSplashSignin)!!.isShown)
        assertTrue(activity.findViewById<View>(R.id.loginSplashSignup)!!.isShown)
    }

    @Test
    fun aKnownTokenOpensTheTrackerChooser() {
        val app = RuntimeEnvironment.getApplication()
        api.signedIn(app)
        val activity = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        // The token is checked over the network, so the chooser starts only after that answer
        // reaches the main looper; peek leaves the intent queued for the assertion below.
        waitUntil { shadowOf(activity).peekNextStartedActivity() != null }
        assertEquals(ChooseTrackerActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }

    @Test
    fun anUnknownTokenSignsOutAndShowsTheSplash() {
        val app = RuntimeEnvironment.getApplication()
        // This token was never issued by the server, so the check rejects it.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("token", "forgotten").apply()
        val activity = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        waitUntil { activity.isFinishing }
        assertNull(PreferenceManager.getDefaultSharedPreferences(app).getString("token", null))
        // Sign-out finishes this activity and starts a new one; building LoginActivity from that
        // intent shows where the user lands.
        val restart: Intent = shadowOf(activity).nextStartedActivity
        val again = Robolectric.buildActivity(LoginActivity::class.java, restart).setup().get()
        assertEquals(View.VISIBLE, again.findViewById<View>(R.id.loginSplash)!!.visibility)
    }
}
