/*
 * Gson fills these classes from the profile answer by their @SerializedName keys. Every field is
 * nullable, so a key the server leaves out stays null instead of failing the parse.
 */
package com.evritix.tracker.ui.profile.models

import com.google.gson.annotations.SerializedName

/**
 * The answer of GET /users/profile; code 602 carries the user in data.
 */
data class UserResponseModel(
    @SerializedName("success") val success: Boolean?,
    @SerializedName("code") val code: Int?,
    @SerializedName("message") val message: String?,
    @SerializedName("data") val data: Data?
) {
    /**
     * The user's own record; the server's "_id" key lands in id.
     */
    data class Data(
        @SerializedName("_id") val id: String?,
        @SerializedName("username") val username: String?,
        @SerializedName("firstName") val firstName: String?,
        @SerializedName("lastName") val lastName: String?,
        @SerializedName("email") val email: String?,
        @SerializedName("profilePic") val profilePic: String?
    )
}
