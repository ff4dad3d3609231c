/*
 * Hosts EditDeviceFragment under a toolbar, passing it the "data" string from the launching
 * intent. It also serves as the fragment's InfoInterface, so the fragment can trigger back
 * navigation and retitle the toolbar. The first fragment is added to the back stack under "edit",
 * so the back key pops fragments and closes the activity once the stack is empty.
 */
package com.evritix.tracker.ui.device.edit

import android.os.Bundle
import android.widget.Toast

import androidx.appcompat.app.ActionBar
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment

import com.evritix.tracker.R
import com.evritix.tracker.ui.BaseActivity
import com.evritix.tracker.ui.device.edit.fragments.EditDeviceFragment
import com.evritix.tracker.ui.device.info.interfaces.InfoInterface

class EditDeviceActivity : BaseActivity(), InfoInterface {

    var supportActionBarLayout: ActionBar? = null
    lateinit var toolbar: Toolbar

    /**
     * To get  theCurrent Fragment from activity
     */
    private val currentFragment: String?
        get() {
            val fragment = supportFragmentManager.getBackStackEntryAt(supportFragmentManager.backStackEntryCount - 1)
            return fragment.name
        }


    /**
     * Method for setting up the lonely toolbar
     */
    private fun setUpToolbar() {
        toolbar = findViewById(R.id.toolbar)
        setSupportActionBar(toolbar)
        supportActionBarLayout = supportActionBar
        assert(supportActionBarLayout != null)
        supportActionBarLayout?.title = getString(R.string.title_customisation)
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back)
        toolbar.setNavigationOnClickListener { onBackPressed() }

    }

    override fun onBack() {
        onBackPressed()
    }

    override fun onClose() {

    }

    override fun onMenuShow(status: Boolean) {
    }

    /**
     * Writes to the toolbar directly, replacing the title set in setUpToolbar.
     */
    override fun onTitleChange(title: String) {
        toolbar.title = title
    }

    /**
     * If nothing could be popped, the default back runs. If a pop has emptied the stack, the
     * default back also runs, so leaving the first "edit" fragment closes the activity in one
     * press instead of showing an empty container.
     */
    override fun onBackPressed() {
        if (!supportFragmentManager.popBackStackImmediate()) {
            super.onBackPressed()
        } else {
            if (supportFragmentManager.backStackEntryCount <= 0) {
                super.onBackPressed()
            }
        }

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_device)
        val extras = intent.extras
        setUpToolbar()
        // The "data" string is passed on to EditDeviceFragment unchanged. Without extras there is
        // nothing to edit, so the activity closes. A recreated activity keeps its restored back
        // stack.
        if (extras != null) {
            // A missing "data" extra is passed on as null.
            var data = extras.getString("data")
            val fragment: Fragment = EditDeviceFragment()
            val bundle = Bundle()
            bundle.putString("data", data)
            fragment.arguments = bundle
            if (savedInstanceState == null) supportFragmentManager.
                    beginTransaction().
                    replace(R.id.container_fl_device, fragment).
                    addToBackStack("edit").
                    commit()
        } else {
            Toast.makeText(applicationContext, "Something wen't wrong", Toast.LENGTH_SHORT).show()
            finish()
        }
    }
}
