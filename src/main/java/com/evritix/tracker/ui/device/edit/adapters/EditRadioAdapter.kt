/*
 * Shows device images as selectable rows, drawing a selector icon only on the row whose index
 * equals selectedItem. Each bind loads the row's image with Glide and sets a click handler that
 * writes the row's index into selectedItem and then reports it to the OnEditImageSelector. The
 * adapter does not rebind any row after a click, so the selector icon moves only when rows are
 * bound again.
 */
package com.evritix.tracker.ui.device.edit.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout

import androidx.appcompat.widget.AppCompatImageView
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import com.evritix.tracker.R
import com.evritix.tracker.ui.device.edit.models.DeviceImageModel

class EditRadioAdapter(private val mData: List<DeviceImageModel>?, var selectedItem: Int,
                       private val mListener: OnEditImageSelector) : RecyclerView.Adapter<EditRadioAdapter.Holder>() {

    interface OnEditImageSelector {
        fun onImageClick(position: Int)
    }

    override fun getItemCount(): Int {
        // A null list counts as empty, so no rows are created and bind never reads from null data.
        return mData?.size ?: 0
    }

    override fun onBindViewHolder(holder: Holder, position: Int) {
        holder.bind(position)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_edit_image, parent, false)
        return Holder(view)
    }

    //Bind to positions by their row number
    inner class Holder constructor(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val editParent = itemView.findViewById<RelativeLayout>(R.id.editParent)
        val image = itemView.findViewById<AppCompatImageView>(R.id.editImage)
        val selector = itemView.findViewById<AppCompatImageView>(R.id.editImageSelector)
        /**
         * Updated on every bind, so a recycled holder always carries the position of the row it
         * now shows.
         */
        var adapPos = 0

        fun bind(position: Int) {
            adapPos = position
            if (adapPos == selectedItem) {
                selector.visibility = View.VISIBLE
            } else {
                selector.visibility = View.GONE
            }

            // Disk caching is off, so each bind loads the image again; the pet drawable shows
            // while loading and also when loading fails.
            Glide.with(image.context)
                    .load(mData?.get(position)?.image)
                    .placeholder(R.drawable.ic_tracker_pet)
                    .error(R.drawable.ic_tracker_pet)
                    .apply(RequestOptions
                            .noTransformation()
                            .diskCacheStrategy(DiskCacheStrategy.NONE))
                    .into(image)

            //Selecting an option
            editParent.setOnClickListener {
                // This changes the shared selectedItem for every row, but the other visible rows
                // keep their old selector state until they are bound again.
                selectedItem = adapPos
                mListener.onImageClick(position)
            }
        }
    }
}
