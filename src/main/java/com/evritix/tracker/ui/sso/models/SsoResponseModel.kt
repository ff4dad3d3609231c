/*
 * Gson maps the token answer onto these classes. Unlike the tracker answers, it carries a status
 * field instead of success, code and message.
 */
package com.evritix.tracker.ui.sso.models

import com.google.gson.annotations.SerializedName

/**
 * The answer of GET /auth/token: the session token and the signed-in user.
 */
data class SsoResponseModel(
    @SerializedName("status") val status: Int?,
    @SerializedName("data") val data: Data?
) {
    data class Data(
        @SerializedName("idToken") val idToken: String?,
        @SerializedName("userInfo") val userInfo: UserInfo?
    )

    /**
     * Here the user's key is "id", not "_id", and role arrives as plain text.
     */
    data class UserInfo(
        @SerializedName("id") val id: String?,
        @SerializedName("name") val name: String?,
        @SerializedName("email") val email: String?,
        @SerializedName("profilePic") val profilePic: String?,
        @SerializedName("role") val role: String?
    )
}
