// Stand-in for MPAndroidChart (not served by the registry): a chart with a left and right y axis and an x axis. It draws the left axis labels, the x labels, the left
// axis' limit lines and, through its renderer, the data; a tap picks the entry under it and shows the marker there.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.github.mikephil.charting.animation.ChartAnimator;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.LimitLine;
import com.github.mikephil.charting.components.MarkerView;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;
import com.github.mikephil.charting.renderer.BarChartRenderer;
import com.github.mikephil.charting.utils.ViewPortHandler;

public abstract class BarLineChartBase<T extends BarData> extends View {
    private final Description description = new Description();
    private final Legend legend = new Legend();
    private final YAxis axisLeft = new YAxis();
    private final YAxis axisRight = new YAxis();
    private final XAxis xAxis = new XAxis();
    private final ChartAnimator animator = new ChartAnimator();
    private final ViewPortHandler viewPortHandler = new ViewPortHandler();
    private final Paint text = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint line = new Paint(Paint.ANTI_ALIAS_FLAG);
    private T data;
    private MarkerView marker;
    private BarChartRenderer renderer;
    private Highlight highlight;
    private float extraBottomOffset;

    public BarLineChartBase(Context context, AttributeSet attrs) {
        super(context, attrs);
        text.setTextSize(28f);
        text.setColor(Color.DKGRAY);
    }

    public Description getDescription() { return description; }
    public Legend getLegend() { return legend; }
    public YAxis getAxisLeft() { return axisLeft; }
    public YAxis getAxisRight() { return axisRight; }
    public XAxis getXAxis() { return xAxis; }
    public ChartAnimator getAnimator() { return animator; }
    public ViewPortHandler getViewPortHandler() { return viewPortHandler; }
    public T getData() { return data; }
    public void setData(T data) { this.data = data; highlight = null; invalidate(); }
    public MarkerView getMarker() { return marker; }
    public void setMarker(MarkerView marker) { this.marker = marker; }
    public BarChartRenderer getRenderer() { return renderer; }
    public void setRenderer(BarChartRenderer renderer) { this.renderer = renderer; }
    /**
     * Empty here; in MPAndroidChart it turns pinch and drag scaling on or off.
     */
    public void setScaleEnabled(boolean enabled) { }
    /**
     * Ignored here; MPAndroidChart stops drawing value labels once more entries than this count
     * are visible.
     */
    public void setMaxVisibleValueCount(int count) { }
    /**
     * Ignored here; MPAndroidChart fills the content area with a grid background when this is
     * enabled.
     */
    public void setDrawGridBackground(boolean enabled) { }
    public void setExtraBottomOffset(float offset) { extraBottomOffset = offset; }

    /** The top of the left axis: its set maximum, else the data's highest value plus the axis' space on top. */
    public float getYChartMax() {
        // MPAndroidChart returns the larger of both axes' computed maximums; this stub reads only
        // the left axis and works out the value itself.
        if (axisLeft.getAxisMaximum() > 0f) return axisLeft.getAxisMaximum();
        return data == null ? 0f : data.getYMax() * (1 + axisLeft.getSpaceTop() / 100f);
    }

    private int entryCount() {
        int n = 0;
        if (data != null) for (IBarDataSet set : data.getDataSets()) n = Math.max(n, set.getEntryCount());
        return n;
    }

    private void updateViewPort() {
        viewPortHandler.setContent(90f, 24f, getWidth() - 16f, getHeight() - 40f - extraBottomOffset);
        viewPortHandler.setRange(-0.5f, Math.max(1, entryCount()) - 0.5f, Math.max(1f, getYChartMax()));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        updateViewPort();
        if (axisLeft.isEnabled()) {
            int count = axisLeft.getLabelCount();
            for (int i = 0; i < count; i++) {
                float value = Math.max(1f, getYChartMax()) * i / (count - 1);
                canvas.drawText(axisLeft.label(value), 4f, viewPortHandler.pixelY(value), text);
            }
        }
        if (data == null) return;
        if (xAxis.isEnabled()) {
            for (int i = 0; i < entryCount(); i++) {
                canvas.drawText(xAxis.label(i), viewPortHandler.pixelX(i) - 20f, getHeight() - 8f, text);
            }
        }
        for (LimitLine limit : axisLeft.getLimitLines()) {
            line.setColor(limit.getLineColor());
            line.setStrokeWidth(limit.getLineWidth());
            line.setPathEffect(limit.getDash() == null ? null : new DashPathEffect(new float[]{limit.getDash()[0], Math.max(1f, limit.getDash()[1])}, limit.getDash()[2]));
            float y = viewPortHandler.pixelY(limit.getLimit());
            canvas.drawLine(viewPortHandler.getContentRect().left, y, viewPortHandler.getContentRect().right, y, line);
            canvas.drawText(limit.getLabel(), viewPortHandler.getContentRect().right - 160f, y - 6f, text);
        }
        if (renderer != null) renderer.drawData(canvas, highlight);
        if (highlight != null && marker != null) {
            BarEntry entry = data.getDataSets().get(highlight.getDataSetIndex()).getEntryForIndex((int) highlight.getX());
            marker.refreshContent(entry, highlight);
            marker.draw(canvas, viewPortHandler.pixelX(entry.getX()), viewPortHandler.pixelY(entry.getY()));
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Unlike MPAndroidChart, whose touch listener also drags and zooms and highlights on a
        // recognised tap, this stub highlights on any lifted finger and searches only the first
        // data set.
        if (event.getAction() == MotionEvent.ACTION_UP && data != null && !data.getDataSets().isEmpty()) {
            updateViewPort();
            int index = Math.round(viewPortHandler.valueX(event.getX()));
            IBarDataSet set = data.getDataSets().get(0);
            if (index >= 0 && index < set.getEntryCount()) {
                BarEntry entry = set.getEntryForIndex(index);
                highlight = new Highlight(entry.getX(), entry.getY(), 0);
            } else {
                highlight = null;
            }
            invalidate();
        }
        return true;
    }
}
