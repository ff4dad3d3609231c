package com.evritix.tracker

import android.view.View
import com.evritix.tracker.ui.App
import com.evritix.tracker.ui.tracker.login.LoginActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class StartTest {

    @Test
    fun withoutSessionTheLauncherShowsTheSplash() {
        val activity = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        assertTrue(RuntimeEnvironment.getApplication() is App)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.loginSplash).visibility)
        assertTrue(activity.findViewById<View>(R.id.loginSplashSignin).isShown)
        assertTrue(activity.findViewById<View>(R.id.loginSplashSignup).isShown)
    }
}
