/*
 * Subclasses the library's BarChartRenderer and changes only how a single bar rectangle is
 * painted.
 */
package com.evritix.tracker.ui.device.activity.graphutils

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import com.github.mikephil.charting.animation.ChartAnimator
import com.github.mikephil.charting.charts.BarChart
import com.github.mikephil.charting.renderer.BarChartRenderer
import com.github.mikephil.charting.utils.ViewPortHandler

/**
 * Draws the step chart's bars with rounded corners.
 */
class CustomBarChartRender(chart: BarChart, animator: ChartAnimator, viewPortHandler: ViewPortHandler) :
        BarChartRenderer(chart, animator, viewPortHandler) {

    /**
     * The corner radius follows the bar's width, not its height, so a 20-pixel-wide bar gets
     * 5-pixel corners.
     */
    override fun drawBar(canvas: Canvas, bar: RectF, paint: Paint) {
        val radius = bar.width() / 4
        canvas.drawRoundRect(bar, radius, radius, paint)
    }
}
