/*
 * Shows a nullable list of alert records as rows, each with the alert description, a formatted
 * creation time and an optional circular device image. The adapter reports zero rows for a null
 * list, inflates the same row layout for every position and leaves binding to the holder. The
 * holder reads the record at the bound position and fills all three views, resetting the image
 * when a record has none.
 */
package com.evritix.tracker.ui.tracker.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.evritix.tracker.R
import com.evritix.tracker.ui.tracker.models.AlertResponseModel
import com.evritix.tracker.util.Utils

class AlertAdapter(val mData: List<AlertResponseModel.Data>?) :
    RecyclerView.Adapter<AlertAdapter.Holder>() {
    override fun getItemCount(): Int {
        // A null list counts as zero rows, so RecyclerView never asks for a bind and the non-null
        // assertion in bind is only reached when the list exists.
        return mData?.size ?: 0
    }

    override fun onBindViewHolder(holder: Holder, position: Int) {
        holder.bind(position)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
        return Holder(
            LayoutInflater.from(parent.context)
                .inflate(R.layout.item_alerts, parent, false)
        )
    }

    inner class Holder(view: View) : RecyclerView.ViewHolder(view) {

        val alertIv: AppCompatImageView = view.findViewById(R.id.alertImage)
        val alertText: AppCompatTextView = view.findViewById(R.id.alertTitle)
        val alertTime: AppCompatTextView = view.findViewById(R.id.alertTime)
        var pos: Int = 0

        fun bind(pos: Int) {
            // The position from the latest bind is stored on the holder before the record is read.
            this.pos = pos
            val data = mData!![pos]
            alertText.text = data.description
            alertTime.text = Utils.convertAlertTime(data.createdAt)

            // Without a device image the row's pending load is cleared and the launcher icon is set
            // explicitly, so a recycled row never shows the previous alert's picture.
            if (data.deviceImage != null)
                // The circle-crop transform makes the image round; Glide sizes it to the target
                // view.
                Glide.with(alertIv.context)
                    .load(data.deviceImage)
                    .apply(RequestOptions.circleCropTransform())
                    .into(alertIv)
            else {
                Glide.with(alertIv.context).clear(alertIv)
                alertIv.setImageResource(R.mipmap.ic_launcher_round)
            }

        }
    }

}
