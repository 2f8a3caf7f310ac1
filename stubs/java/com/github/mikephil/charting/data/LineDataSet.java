// Stand-in for MPAndroidChart's LineDataSet (not served): a line's width, fill and point circles.
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import java.util.List;

/**
 * Keeps a line's width, fill flag and fill colour, which starts as the set's first colour; the
 * circle radius and colour setters do nothing, unlike in MPAndroidChart.
 */
public class LineDataSet extends DataSet<Entry> implements ILineDataSet {
    private boolean drawFilled;
    private boolean drawCircles = true;
    private float lineWidth = 1f;
    private int fillColor;

    public LineDataSet(List<Entry> entries, String label) {
        super(entries, label);
        fillColor = getColor(0);
    }

    public void setDrawFilled(boolean filled) {
        drawFilled = filled;
    }

    public boolean isDrawFilled() {
        return drawFilled;
    }

    public void setDrawCircles(boolean enabled) {
        drawCircles = enabled;
    }

    public boolean isDrawCircles() {
        return drawCircles;
    }

    public void setCircleRadius(float radius) {
    }

    public void setLineWidth(float width) {
        lineWidth = width;
    }

    public float getLineWidth() {
        return lineWidth;
    }

    public void setFillColor(int color) {
        fillColor = color;
    }

    public int getFillColor() {
        return fillColor;
    }

    public void setCircleColor(int color) {
    }

    public void setCircleHoleColor(int color) {
    }
}
