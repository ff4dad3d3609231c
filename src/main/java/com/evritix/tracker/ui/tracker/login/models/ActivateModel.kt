/*
 * Gson body carrying the OTP, email and new password; password is written under the key
 * "newPassword".
 */
package com.evritix.tracker.ui.tracker.login.models

import com.google.gson.annotations.SerializedName

data class ActivateModel(
        @SerializedName("otp")
        val otp: String?,

        @SerializedName("email")
        val email: String?,

        @SerializedName("newPassword")
        val password: String?,
)
