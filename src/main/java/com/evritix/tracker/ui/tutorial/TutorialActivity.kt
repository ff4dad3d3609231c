package com.evritix.tracker.ui.tutorial

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatImageView
import com.evritix.tracker.R
import com.evritix.tracker.others.KeyConstants
import com.evritix.tracker.ui.tracker.activity.ChooseTrackerActivity
import com.evritix.tracker.util.Utils

/**
 * Shows the intro pages one after another. After the last page the tutorial counts as seen and
 * the tracker chooser opens; opened from the drawer (position 0) it goes back instead.
 */
class TutorialActivity : AppCompatActivity() {

    /**
     * Index of the page shown. It is not saved, so a recreated screen starts again at the first
     * page.
     */
    private var page = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_tutorial)
        val position = intent.getIntExtra(KeyConstants.TUTORIAL, 0)
        val pages = Utils.introList
        val image = findViewById<AppCompatImageView>(R.id.tutorialImage)
        image.setImageResource(pages[page])
        findViewById<AppCompatButton>(R.id.tutorialNext).setOnClickListener {
            // Increments before comparing: with three pages, the third click gives 3, which is not
            // below the size, and finishes.
            if (++page < pages.size) {
                image.setImageResource(pages[page])
            } else {
                // Marked as seen before leaving, whichever way the tutorial exits.
                Utils.setTutorial(this)
                if (position != 0) startActivity(Intent(this, ChooseTrackerActivity::class.java))
                finish()
            }
        }
    }
}
