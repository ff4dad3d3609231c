package com.evritix.tracker.ui.tracker.login.models

import com.google.gson.annotations.SerializedName

/**
 * The answer of POST /users/register: 602 carries the registered user, whose email the code was
 * sent to.
 */
data class RegisterResponseModel(
    @SerializedName("success") val success: Boolean?,
    @SerializedName("code") val code: Int?,
    @SerializedName("message") val message: String?,
    @SerializedName("data") val data: Data?
) {
    /**
     * Carries no token. The session token only comes with the activation answer, read as
     * LoginResponseModel.
     */
    data class Data(
        @SerializedName("_id") val id: String?,
        @SerializedName("username") val username: String?,
        @SerializedName("email") val email: String?
    )
}
