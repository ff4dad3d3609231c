/*
 * Holds a Gson-mapped graph response: a status code, a message and a success flag, plus per-day
 * records of date, step count, goal and total calories.
 */
package com.evritix.tracker.ui.device.activity.models

import com.google.gson.annotations.SerializedName

class GraphResponseModel {

    var code: Int = 0
    var message: String? = null
    @SerializedName("success")
    var isSuccess: Boolean = false
    var data: List<DataBean>? = null

    class DataBean {

        var curDate: String? = null
        var stepcount: Int = 0
        var goal: Int = 0
        var totalcalories: Double = 0.toDouble()
    }
}
