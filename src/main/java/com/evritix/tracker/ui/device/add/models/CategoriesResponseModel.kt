/*
 * Gson target for a categories reply: the JSON key success fills isSuccess, and each category
 * carries its own lists of icon and colour strings.
 */
package com.evritix.tracker.ui.device.add.models

import com.google.gson.annotations.SerializedName

class CategoriesResponseModel {

    @SerializedName("success")
    var isSuccess = false
    var code = 0
    var message: String? = null
    var data: List<DataBean>? = null

    class DataBean {
        var icons: List<String>? = null
        var colors: List<String>? = null
        var isDeleted=false
        var _id: String? = null
        var name: String? =null

        var updatedAt: String? = null
        var createdAt: String? = null

    }
}
