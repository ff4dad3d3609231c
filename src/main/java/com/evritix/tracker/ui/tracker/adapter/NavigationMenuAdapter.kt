/*
 * Renders a fixed, non-null list of navigation menu entries, each showing an image and a title.
 * The holder makes the whole row parent clickable and handles the click itself. On a tap it finds
 * the entry from the holder's current adapter position and passes that entry's action to an
 * optional listener, leaving the host to decide what the action does.
 */
package com.evritix.tracker.ui.tracker.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView
import com.evritix.tracker.R
import com.evritix.tracker.ui.tracker.interfaces.NavigationMenuInterface
import com.evritix.tracker.ui.tracker.models.NavigationMenuModels

class NavigationMenuAdapter(
    val mData: List<NavigationMenuModels>,
    val listener: NavigationMenuInterface?
) : RecyclerView.Adapter<NavigationMenuAdapter.Holder>() {

    override fun getItemCount(): Int {
        // The list is non-null, so its size is the row count directly.
        return mData.size
    }

    override fun onBindViewHolder(holder: Holder, position: Int) {
        holder.bind(position)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
        return Holder(
            LayoutInflater.from(parent.context)
                .inflate(R.layout.item_navigation, parent, false)
        )
    }

    inner class Holder(view: View) : RecyclerView.ViewHolder(view),
        View.OnClickListener {

        val menuParent: LinearLayout = view.findViewById(R.id.itemNavigationParent)
        val menuImage: AppCompatImageView = view.findViewById(R.id.itemNavigationImage)
        val menuText: AppCompatTextView = view.findViewById(R.id.itemNavigationText)

        init {
            // The click listener sits on the row's parent layout, so a tap anywhere in the row
            // counts.
            menuParent.setOnClickListener(this)
        }

        fun bind(pos: Int) {
            mData[pos].apply {
                // The image field is used as a drawable resource id, loaded synchronously on each
                // bind.
                menuImage.setImageResource(mData[pos].image)
                menuText.setText(mData[pos].title)
            }
        }

        override fun onClick(v: View?) {
            if (v?.id == R.id.itemNavigationParent) {
                // The position is read at click time, not stored in bind, so it tracks the row's
                // place after any moves.
                listener?.menuClick(mData[adapterPosition].action)

            }
        }
    }
}
