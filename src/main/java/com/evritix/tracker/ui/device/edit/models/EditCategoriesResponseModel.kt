/*
 * Gson maps a JSON response onto this model's code, string-list data, message and success fields.
 */
package com.evritix.tracker.ui.device.edit.models

import com.google.gson.annotations.SerializedName

/**
 * Every field is nullable, so keys missing from the JSON come through as null.
 */
data class EditCategoriesResponseModel(
    @SerializedName("code")
    val code: Int?,
    @SerializedName("data")
    val data: List<String>?,
    @SerializedName("message")
    val message: String?,
    @SerializedName("success")
    val success: Boolean?
)
