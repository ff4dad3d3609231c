package com.evritix.tracker.ui.tracker.login.models

import com.google.gson.annotations.SerializedName

/**
 * The body of POST /users/register.
 */
data class RegisterModel(
    @SerializedName("firstName") val firstName: String,
    @SerializedName("lastName") val lastName: String,
    @SerializedName("username") val username: String,
    @SerializedName("password") val password: String,
    @SerializedName("email") val email: String,
    @SerializedName("mobile") val mobile: String?
)
