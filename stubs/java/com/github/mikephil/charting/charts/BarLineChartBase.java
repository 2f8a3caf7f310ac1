// Stand-in for MPAndroidChart's BarLineChartBase (not served): a chart on x and y axes. The axes'
// set ranges are used where given, else the data's; the x labels come from the axis formatter.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.AttributeSet;

import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.ChartData;
import com.github.mikephil.charting.data.DataSet;
import com.github.mikephil.charting.data.Entry;

public abstract class BarLineChartBase<T extends ChartData<?>> extends Chart<T> {
    private final YAxis axisLeft = new YAxis();
    private final YAxis axisRight = new YAxis();
    /** Data bounds on screen: left, top, right, bottom. */
    protected float left, top, right, bottom;
    protected float minX, maxX, minY, maxY;

    public BarLineChartBase(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public YAxis getAxisLeft() {
        return axisLeft;
    }

    public YAxis getAxisRight() {
        return axisRight;
    }

    public void setHighlightPerDragEnabled(boolean enabled) {
    }

    /** The top of an entry: its value, or for a bar the sum of its stack. */
    protected float top(Entry entry) {
        return entry.getY();
    }

    /** Room left on the x axis beyond the first and last entry. */
    protected float xPadding() {
        return 0;
    }

    protected float screenX(float x) {
        return left + (x - minX) / Math.max(maxX - minX, 1e-6f) * (right - left);
    }

    protected float screenY(float y) {
        return bottom - (y - minY) / Math.max(maxY - minY, 1e-6f) * (bottom - top);
    }

    @Override
    protected void drawData(Canvas canvas, float width, float height) {
        minX = Float.MAX_VALUE;
        maxX = -Float.MAX_VALUE;
        minY = 0;
        maxY = 0;
        for (DataSet<?> set : getData().getDataSets()) {
            for (Entry entry : set.getEntries()) {
                minX = Math.min(minX, entry.getX());
                maxX = Math.max(maxX, entry.getX());
                minY = Math.min(minY, entry.getY());
                maxY = Math.max(maxY, top(entry));
            }
        }
        minX -= xPadding();
        maxX += xPadding();
        XAxis xAxis = getXAxis();
        if (xAxis.getAxisMinimum() != null) minX = xAxis.getAxisMinimum();
        if (xAxis.getAxisMaximum() != null) maxX = xAxis.getAxisMaximum();
        if (axisLeft.getAxisMinimum() != null) minY = axisLeft.getAxisMinimum();
        if (axisLeft.getAxisMaximum() != null) maxY = axisLeft.getAxisMaximum();
        float text = paint.getTextSize();
        left = axisLeft.isEnabled() && axisLeft.isDrawLabels() ? paint.measureText(axisLeft.label(maxY)) + 8 : 4;
        top = text;
        right = width - 4;
        bottom = height - (xAxis.isEnabled() ? text * 1.5f : 0);

        paint.setColor(Color.GRAY);
        canvas.drawLine(left, bottom, right, bottom, paint);
        canvas.drawLine(left, top, left, bottom, paint);
        if (axisLeft.isEnabled() && axisLeft.isDrawLabels()) {
            canvas.drawText(axisLeft.label(maxY), 2, top + text / 2, paint);
            canvas.drawText(axisLeft.label(minY), 2, bottom, paint);
        }
        if (xAxis.isEnabled() && xAxis.isDrawLabels()) {
            int count = Math.max(xAxis.getLabelCount(), 2);
            for (int i = 0; i < count; i++) {
                float x = minX + (maxX - minX) * i / (count - 1);
                String label = xAxis.label(x);
                float at = Math.min(Math.max(screenX(x) - paint.measureText(label) / 2, 0), width - paint.measureText(label));
                canvas.drawText(label, at, bottom + text * 1.2f, paint);
            }
        }
        drawValues(canvas);
    }

    /** Draws the entries within the computed bounds. */
    protected abstract void drawValues(Canvas canvas);
}
