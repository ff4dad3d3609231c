/*
 * Lists BluetoothDeviceModel entries in a RecyclerView, one item_bluetooth_device row per entry,
 * and reports taps by row position to an optional listener. Each Holder looks up its three text
 * views once. bind fills them from the entry at the bound position, and a null list counts as
 * empty.
 */
package com.evritix.tracker.ui.device.add.adapters

import android.annotation.SuppressLint
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView
import com.evritix.tracker.R
import com.evritix.tracker.ui.device.add.models.BluetoothDeviceModel

class BluetoothDevicesAdapter(private val mData: List<BluetoothDeviceModel>?, private val mListener: OnBleDeviceAdapterListener?) : RecyclerView.Adapter<BluetoothDevicesAdapter.Holder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_bluetooth_device, parent, false)
        return Holder(view)
    }

    override fun onBindViewHolder(holder: Holder, position: Int) {
        holder.bind(position)
    }

    override fun getItemCount(): Int {
        // A null list reports zero rows, so RecyclerView asks for no rows and bind never reads
        // mData.
        return mData?.size ?: 0
    }

    inner class Holder(itemView: View) : RecyclerView.ViewHolder(itemView), View.OnClickListener {

        private val deviceAddress: AppCompatTextView = itemView.findViewById(R.id.bluetoothDeviceId_tv)
        private val deviceName: AppCompatTextView = itemView.findViewById(R.id.bluetoothDeviceName_tv)
        private val deviceImei: AppCompatTextView = itemView.findViewById(R.id.bluetoothDeviceImei_tv)
        /**
         * Holds the position last passed to bind so onClick can report which row was tapped. It is
         * overwritten each time the holder is reused for another row.
         */
        var pos = 0

        init {
            itemView.setOnClickListener(this)
        }

        @SuppressLint("SetTextI18n")
        fun bind(pos: Int) {
            this.pos = pos
            val item = mData!![pos]
            val bluetoothDevice = item.bluetoothDevice
            val deviceNameData = item.name

            // A null or empty name falls back to the unknown_device string rather than leaving the
            // row blank.
            if (deviceNameData != null && deviceNameData.isNotEmpty())
                deviceName.text = deviceNameData
            else
                deviceName.setText(R.string.unknown_device)

            // Falls back to "NA" when the model has no BluetoothDevice, but the next line hides
            // this view in every case.
            deviceAddress.text = bluetoothDevice?.address ?: "NA"
            deviceAddress.visibility = View.GONE
            // Builds the label by joining the prompt_imei string, ": " and the item's imei.
            deviceImei.text = deviceImei.context.resources.getString(R.string.prompt_imei) + ": " + item.imei
        }

        override fun onClick(v: View) {
            // Only the position is passed, so the listener must look it up in the same list this
            // adapter was given.
            mListener?.onBleDeviceAdapter(pos)
        }
    }

    interface OnBleDeviceAdapterListener {
        fun onBleDeviceAdapter(position: Int)
    }
}
