// Stand-in for MPAndroidChart's Chart (not served): a chart view that keeps the data, axes and
// legend the app gives it and draws them plainly; with no data, or data without entries, it shows
// "No data".
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.LegendEntry;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.data.ChartData;
import com.github.mikephil.charting.data.DataSet;
import com.github.mikephil.charting.highlight.Highlight;

import java.util.ArrayList;
import java.util.List;

public abstract class Chart<T extends ChartData<?>> extends View {
    protected final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Description description = new Description();
    private final Legend legend = new Legend();
    private final XAxis xAxis = new XAxis();
    private T data;

    public Chart(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setTextSize(11 * getResources().getDisplayMetrics().scaledDensity);
    }

    public Description getDescription() {
        return description;
    }

    public Legend getLegend() {
        return legend;
    }

    public XAxis getXAxis() {
        return xAxis;
    }

    public void setData(T data) {
        this.data = data;
    }

    public T getData() {
        return data;
    }

    /** Nothing is cached from the data here: each draw reads it. */
    public void notifyDataSetChanged() {
    }

    public void clear() {
        data = null;
        invalidate();
    }

    public void setHighlightPerTapEnabled(boolean enabled) {
    }

    public void setTouchEnabled(boolean enabled) {
    }

    public void setExtraOffsets(float left, float top, float right, float bottom) {
    }

    public void setDragDecelerationFrictionCoef(float coefficient) {
    }

    public void highlightValues(Highlight[] highlights) {
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (data == null || data.getEntryCount() == 0) {
            paint.setColor(Color.DKGRAY);
            canvas.drawText("No data", 8, getHeight() / 2f, paint);
            return;
        }
        float legendHeight = legendBelow() ? paint.getTextSize() * 1.5f : 0;
        drawData(canvas, getWidth(), getHeight() - legendHeight);
        if (legendBelow()) drawLegend(canvas, getHeight() - paint.getTextSize() * 0.4f);
    }

    /** Whether the legend is drawn in a row below the data. */
    protected boolean legendBelow() {
        return legend.isEnabled();
    }

    /** Draws the data within the given width and height from the top left corner. */
    protected abstract void drawData(Canvas canvas, float width, float height);

    /** The legend: the custom entries when set, else one per data set (with its first colour). */
    protected List<LegendEntry> legendEntries() {
        if (legend.getCustom() != null) return legend.getCustom();
        List<LegendEntry> entries = new ArrayList<>();
        for (DataSet<?> set : data.getDataSets()) {
            entries.add(new LegendEntry(set.getLabel(), null, Float.NaN, Float.NaN, null, set.getColor(0)));
        }
        return entries;
    }

    private void drawLegend(Canvas canvas, float baseline) {
        float x = 4;
        for (LegendEntry entry : legendEntries()) {
            if (entry.label == null || entry.label.isEmpty()) continue;
            paint.setColor(entry.formColor);
            float size = paint.getTextSize() * 0.8f;
            canvas.drawRect(x, baseline - size, x + size, baseline, paint);
            paint.setColor(Color.DKGRAY);
            canvas.drawText(entry.label, x + size * 1.4f, baseline, paint);
            x += size * 2.4f + paint.measureText(entry.label);
        }
    }
}
