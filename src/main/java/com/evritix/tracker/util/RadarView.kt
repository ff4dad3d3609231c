/*
 * Redraws every animation frame while it is shown and takes the sweep angle from the wall clock,
 * so it keeps no animation state between frames.
 */
package com.evritix.tracker.util

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View

/**
 * The search animation: rings with a sweep line that turns once every two seconds while the view
 * is shown.
 */
class RadarView(context: Context, attrs: AttributeSet?) : View(context, attrs) {

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = 4f
        color = Color.rgb(0x1E, 0x88, 0xE5)
    }

    override fun onDraw(canvas: Canvas) {
        val cx = width / 2f
        val cy = height / 2f
        // The stroke width is subtracted so that the outer ring's line stays inside the view.
        val radius = minOf(cx, cy) - paint.strokeWidth
        for (ring in 1..3) canvas.drawCircle(cx, cy, radius * ring / 3, paint)
        // The angle comes from the clock modulo 2000 ms. At 500 ms it is 90 degrees, and because
        // screen y grows downward, the line then points straight down.
        val angle = Math.toRadians((System.currentTimeMillis() % 2000) * 360.0 / 2000)
        canvas.drawLine(cx, cy, cx + radius * Math.cos(angle).toFloat(), cy + radius * Math.sin(angle).toFloat(), paint)
        // Once the view is hidden, it stops posting new frames.
        if (isShown) postInvalidateOnAnimation()
    }
}
