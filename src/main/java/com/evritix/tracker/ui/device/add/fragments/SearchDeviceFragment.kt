/*
 * Scans for nearby Bluetooth LE trackers and lets the user pick one to continue adding it by IMEI.
 * onCreateView builds the views and the shared device list, then checkBluetooth either starts a
 * scan or asks the system to enable Bluetooth, with onActivityResult retrying or skipping. Each
 * scan result is parsed by the scan callback, which appends new trackers to the list the adapter
 * was built with and swaps the radar animation for the list. Lifecycle hooks pause and resume the
 * scan and listen for Bluetooth being switched off, and every exit from the screen goes through
 * the host's OnSearchListener.
 */
package com.evritix.tracker.ui.device.add.fragments

import android.annotation.SuppressLint
import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout

import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.crashlytics.android.Crashlytics
import com.evritix.tracker.R
import com.evritix.tracker.ui.BaseActivity
import com.evritix.tracker.ui.device.add.adapters.BluetoothDevicesAdapter
import com.evritix.tracker.ui.device.add.models.BluetoothDeviceModel
import com.evritix.tracker.util.RadarView
import com.evritix.tracker.util.Utils
import com.evritix.tracker.util.bluetoothUtils.AdParser

import java.util.regex.Pattern

class SearchDeviceFragment : Fragment(), View.OnClickListener {

    private lateinit var skipButton: AppCompatButton
    private lateinit var bluetoothRV: RecyclerView

    private lateinit var blueLogo: AppCompatImageView
    private lateinit var animationView: RadarView
    private lateinit var animationIV: RelativeLayout
    private lateinit var txt1: AppCompatTextView
    private lateinit var txt2: AppCompatTextView

    /**
     * Set in onAttach from the host context, so it is non-null while attached.
     */
    private var listener: OnSearchListener? = null
    /**
     * Created in initViews and handed to the adapter, and the scan callback adds to this same list
     * before calling notifyDataSetChanged.
     */
    private var deviceModels: MutableList<BluetoothDeviceModel>? = null
    private var bLeDeviceListAdapter: BluetoothDevicesAdapter? = null

    private var mBluetoothAdapter: BluetoothAdapter? = null
    /**
     * Set true once a scan starts and not reset anywhere here, so onPause and onResume keep
     * toggling the scan after that.
     */
    private var bluetoothScanning: Boolean = false
    /**
     * Request code passed with the enable-Bluetooth intent and matched in onActivityResult.
     */
    private var REQUEST_ENABLE_BT = 121

    @SuppressLint("NewApi")
    private fun checkBluetooth() {
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter()
        // With Bluetooth on, the scan starts at once; otherwise the result of the system dialog
        // arrives in onActivityResult, which calls this method again.
        if (mBluetoothAdapter?.isEnabled!!) {
            mBluetoothAdapter!!.startLeScan(mLeScanCallback)
            bluetoothScanning = true
        } else {
            val enableBtIntent = Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE)
            startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT)
        }
    }

    /**
     * Must run before checkBluetooth, because the scan callback touches these lateinit views and
     * deviceModels as soon as results arrive.
     */
    private fun initViews(view: View) {
        skipButton = view.findViewById(R.id.search_btn_skip)
        bluetoothRV = view.findViewById(R.id.search_list_devices)
        animationIV = view.findViewById(R.id.search_iv_animation)
        txt1 = view.findViewById(R.id.search_txt1)
        txt2 = view.findViewById(R.id.search_txt2)
        animationView = view.findViewById(R.id.radarView1)

        skipButton.setOnClickListener(this)
        deviceModels = arrayListOf()

        // The radar animation shows until the first tracker is found, and the scan callback then
        // hides it and shows the list.
        animationIV.visibility = View.VISIBLE
        bluetoothRV.visibility = View.GONE

        blueLogo = view.findViewById(R.id.ic_bluetooth)
        Glide.with(blueLogo.context)
                .load(R.drawable.ic_bluetooth_searching)
                .into(blueLogo)


        bLeDeviceListAdapter = BluetoothDevicesAdapter(deviceModels,
                mListener = object : BluetoothDevicesAdapter.OnBleDeviceAdapterListener {
                    // pos indexes deviceModels, the list the adapter was given.
                    override fun onBleDeviceAdapter(pos: Int) {
                        if (deviceModels != null) {
                            val model = deviceModels!![pos]
                            // Only a model with an IMEI moves on; tapping one without an IMEI does
                            // nothing.
                            if (model.imei != null) {
                                val fragment = ManualImeiFragment()
                                val bundle = Bundle()
                                // The chosen model travels as a Parcelable under "newDevice" to
                                // ManualImeiFragment.
                                bundle.putParcelable("newDevice", model)
                                fragment.arguments = bundle
                                // Replacing the container and adding to the back stack lets Back
                                // return to this scan screen.
                                parentFragmentManager
                                        .beginTransaction()
                                        .replace(R.id.container_fl_device, fragment)
                                        .addToBackStack("imei")
                                        .commit()
                            }
                        }
                    }
                })
        bluetoothRV.adapter = bLeDeviceListAdapter
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        try {
            // When the user enables Bluetooth, checkBluetooth runs again and now finds it enabled,
            // so the scan starts. A refusal, or any other request code, leaves the screen through
            // OnScanSkipListener.
            if (requestCode == REQUEST_ENABLE_BT && resultCode == Activity.RESULT_OK) {
                checkBluetooth()
            } else {
                listener?.let {
                    listener!!.OnScanSkipListener()
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The host activity must implement OnSearchListener, or attaching fails with
        // ClassCastException.
        listener = if (context is OnSearchListener) {
            context
        } else {
            throw ClassCastException(
                    "$context must implement SearchDeviceFragment.OnSearchListener")
        }
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.search_btn_skip -> {
                if (listener != null) {
                    listener!!.OnScanSkipListener()
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_find_device, container, false)

        initViews(view)
        checkBluetooth()

        return view
    }

    // Adds each not yet listed tracker whose advertisement carries the expected manufacturer data
    @SuppressLint("NewApi")
    private val mLeScanCallback: BluetoothAdapter.LeScanCallback = BluetoothAdapter.LeScanCallback { device, rssi, scanRecord ->
        val adElements = AdParser.parseAdData(scanRecord)
        var manufacturerData: String? = null
        var rawData: String? = null
        for (i in adElements.indices) {
            val adElement = adElements[i]
            // Only digits are captured, so an element whose value after the colon contains
            // anything else does not match.
            val pattern = Pattern.compile("Manufacturer data \\(manufacturer: 055B\\): (\\d+)")
            val uuidPattern = Pattern.compile("Complete list of 32-bit UUIDs: (\\d+)")
            val matcher = pattern.matcher(adElement.toString())
            val uuidMatcher = uuidPattern.matcher(adElement.toString())
            // Each element is tested against both patterns in turn, and if several elements match,
            // the last one wins.
            when {
                matcher.matches() -> {
                    manufacturerData = matcher.group(1)
                }
                uuidMatcher.matches() -> {
                    rawData = uuidMatcher.group(1)
                }
            }
        }
        // A result is added only if its address is not yet listed and it carried matching
        // manufacturer data. This de-duplicates the repeated advertisements of one device.
        if (!isDeviceExists(deviceModels!!, device.address) && manufacturerData != null) {
            // The UUID value is used only for this crash log line, after hexToASCII turns it into
            // text.
            rawData?.let { Crashlytics.log(Utils.hexToASCII(it.toString())) }
            var name: String? = null
            // The name keeps the last four characters: "123456789" gives "PinTrac-6789", while
            // "123" stays "PinTrac-123".
            if (manufacturerData.length > 4) {
                val imei = manufacturerData.substring(manufacturerData.length - 4)
                name = "PinTrac-$imei"
            } else {
                name = "PinTrac-$manufacturerData"
            }
            deviceModels!!.add(BluetoothDeviceModel(device, manufacturerData, name))

            // The list has no layout manager until the first tracker arrives, and a new one is
            // assigned on each addition.
            bluetoothRV.layoutManager = LinearLayoutManager(context)
            bLeDeviceListAdapter!!.notifyDataSetChanged()

            // Hiding the animation and both texts and showing the list switches the screen to the
            // results view.
            animationIV.visibility = View.GONE
            txt1.visibility = View.GONE
            txt2.visibility = View.GONE
            bluetoothRV.visibility = View.VISIBLE
        }
    }

    @SuppressLint("NewApi")
    override fun onPause() {
        super.onPause()
        // Stops only a scan that was started; if Bluetooth was off, checkBluetooth asked to enable
        // it and never began scanning. onResume starts a stopped scan again.
        if (bluetoothScanning)
            mBluetoothAdapter!!.stopLeScan(mLeScanCallback)
        // Pairs with the registration in onResume, so the receiver is only active while the
        // fragment is resumed.
        activity!!.unregisterReceiver(mReceiver)
    }

    override fun onResume() {
        super.onResume()

        (activity as BaseActivity).logFragment(SearchDeviceFragment::class.java.simpleName)
        listener?.let {
            val title = resources.getString(R.string.scan_tracker)
            it.OnToolbarTitleListener(title)
        }
        listener?.OnToolBarNavigationVisible(true)
        // On the first resume the scan checkBluetooth began is already running, so this start
        // does nothing.
        if (bluetoothScanning)
            mBluetoothAdapter!!.startLeScan(mLeScanCallback)

        // Registered on each resume and removed in onPause, so the screen only reacts to Bluetooth
        // state changes while it is visible.
        activity?.registerReceiver(mReceiver, IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED))
    }

    // Leaves the scan screen once Bluetooth is switched off
    private val mReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val action = intent.action

            if (BluetoothAdapter.ACTION_STATE_CHANGED == action) {
                // A broadcast without the extra yields -1, which is not STATE_OFF, so it is
                // ignored.
                val state = intent.getIntExtra(
                        BluetoothAdapter.EXTRA_STATE, -1)
                if (state == BluetoothAdapter.STATE_OFF) {
                    listener?.let {
                        listener!!.OnScanSkipListener()
                    }
                }
            }
        }
    }

    companion object {
        /**
         * Linear search by MAC address. A model with a null bluetoothDevice never matches, and an
         * empty list returns false.
         */
        fun isDeviceExists(deviceModelList: List<BluetoothDeviceModel>, id: String): Boolean {
            deviceModelList.forEach {
                val bluetoothDevice: BluetoothDevice? = it.bluetoothDevice
                if (bluetoothDevice?.address == id)
                    return true
            }
            return false
        }
    }

    /**
     * Implemented by the host activity. OnScanSkipListener covers the skip button, a refused
     * enable request and Bluetooth being switched off.
     */
    interface OnSearchListener {
        fun OnScanSkipListener()
        fun OnToolbarTitleListener(title: String)
        fun OnToolBarNavigationVisible(state: Boolean)
    }

}
