// Stand-in for MPAndroidChart (not served by the registry): a line across the chart at one value, with its label.
package com.github.mikephil.charting.components;

/**
 * Holds a limit line's value, label and style; the line width is kept as given, unlike
 * MPAndroidChart, which clamps it.
 */
public class LimitLine extends ComponentBase {
    public enum LimitLabelPosition { LEFT_TOP, RIGHT_TOP, LEFT_BOTTOM, RIGHT_BOTTOM }

    private final float limit;
    private final String label;
    private int lineColor = 0xffed5b5b;
    private float lineWidth = 2f;
    private float textSize = 10f;
    private float[] dash;
    private LimitLabelPosition labelPosition = LimitLabelPosition.RIGHT_TOP;

    public LimitLine(float limit, String label) {
        this.limit = limit;
        this.label = label;
    }

    public float getLimit() { return limit; }
    public String getLabel() { return label; }
    public int getLineColor() { return lineColor; }
    public void setLineColor(int color) { lineColor = color; }
    public float getLineWidth() { return lineWidth; }
    public void setLineWidth(float width) { lineWidth = width; }
    public float getTextSize() { return textSize; }
    public void setTextSize(float size) { textSize = size; }
    public LimitLabelPosition getLabelPosition() { return labelPosition; }
    public void setLabelPosition(LimitLabelPosition position) { labelPosition = position; }
    /**
     * Stores the three numbers raw, where MPAndroidChart builds a dash path effect from them.
     */
    public void enableDashedLine(float lineLength, float spaceLength, float phase) { dash = new float[]{lineLength, spaceLength, phase}; }
    public float[] getDash() { return dash; }
}
