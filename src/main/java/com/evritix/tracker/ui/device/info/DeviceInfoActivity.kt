/*
 * Hosts the device management screen for one device passed as JSON in the launching intent.
 * onCreate parses that JSON into dataBean, keeps the raw string in dataModel, sets up the toolbar,
 * then hands the same raw string to DeviceManageFragment. Fragments drive the activity back
 * through InfoInterface: title changes, menu visibility, back and close. The SOS menu item posts
 * an alert for the parsed device's imei and reports the outcome in a toast.
 */
package com.evritix.tracker.ui.device.info

import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.widget.Toast
import androidx.appcompat.app.ActionBar
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import com.evritix.tracker.R
import com.evritix.tracker.network.APIService
import com.evritix.tracker.ui.BaseActivity
import com.evritix.tracker.ui.device.info.fragments.DeviceManageFragment
import com.evritix.tracker.ui.device.info.interfaces.InfoInterface
import com.evritix.tracker.ui.tracker.models.DeviceModel
import com.evritix.tracker.util.Utils
import com.google.gson.Gson
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class DeviceInfoActivity : BaseActivity(), InfoInterface {
    lateinit var toolbar: Toolbar
    var supportActionBarLayout: ActionBar? = null
    var dataModel: String? = null
    var dataBean: DeviceModel.DataBean? = null
    var menuState = false
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The layout must contain the toolbar and container_fl_login views that setUpToolbar and
        // launchFragment look up.
        setContentView(R.layout.activity_login)
        val deviceModel = Gson()
        // Throws if the intent has no extras; the raw JSON is stored in dataModel before parsing
        // so the fragment can receive the same string.
        dataBean = deviceModel.fromJson(intent.extras!!.getString("data").also { dataModel = it }, DeviceModel.DataBean::class.java)
        setUpToolbar()
        launchFragment()
    }

    private fun launchFragment() {
        val fragment: Fragment = DeviceManageFragment()
        val bundle = Bundle()
        bundle.putString("data", dataModel)
        fragment.setArguments(bundle)
        // Adding this first fragment to the back stack makes it entry one, which onBackPressed
        // treats as the signal to finish instead of popping to an empty container.
        supportFragmentManager.beginTransaction().replace(R.id.container_fl_login, fragment)
                .addToBackStack("manage").commit()
    }

    private fun sendSOS() {
        val apiService: APIService = Utils.RestClient()
        // The imei is concatenated straight into the query string, and dataBean!! throws if the
        // parse yielded null.
        apiService.sendSOS("/devices/sos-alert?imei=" + dataBean!!.imei + "&alertType=sos", Utils.getToken(this)).enqueue(object : Callback<ResponseBody?> {
            override fun onResponse(call: Call<ResponseBody?>, response: Response<ResponseBody?>) {
                Toast.makeText(this@DeviceInfoActivity, if (response.isSuccessful) "SOS sent" else "Operation failed", Toast.LENGTH_SHORT).show()
            }

            override fun onFailure(call: Call<ResponseBody?>, t: Throwable) {
                // Cancelled calls also land in onFailure; they are skipped so no failure toast
                // appears for them.
                if (!call.isCanceled)
                    Toast.makeText(this@DeviceInfoActivity, "Operation failed", Toast.LENGTH_SHORT).show()
            }
        })
    }

    private fun setUpToolbar() {
        toolbar = findViewById(R.id.toolbar)
        setSupportActionBar(toolbar)
        supportActionBarLayout = supportActionBar
        // Kotlin's assert runs only when JVM assertions are enabled, so the safe calls below still
        // guard a null action bar.
        assert(supportActionBarLayout != null)
        supportActionBarLayout?.setDisplayShowHomeEnabled(true)
        supportActionBarLayout?.setDisplayHomeAsUpEnabled(true)
        supportActionBarLayout?.setTitle(getString(R.string.nav_manage_devices))
        toolbar.setNavigationOnClickListener { onBackPressed() }
    }

    override fun onTitleChange(title: String) {
        if (supportActionBar != null) {
            supportActionBar!!.title = title
        }
    }

    override fun onMenuShow(status: Boolean) {
        menuState = status
        // Makes the framework call onCreateOptionsMenu again, which applies the new menuState.
        invalidateOptionsMenu()
    }

    override fun onBack() {
        onBackPressed()
    }

    override fun onClose() {
        finish()
    }

    override fun onBackPressed() {
        // With only the first fragment left, popping would leave an empty screen, so the activity
        // closes instead.
        if (supportFragmentManager.backStackEntryCount == 1) {
            finish()
        } else {
            if (supportFragmentManager.popBackStackImmediate()) {
                if (supportFragmentManager.backStackEntryCount < 0) {
                    super.onBackPressed()
                }
            } else {
                // popBackStackImmediate returns false when nothing was popped, so the default back
                // handling runs.
                super.onBackPressed()
            }
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        val inflater = menuInflater
        inflater.inflate(R.menu.menu_info, menu)
        // The items, SOS among them, show only while the fragment in front has asked for them
        // through onMenuShow.
        if (!menuState) {
            val size = menu.size()
            for (i in 0 until size) {
                val item = menu.getItem(i)
                item.isVisible = false
            }
        }
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            // Other item ids, including the home button, fall through to the superclass.
            R.id.action_sos -> {
                sendSOS()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }
}
