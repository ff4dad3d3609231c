/*
 * Turns chart values into label text. With type "y" the value becomes its whole-number string; any
 * other type uses the value as an index into the label list passed to the constructor.
 */
package com.evritix.tracker.ui.device.activity.graphutils

import com.github.mikephil.charting.charts.BarLineChartBase
import com.github.mikephil.charting.components.AxisBase
import com.github.mikephil.charting.formatter.ValueFormatter

class GraphValueFormatter : ValueFormatter {
    private var strings: List<String> = ArrayList()
    private var formatChart: BarLineChartBase<*>? = null
    private var formatType: String? = null

    constructor(type: String) {
        formatType = type
    }

    constructor(type: String, chart: List<String>) {
        this.formatType = type;
        this.strings = chart
    }

    override fun getAxisLabel(value: Float, axis: AxisBase?): String {
        return super.getAxisLabel(value, axis)
    }

    override fun getFormattedValue(value: Float): String {
        if (formatType.equals("y")){
            return value.toInt().toString()
        }else{
            // The float is truncated to an index, so 2.7 reads strings[2], and the value must fall
            // within the list's indices. With no list given, every label is "NA".
            return if (strings.isEmpty()) "NA" else strings[value.toInt()]
        }

    }

}
