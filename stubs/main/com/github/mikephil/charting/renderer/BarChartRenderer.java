// Stand-in for MPAndroidChart (not served by the registry): draws each bar of the chart's data, and the highlighted one in its highlight colour.
package com.github.mikephil.charting.renderer;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import com.github.mikephil.charting.animation.ChartAnimator;
import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;
import com.github.mikephil.charting.utils.ViewPortHandler;

/**
 * Draws each bar as a rectangle from zero up to its height scaled by the animation phase.
 */
public class BarChartRenderer {
    protected final BarChart chart;
    protected final ChartAnimator animator;
    protected final ViewPortHandler viewPortHandler;
    protected final Paint barPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public BarChartRenderer(BarChart chart, ChartAnimator animator, ViewPortHandler viewPortHandler) {
        this.chart = chart;
        this.animator = animator;
        this.viewPortHandler = viewPortHandler;
    }

    public void drawData(Canvas canvas, Highlight highlight) {
        BarData data = chart.getData();
        if (data == null) return;
        float half = data.getBarWidth() / 2;
        for (IBarDataSet set : data.getDataSets()) {
            for (int i = 0; i < set.getEntryCount(); i++) {
                BarEntry e = set.getEntryForIndex(i);
                // Matches on x alone and in every data set, unlike MPAndroidChart, which also
                // honours the highlight's data set index.
                boolean picked = highlight != null && highlight.getX() == e.getX();
                barPaint.setColor(picked ? set.getHighLightColor() : set.getColor(i));
                RectF bar = new RectF(viewPortHandler.pixelX(e.getX() - half), viewPortHandler.pixelY(e.getY() * animator.getPhaseY()),
                        viewPortHandler.pixelX(e.getX() + half), viewPortHandler.pixelY(0));
                drawBar(canvas, bar, barPaint);
            }
        }
    }

    protected void drawBar(Canvas canvas, RectF bar, Paint paint) {
        canvas.drawRect(bar, paint);
    }
}
