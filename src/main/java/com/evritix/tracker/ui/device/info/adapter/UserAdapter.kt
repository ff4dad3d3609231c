/*
 * Lists a device's users with a display name and a role or invite status line, and offers a delete
 * button only in admin mode for non-admin users. Holder.bind picks the title from the user's names
 * or email, chooses colour and delete visibility from isAdmin and role, and stores the position
 * that a delete tap reports to the listener.
 */
package com.evritix.tracker.ui.device.info.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatImageButton
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView
import com.evritix.tracker.R
import com.evritix.tracker.ui.tracker.models.DeviceModel

class UserAdapter(private val isAdmin: Boolean, private val mData: List<DeviceModel.DataBean.UsersBean>?,
                  private val mListener: OnUserAdapterListener) : RecyclerView.Adapter<UserAdapter.`Holder`>() {
    override fun getItemCount(): Int {
        return if (mData == null || mData.isEmpty()) 0 else mData.size
    }

    override fun onBindViewHolder(holder: `Holder`, position: Int) {
        holder.bind(position)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
        val inflater = LayoutInflater.from(parent.context)
        val view = inflater.inflate(R.layout.item_manage_user, parent, false)
        return Holder(view)
    }

    interface OnUserAdapterListener {
        fun onDeleteClick(pos: Int)
    }

    inner class Holder(itemView: View) : RecyclerView.ViewHolder(itemView), View.OnClickListener {
        var pos = 0
        val manageText: AppCompatTextView
        val manageTitle: AppCompatTextView
        val manageDelete: AppCompatImageButton
        fun bind(pos: Int) {
            this.pos = pos
            // Safe to force-unwrap because getItemCount returns 0 when mData is null.
            val mUser = mData!![pos]
            var subTitle = mUser.role
            var title: String? = ""
            // Title order: with no first name, userId's email, then emailId, then "NA"; otherwise
            // "first last" when a last name exists, else the first name alone. Example: firstName
            // "Ann", lastName null gives "Ann".
            if (mUser.userId?.firstName.isNullOrEmpty()) {
                title = if (mUser.userId != null && mUser.userId!!.email != null) {
                    mUser.userId!!.email
                } else {
                    if (mUser.emailId != null) mUser.emailId else "NA"
                }
            } else if (mUser.userId!!.lastName != null) title = mUser.userId!!.firstName + " " + mUser.userId!!.lastName else if (mUser.userId != null) title = mUser.userId!!.firstName
            // Admin view: ADMIN rows are green with no delete; others show delete and, unless the
            // invite is ACCEPTED, the invite status replaces the role, e.g. "PENDING".
            if (isAdmin) {
                if (mUser.role == "ADMIN") {
                    manageDelete.visibility = View.GONE
                    manageText.setTextColor(manageText.context.resources.getColor(R.color.colorGreen))
                } else {
                    manageText.setTextColor(manageText.context.resources.getColor(R.color.textSubTitle))
                    manageDelete.visibility = View.VISIBLE
                    if (mUser.inviteStatus != "ACCEPTED") subTitle = mUser.inviteStatus
                }
            } else {
                // Non-admin viewers never see a delete button; only the colour still marks ADMIN
                // rows.
                manageDelete.visibility = View.GONE
                if (mUser.role == "ADMIN") {
                    manageText.setTextColor(manageText.context.resources.getColor(R.color.colorGreen))
                } else {
                    manageText.setTextColor(manageText.context.resources.getColor(R.color.textSubTitle))
                }
            }
            // Views are recycled, so every branch above sets colour and visibility explicitly to
            // clear the previous row's state.
            manageText.text = subTitle
            manageTitle.text = title
        }

        override fun onClick(view: View) {
            if (view.id == R.id.manageDelete) {
                // Reports the position stored by the last bind.
                mListener.onDeleteClick(pos)
            }
        }

        init {
            manageText = itemView.findViewById(R.id.manageText)
            manageTitle = itemView.findViewById(R.id.manageTitle)
            manageDelete = itemView.findViewById(R.id.manageDelete)
            manageDelete.setOnClickListener(this)
        }
    }

}
