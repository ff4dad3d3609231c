/*
 * Builds one list row per Wi-Fi entry, showing its name and MAC address beside a checkbox. The
 * checkbox state comes from the parallel selection list at the same index. The status flag decides
 * whether that checkbox is shown, and each call inflates a fresh row without reusing convertView.
 */
package com.evritix.tracker.ui.device.safezone.adapter

import android.annotation.SuppressLint
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.CheckBox

import androidx.appcompat.widget.AppCompatTextView

import com.evritix.tracker.R
import com.evritix.tracker.ui.device.info.models.WifiListBean

class SafeZoneWifiAdapter(
    val context: Context, private val mStatus: Boolean?,
    private val mData: MutableList<WifiListBean>,
    private val mSelected: MutableList<Boolean>

) :
    BaseAdapter() {

    override fun getCount(): Int {
        return mData.size
    }

    override fun getItem(position: Int): Any? {
        return null
    }

    override fun getItemId(position: Int): Long {
        return 0
    }

    @SuppressLint("ViewHolder", "InflateParams")
    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        val rowView = LayoutInflater.from(context).inflate(
            R.layout.item_safezone_wifi, null, true
        )
        val wifiName = rowView.findViewById<AppCompatTextView>(R.id.safezoneWifiName)
        val wifiAddress = rowView.findViewById<AppCompatTextView>(R.id.safezoneWifiAddress)
        val wifiCheckbox = rowView.findViewById<CheckBox>(R.id.safezoneWifiCheckbox)
        val wifiData = mData[position]
        wifiName.text = wifiData.name
        wifiAddress.text = wifiData.macAddress
        // When the flag is false, the checkbox keeps whatever visibility the row layout declares.
        if (mStatus!!) {
            wifiCheckbox.visibility = View.VISIBLE
        }
        // The checked state is set even when the checkbox stays hidden. mSelected is read at the
        // same index as mData, so it needs at least getCount() entries.
        wifiCheckbox.isChecked = mSelected[position]
        return rowView
    }
}
