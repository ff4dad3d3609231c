/*
 * Lists tracked devices as rows, each with a name, a category icon and a circular border whose
 * colour comes from the device's battery, power, update time and safe-zone state. Each holder
 * registers itself once as the icon's click listener and records its position on every bind. A tap
 * on the icon passes that position to an optional listener, so the host can look the device up in
 * its own list.
 */
package com.evritix.tracker.ui.tracker.adapter

import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.evritix.tracker.R
import com.evritix.tracker.ui.tracker.models.DeviceModel
import com.evritix.tracker.util.Utils
import de.hdodenhof.circleimageview.CircleImageView

class DeviceAdapter(
    val mData: List<DeviceModel.DataBean>?,
    val mListener: OnManageListAdapterListener?
) : RecyclerView.Adapter<DeviceAdapter.Holder>() {
    override fun getItemCount(): Int {
        return mData?.size ?: 0
    }

    override fun onBindViewHolder(holder: Holder, position: Int) {
        holder.bind(position)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
        return Holder(
            LayoutInflater.from(parent.context)
                .inflate(R.layout.item_manage_device, parent, false)
        )
    }

    inner class Holder(view: View) :
        RecyclerView.ViewHolder(view), View.OnClickListener {
        val manageIV: CircleImageView = view.findViewById<CircleImageView>(R.id.manageIV)
        val manageTV: AppCompatTextView = view.findViewById<AppCompatTextView>(R.id.manageTV)
        /**
         * Set in bind and read in onClick, so a tap reports the row last bound to this holder.
         */
        var pos: Int = 0

        init {
            // Registered once per holder, since holders are reused across rows and bind only
            // updates pos.
            manageIV.setOnClickListener(this)
        }

        fun bind(pos: Int) {
            this.pos = pos
            val model = mData!![pos]

            val name = model.name
            val picUrl = model.category?.icon
            // The returned string is passed to Color.parseColor, which accepts forms such as
            // #RRGGBB and throws IllegalArgumentException on anything it cannot parse.
            val markerColor = Utils.getMarkerColor(
                model.bat,
                model.isPowerOff,
                model.updatedAt,
                model.isInsideSafeZone,
                model.safezoneCount
            )

            // A missing name shows "NA" rather than keeping a recycled row's old text.
            if (name != null) manageTV.text = name else manageTV.text = "NA"
            manageIV.borderColor = Color.parseColor(markerColor)
            // The pet drawable shows while loading and when the load fails, so a missing or broken
            // icon URL still leaves a picture in the row.
            Glide.with(manageIV.context).load(picUrl)
                .error(R.drawable.ic_tracker_pet)
                .placeholder(R.drawable.ic_tracker_pet)
                .into(manageIV)
        }

        override fun onClick(v: View) {
            if (v.id == R.id.manageIV) {
                mListener?.onDeviceClick(pos)
            }
        }
    }

    /**
     * Implemented by the host screen; receives the adapter position of the tapped device icon.
     */
    interface OnManageListAdapterListener {
        fun onDeviceClick(position: Int)
    }

}
