// Stand-in for MPAndroidChart (not served by the registry): the bar chart, drawn by a BarChartRenderer unless another renderer is set.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.util.AttributeSet;

import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.renderer.BarChartRenderer;

public class BarChart extends BarLineChartBase<BarData> {
    public BarChart(Context context, AttributeSet attrs) {
        super(context, attrs);
        setRenderer(new BarChartRenderer(this, getAnimator(), getViewPortHandler()));
    }

    /**
     * Both settings are ignored in this stub; MPAndroidChart applies them.
     */
    public void setDrawBarShadow(boolean enabled) { }
    public void setDrawValueAboveBar(boolean enabled) { }
}
