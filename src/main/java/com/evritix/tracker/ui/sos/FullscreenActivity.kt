package com.evritix.tracker.ui.sos

import android.os.Bundle
import android.view.WindowManager
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatButton
import com.evritix.tracker.R
import com.evritix.tracker.ui.App

/**
 * The full-screen SOS alert. App knows it is showing from creation until it is closed, so further
 * SOS pushes do not stack more screens.
 */
class FullscreenActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Paired with sosClosed() in onDestroy, which also runs when the screen is recreated.
        App.sosOpened()
        // Keep-screen-on holds the display lit for as long as the alert is shown.
        window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN or WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        setContentView(R.layout.activity_fullscreen)
        findViewById<AppCompatButton>(R.id.sosClose).setOnClickListener { finish() }
    }

    override fun onDestroy() {
        super.onDestroy()
        App.sosClosed()
    }
}
