/*
 * Shows a chart marker with the highlighted entry's y value as a whole step count, placed centred
 * just above the touched point.
 */
package com.evritix.tracker.ui.device.activity.graphutils

import android.annotation.SuppressLint
import android.content.Context
import android.widget.TextView
import com.evritix.tracker.R
import com.github.mikephil.charting.components.MarkerView
import com.github.mikephil.charting.data.Entry
import com.github.mikephil.charting.highlight.Highlight
import com.github.mikephil.charting.utils.MPPointF
import java.text.DecimalFormat

@SuppressLint("ViewConstructor")
class GraphMarker(context: Context) : MarkerView(context, R.layout.graph_marker) {
    val markerTV: TextView = findViewById(R.id.marker_tv)
    private val format = DecimalFormat("###.0")

    /**
     * Shifting left by half the width and up by the full height puts the marker's bottom centre on
     * the point, so a 100x40 view is offset by (-50, -40).
     */
    override fun getOffset(): MPPointF {
        return MPPointF((-(width / 2)).toFloat(), (-height).toFloat())
    }

    @SuppressLint("SetTextI18n")
    override fun refreshContent(e: Entry, highlight: Highlight) {
        // The value is truncated, not rounded, so 99.9 shows as "99 Steps".
        markerTV.text = "${e.y.toInt()} Steps"
        super.refreshContent(e, highlight)
    }


}
