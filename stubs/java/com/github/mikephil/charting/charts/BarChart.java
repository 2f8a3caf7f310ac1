// Stand-in for MPAndroidChart's BarChart (not served): each entry is a bar of the data's bar width,
// a stacked entry one bar per stack value in the data set's colours, bottom to top.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;

import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.DataSet;
import com.github.mikephil.charting.data.Entry;

public class BarChart extends BarLineChartBase<BarData> {

    public BarChart(Context context) {
        this(context, null);
    }

    public BarChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * This stub ignores the flag. In MPAndroidChart, enabling it draws a grey shadow behind each
     * bar up to the maximum value.
     */
    public void setDrawBarShadow(boolean enabled) {
    }

    /**
     * This stub ignores the flag. In MPAndroidChart it chooses whether value labels sit above each
     * bar or inside its top.
     */
    public void setDrawValueAboveBar(boolean enabled) {
    }

    @Override
    protected float top(Entry entry) {
        float[] stack = ((BarEntry) entry).getYVals();
        if (stack == null) return entry.getY();
        float sum = 0;
        for (float value : stack) sum += value;
        return sum;
    }

    @Override
    protected float xPadding() {
        return getData().getBarWidth() / 2;
    }

    @Override
    protected void drawValues(Canvas canvas) {
        float half = getData().getBarWidth() / 2;
        for (DataSet<?> set : getData().getDataSets()) {
            for (Entry entry : set.getEntries()) {
                float[] stack = ((BarEntry) entry).getYVals();
                if (stack == null) stack = new float[] {entry.getY()};
                float from = 0;
                for (int i = 0; i < stack.length; i++) {
                    paint.setColor(set.getColor(i));
                    canvas.drawRect(screenX(entry.getX() - half * 0.9f), screenY(from + stack[i]),
                            screenX(entry.getX() + half * 0.9f), screenY(from), paint);
                    from += stack[i];
                }
            }
        }
    }
}
