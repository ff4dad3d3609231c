/*
 * Lists safe zones by name and forwards taps on a row or its delete button to a listener as the
 * row's position. Each Holder looks up its views once in init, registers itself as the click
 * listener for both, and records the bound position so clicks report the row shown at the time.
 */
package com.evritix.tracker.ui.device.info.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.appcompat.widget.AppCompatImageButton
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView
import com.evritix.tracker.R
import com.evritix.tracker.ui.device.info.models.SafeZoneResponseModel

class SafeZoneAdapter(private val mData: List<SafeZoneResponseModel.DataBean>?,
                      private val mListener: OnZoneAdapterListener?) : RecyclerView.Adapter<SafeZoneAdapter.`Holder`>() {
    override fun getItemCount(): Int {
        // A null or empty list yields zero rows, so bind is never called with a null mData.
        return if (mData == null || mData.isEmpty()) 0 else mData.size
    }

    override fun onBindViewHolder(holder: `Holder`, position: Int) {
        holder.bind(position)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
        val inflater = LayoutInflater.from(parent.context)
        val view = inflater.inflate(R.layout.item_safezone, parent, false)
        return Holder(view)
    }

    interface OnZoneAdapterListener {
        fun onDeleteClick(pos: Int)
        fun onItemClick(pos: Int)
    }

    inner class Holder(itemView: View) : RecyclerView.ViewHolder(itemView), View.OnClickListener {
        /**
         * Set on each bind; the listener receives this value, not a live adapter position.
         */
        var pos = 0
        val safezoneTv: AppCompatTextView
        val safezoneLL: LinearLayout
        val safezoneDel: AppCompatImageButton
        fun bind(pos: Int) {
            this.pos = pos
            safezoneTv.text = mData!![pos].name
        }

        /**
         * Taps are told apart by view id; a null listener silently ignores both.
         */
        override fun onClick(v: View) {
            if (v.id == R.id.itemSafezone) {
                if (mListener != null) {
                    mListener.onItemClick(pos)
                }
            } else if (v.id == R.id.itemSafezoneIv) {
                if (mListener != null) {
                    mListener.onDeleteClick(pos)
                }
            }
        }

        init {
            safezoneTv = itemView.findViewById(R.id.itemSafezoneTxt)
            safezoneLL = itemView.findViewById(R.id.itemSafezone)
            safezoneDel = itemView.findViewById(R.id.itemSafezoneIv)
            safezoneLL.setOnClickListener(this)
            safezoneDel.setOnClickListener(this)
        }
    }

}
