package com.evritix.tracker.ui.tracker.login.models

import com.google.gson.annotations.SerializedName

/**
 * The body of POST /users/authenticate.
 */
data class LoginModel(
    @SerializedName("username") val username: String,
    @SerializedName("password") val password: String
)
