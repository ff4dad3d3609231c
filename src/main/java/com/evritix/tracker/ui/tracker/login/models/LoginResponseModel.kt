package com.evritix.tracker.ui.tracker.login.models

import com.google.gson.annotations.SerializedName

/**
 * The answer of sign-in and of account activation: 602 carries the session token and the user.
 */
data class LoginResponseModel(
    @SerializedName("success") val success: Boolean?,
    @SerializedName("code") val code: Int?,
    @SerializedName("message") val message: String?,
    @SerializedName("token") val token: String?,
    @SerializedName("user") val user: User?
) {
    /**
     * The user sits beside token at the top level, not under data as in UserResponseModel.
     */
    data class User(
        @SerializedName("_id") val id: String?,
        @SerializedName("username") val username: String?,
        @SerializedName("email") val email: String?,
        @SerializedName("profilePic") val profilePic: String?
    )
}
