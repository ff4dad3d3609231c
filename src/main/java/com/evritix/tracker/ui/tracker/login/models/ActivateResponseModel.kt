/*
 * Gson-parsed reply to activation: a success flag, code, token and message, plus a nested User
 * whose id is read from "_id". Every field is nullable, so any key missing from the JSON is read
 * as null.
 */
package com.evritix.tracker.ui.tracker.login.models

import com.google.gson.annotations.SerializedName

data class ActivateResponseModel(
    @SerializedName("success")
    val success: Boolean?,

    @SerializedName("code")
    val code: Int?,

    @SerializedName("token")
    val token: String?,

    @SerializedName("msg")
    val msg: String?,

    @SerializedName("user")
    val user: User?
) {
    data class User(
        @SerializedName("_id")
        val id: String?,

        @SerializedName("username")
        val username: String?,

        @SerializedName("email")
        val email: String?,

        @SerializedName("role")
        val role: String?,
    )
}
