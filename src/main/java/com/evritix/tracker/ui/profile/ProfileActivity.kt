/*
 * Hosts the profile screen. onCreate installs the toolbar as the action bar, then puts a
 * ProfileFragment into container_fl_login and adds it to the back stack. Fragments call back
 * through InfoInterface: onBack runs this activity's back handling, onClose finishes it, and
 * onTitleChange sets the action bar title. When both requested camera or storage permissions are
 * granted, the result goes to the ProfilePictureFragment in the container.
 */
package com.evritix.tracker.ui.profile

import android.content.pm.PackageManager
import android.os.Bundle
import androidx.appcompat.app.ActionBar
import androidx.appcompat.widget.Toolbar
import com.evritix.tracker.R
import com.evritix.tracker.ui.BaseActivity
import com.evritix.tracker.ui.device.info.interfaces.InfoInterface
import com.evritix.tracker.ui.profile.fragments.ProfileFragment
import com.evritix.tracker.ui.profile.fragments.ProfilePictureFragment
import com.evritix.tracker.util.PermissionUtils

class ProfileActivity : BaseActivity(), InfoInterface  {

    lateinit var toolbar: Toolbar
    var supportActionBarLayout: ActionBar? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)

        setUpToolbar()
        // The toolbar is set up first because the fragment's onResume calls onTitleChange, which
        // writes to the action bar.
        launchFragment()
    }

    private fun launchFragment() {
        val fragment = ProfileFragment()
        supportFragmentManager
            .beginTransaction()
            .replace(R.id.container_fl_login, fragment)
            .addToBackStack("profile")
            .commit()
    }

    private fun setUpToolbar() {
        toolbar = findViewById(R.id.toolbar)
        setSupportActionBar(toolbar)


        supportActionBarLayout = supportActionBar

        assert(supportActionBar != null)
        supportActionBarLayout?.setDisplayShowHomeEnabled(true)
        supportActionBarLayout?.setDisplayHomeAsUpEnabled(true)
        supportActionBarLayout?.title = getString(R.string.nav_profile)

        // The toolbar's up arrow runs the same back logic as the system back button.
        toolbar.setNavigationOnClickListener {
            onBackPressed()
        }
    }

    override fun onBack() {
        onBackPressed()
    }

    override fun onBackPressed() {
        // With one entry, popping would leave the container empty, so the activity finishes
        // instead. For example, after ProfilePictureFragment is opened the count is 2, and back
        // pops to the profile screen.
        if (supportFragmentManager.backStackEntryCount == 1) {
            finish()
        } else if (supportFragmentManager.popBackStackImmediate()) {
            if (supportFragmentManager.backStackEntryCount < 0) {
                super.onBackPressed()
            }
        } else {
            // popBackStackImmediate returns false when it popped nothing, so the default back
            // handling runs.
            super.onBackPressed()
        }
    }

    override fun onClose() {
        finish()
    }

    override fun onMenuShow(status: Boolean) {
    }

    override fun onTitleChange(title: String) {
        supportActionBar?.title = title
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        // Both branches require exactly two results, both granted. A denial or any other number of
        // results does nothing.
        if (requestCode == PermissionUtils.REQUEST_PERMISSION_CAMERA) {
            if (grantResults.size == 2 && grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                // The cast expects the container to hold a ProfilePictureFragment when the result
                // arrives. It yields null only when the container is empty.
                val fragment =
                    supportFragmentManager.findFragmentById(R.id.container_fl_login) as ProfilePictureFragment?
                if (fragment != null) {
                    fragment.requestCameraAction()
                }
            }
        } else if (requestCode == PermissionUtils.REQUEST_PERMISSION_STORAGE) {
            if (grantResults.size == 2 && grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                val fragment =
                    supportFragmentManager.findFragmentById(R.id.container_fl_login) as ProfilePictureFragment?
                if (fragment != null) {
                    fragment.requestGalleryAction()
                }
            }
        }
    }
}
