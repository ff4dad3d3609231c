/*
 * Gson-parsed reply with a nullable success flag, code and message; a key missing from the JSON is
 * read as null.
 */
package com.evritix.tracker.ui.tracker.login.models

import com.google.gson.annotations.SerializedName

data class ForgotPasswordResponseModel(
    @SerializedName("success")
    val success: Boolean?,

    @SerializedName("code")
    val code: Int?,

    @SerializedName("msg")
    val msg: String?
)
