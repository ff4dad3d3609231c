/*
 * Shows one device's alerts in a dialog-style screen and lets the device owner clear them.
 * onCreate reads the device JSON from the "data" extra, builds the fetch and clear paths, and sets
 * isAdmin when the stored email matches the device owner. initViews then binds the views and
 * starts getAlerts. Both requests run asynchronously through Retrofit enqueue, switching between
 * the progress bar and the list. onDestroy cancels any started call, and the failure callbacks
 * skip cancelled calls.
 */
package com.evritix.tracker.ui.tracker.dialogs

import android.os.Bundle
import android.view.View
import android.widget.ProgressBar
import android.widget.Toast

import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.evritix.tracker.R
import com.evritix.tracker.ui.BaseActivity
import com.evritix.tracker.ui.tracker.adapter.AlertAdapter
import com.evritix.tracker.ui.tracker.models.AlertResponseModel
import com.evritix.tracker.ui.tracker.models.ClearAlertResponseModel
import com.evritix.tracker.ui.tracker.models.DeviceModel
import com.evritix.tracker.util.Utils
import com.google.gson.Gson

import retrofit2.Call
import retrofit2.Callback

class AlertsActivity : BaseActivity(), View.OnClickListener {

    lateinit var recyclerView: RecyclerView
    lateinit var btnClose: AppCompatImageView
    lateinit var errorView: AppCompatTextView
    lateinit var dataPb: ProgressBar
    lateinit var clearAlerts: AppCompatTextView
    /**
     * Parsed from the "data" extra. It stays null when that extra is absent.
     */
    private var dataBean: DeviceModel.DataBean? = null
    private var alertCall: Call<AlertResponseModel>? = null
    private var clearCall: Call<ClearAlertResponseModel>? = null
    private var deviceId: String? = null
    /**
     * Always set by onCreate before initViews, so getAlerts can force-unwrap it.
     */
    private var deviceUrl: String? = null
    /**
     * Only set when the "data" extra exists. That is also the only case where isAdmin can be true,
     * so clearAlerts never sees it null.
     */
    private var clearUrl: String? = null
    /**
     * True only when a non-null stored email equals a non-null owner. It gates both the button's
     * visibility and the click handler.
     */
    private var isAdmin = false


    /**
     * Must run after onCreate has set isAdmin, because the clear listener is attached only for
     * admins.
     */
    private fun initViews() {
        btnClose = findViewById(R.id.manageClose)
        errorView = findViewById(R.id.alertsError)
        btnClose.setOnClickListener(this)
        recyclerView = findViewById(R.id.alertsList)
        dataPb = findViewById(R.id.alertsProgress)
        clearAlerts = findViewById(R.id.alertsClear)
        // For non-admins the button keeps its layout visibility and gets no listener.
        if (isAdmin) {
            clearAlerts.visibility = View.VISIBLE
            clearAlerts.setOnClickListener(this)
        }
        getAlerts()
    }

    private fun getAlerts() {
        dataPb.visibility = View.VISIBLE
        recyclerView.visibility = View.GONE
        alertCall = Utils.RestClient().getAlerts(Utils.getToken(applicationContext), deviceUrl!!)
        alertCall!!.enqueue(object : Callback<AlertResponseModel?> {
            override fun onResponse(call: Call<AlertResponseModel?>, response: retrofit2.Response<AlertResponseModel?>) {
                dataPb.visibility = View.GONE
                recyclerView.visibility = View.VISIBLE
                if (response.isSuccessful) {
                    val model: AlertResponseModel? = response.body()
                    // A null body or null data list is handled the same way as an empty list: a
                    // "No alerts" message, with the clear button hidden.
                    if (model?.data != null) {
                        val beans: List<AlertResponseModel.Data> = model!!.data!!
                        recyclerView.layoutManager = LinearLayoutManager(applicationContext, LinearLayoutManager.VERTICAL, false)
                        val adapter = AlertAdapter(beans)
                        recyclerView.adapter = adapter
                        // The adapter is still attached for an empty list, but the list is then
                        // hidden and the message shown instead.
                        if (beans.isEmpty()) {
                            clearAlerts.visibility = View.GONE
                            errorView.text = ("No alerts received yet")
                            errorView.visibility = View.VISIBLE
                            recyclerView.visibility = View.GONE
                        }
                    } else {
                        clearAlerts.visibility = View.GONE
                        errorView.text = ("No alerts received yet")
                        errorView.visibility = View.VISIBLE
                        recyclerView.visibility = View.GONE
                    }
                } else {
                    // A non-2xx response closes the screen first, then shows the toast.
                    onBackPressed()
                    Toast.makeText(applicationContext, "Data fetch failed.", Toast.LENGTH_SHORT).show()
                }
            }

            override fun onFailure(call: Call<AlertResponseModel?>, t: Throwable) {
                // Calls cancelled in onDestroy skip all UI work, so nothing touches or closes a
                // destroyed screen.
                if (!call.isCanceled) {
                    dataPb.visibility = View.GONE
                    recyclerView.visibility = View.VISIBLE
                    if (!isFinishing) {
                        onBackPressed()
                        Toast.makeText(applicationContext, "Data fetch failed.", Toast.LENGTH_SHORT).show()
                    }
                }
            }
        })
    }


    private fun clearAlerts() {
        dataPb.visibility = View.VISIBLE
        recyclerView.visibility = View.GONE
        clearCall = Utils.RestClient().clearAlerts(Utils.getToken(applicationContext), clearUrl!!)
        clearCall!!.enqueue(object : Callback<ClearAlertResponseModel?> {
            override fun onResponse(call: Call<ClearAlertResponseModel?>, response: retrofit2.Response<ClearAlertResponseModel?>) {
                // Uses INVISIBLE here, unlike GONE in getAlerts, so the progress bar keeps its
                // layout space.
                dataPb.visibility = View.INVISIBLE
                recyclerView.visibility = View.VISIBLE
                if (response.isSuccessful) {
                    val model: ClearAlertResponseModel? = response.body()
                    // Both force-unwraps throw if a successful response has no body or no code.
                    val code: Int? = model!!.code
                    // Code 602 closes the screen. Any other code shows the server's message.
                    if (code!! == 602) {
                        onBackPressed()
                    } else {
                        Toast.makeText(applicationContext, model.message, Toast.LENGTH_SHORT).show()
                    }
                } else {
                    Toast.makeText(applicationContext, "Operation failed.", Toast.LENGTH_SHORT).show()
                }
            }

            override fun onFailure(call: Call<ClearAlertResponseModel?>, t: Throwable) {
                if (!call.isCanceled) {
                    dataPb.visibility = View.INVISIBLE
                    recyclerView.visibility = View.VISIBLE
                    if (!isFinishing) {
                        Toast.makeText(applicationContext, "Operation failed.", Toast.LENGTH_SHORT).show()
                    }
                }
            }
        })
    }

    override fun onClick(v: View) {
        if (v.id == R.id.alertsClear) {
            // isAdmin is checked again, even though non-admins never get this listener attached.
            if (isAdmin) {
                clearAlerts()
            } else {
                Toast.makeText(applicationContext, "Permission Denied", Toast.LENGTH_SHORT).show()
            }
        } else if (v.id == R.id.manageClose) {
            finish()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_alerts)
        // The extra is read twice: once for the null check and once to parse it.
        if (intent.getStringExtra("data") != null) {
            dataBean = Gson().fromJson(intent.getStringExtra("data"), DeviceModel.DataBean::class.java)
            deviceId = dataBean!!._id
            deviceUrl = "/devices/get-alerts?deviceId=" + deviceId!!
            clearUrl = "/devices/clear-alerts?deviceId=" + deviceId!!
            val email = Utils.getEmail(applicationContext)
            if (email != null && dataBean!!.owner != null && email == dataBean!!.owner) {
                isAdmin = true
            }
        } else {
            // Without the extra, the fetch path has no deviceId, and clearUrl stays null.
            deviceId = null
            deviceUrl = "/devices/get-alerts"
        }
        initViews()
    }

    override fun onDestroy() {
        super.onDestroy()
        // isExecuted becomes true once enqueue has run, so only started calls are cancelled.
        if (alertCall != null && alertCall!!.isExecuted) {
            if (alertCall != null) {
                alertCall!!.cancel()
            }
        }
        if (clearCall != null && clearCall!!.isExecuted) {
            if (clearCall != null) {
                clearCall!!.cancel()
            }
        }
    }
}
