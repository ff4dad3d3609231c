// Stand-in for MPAndroidChart (not served by the registry): the rectangle the data is drawn in, and the mapping of values into it.
package com.github.mikephil.charting.utils;

import android.graphics.RectF;

public class ViewPortHandler {
    private final RectF content = new RectF();
    private float xMin, xMax = 1f, yMax = 1f;

    public void setContent(float left, float top, float right, float bottom) { content.set(left, top, right, bottom); }
    public void setRange(float xMin, float xMax, float yMax) { this.xMin = xMin; this.xMax = xMax; this.yMax = yMax; }
    public RectF getContentRect() { return content; }
    public float pixelX(float x) { return content.left + (x - xMin) / (xMax - xMin) * content.width(); }
    public float pixelY(float y) { return content.bottom - y / yMax * content.height(); }
    public float valueX(float px) { return xMin + (px - content.left) / content.width() * (xMax - xMin); }
}
