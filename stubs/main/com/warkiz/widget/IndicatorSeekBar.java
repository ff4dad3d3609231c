// Stand-in for IndicatorSeekBar (not served by the registry): a bar of evenly spaced ticks from 1 to max, each
// with its text, and a thumb that a touch moves to the nearest tick.
package com.warkiz.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class IndicatorSeekBar extends View {
    private static final float MIN = 1f;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float max = 5f;
    private float progress = MIN;
    private int tickCount = 5;
    private String[] tickTexts = new String[0];

    public IndicatorSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setTextSize(32f);
        paint.setTextAlign(Paint.Align.CENTER);
    }

    public int getProgress() {
        return Math.round(progress);
    }

    public void setProgress(float value) {
        progress = Math.max(MIN, Math.min(max, value));
        invalidate();
    }

    public float getMax() {
        return max;
    }

    public void setMax(float value) {
        max = Math.max(MIN, value);
        setProgress(progress);
    }

    public void setTickCount(int count) {
        tickCount = Math.max(2, count);
        invalidate();
    }

    public void customTickTexts(String[] texts) {
        tickTexts = texts;
        invalidate();
    }

    private float tickValue(int i) {
        return MIN + (max - MIN) * i / (tickCount - 1);
    }

    private float xOf(float value) {
        float pad = getHeight() / 2f;
        return pad + (getWidth() - 2 * pad) * (max == MIN ? 0 : (value - MIN) / (max - MIN));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float y = getHeight() / 3f;
        paint.setColor(Color.LTGRAY);
        paint.setStrokeWidth(8f);
        canvas.drawLine(xOf(MIN), y, xOf(max), y, paint);
        paint.setColor(Color.DKGRAY);
        for (int i = 0; i < tickCount; i++) {
            float x = xOf(tickValue(i));
            canvas.drawCircle(x, y, 8f, paint);
            if (i < tickTexts.length) canvas.drawText(tickTexts[i], x, getHeight() - 4f, paint);
        }
        paint.setColor(Color.rgb(0x15, 0x65, 0xC0));
        canvas.drawCircle(xOf(progress), y, 16f, paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int nearest = 0;
        for (int i = 1; i < tickCount; i++) {
            if (Math.abs(xOf(tickValue(i)) - event.getX()) < Math.abs(xOf(tickValue(nearest)) - event.getX())) nearest = i;
        }
        setProgress(tickValue(nearest));
        return true;
    }
}
