/*
 * Gson-mapped carrier for one nullable inviteStatus string from JSON.
 */
package com.evritix.tracker.ui.device.info.models

import com.google.gson.annotations.SerializedName

data class InvitationModel(


	@SerializedName("inviteStatus")
	val inviteStatus: String?
)
