/*
 * Gson-mapped notification settings: two top-level flags plus nested power and safezone on/off
 * pairs.
 */
package com.evritix.tracker.ui.device.info.models

import com.google.gson.annotations.SerializedName

/**
 * The JSON keys carry an is prefix that the SerializedName annotations drop from the Kotlin names,
 * and every field is nullable, so a key absent from the JSON yields null.
 */
data class NotificationModel(

	@SerializedName("isBatteryNotification")
	val batteryNotification: Boolean?,

	@SerializedName("isGoalNotification")
	val goalNotification: Boolean?,

	@SerializedName("powerNotification")
	val powerNotification: PowerNotification?,

	@SerializedName("safezoneNotification")
	val safezoneNotification: SafezoneNotification?
) {

	data class SafezoneNotification(

		@SerializedName("isSafezoneIn")
		val safezoneIn: Boolean?,

		@SerializedName("isSafezoneOut")
		val safezoneOut: Boolean?
	)

	data class PowerNotification(

		@SerializedName("isPowerOff")
		val powerOff: Boolean?,

		@SerializedName("isPowerOn")
		val powerOn: Boolean?
	)
}
