// Stand-in for MPAndroidChart's PieChart (not served): one slice per entry in the data set's
// colours, clockwise from the rotation angle, with the hole and the centre text; the legend lists
// the entries' labels.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.RectF;
import android.util.AttributeSet;

import com.github.mikephil.charting.components.LegendEntry;
import com.github.mikephil.charting.data.DataSet;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieEntry;

import java.util.ArrayList;
import java.util.List;

/**
 * Draws the legend as a column on the left and the pie on the right; each slice sweeps its
 * non-negative value over the total, so values 1 and 3 sweep 90° and 270° clockwise from 270°. The
 * hole's radius is a percent of the pie's, so 50 gives half. The entry-label, percent, rotation
 * and transparent-circle setters do nothing here, so no slice labels or translucent ring appear,
 * while MPAndroidChart draws both by default.
 */
public class PieChart extends Chart<PieData> {
    private boolean drawHole = true;
    private int holeColor = Color.WHITE;
    private float holeRadius = 50f;
    private float rotationAngle = 270f;
    private CharSequence centerText = "";
    private boolean drawCenterText = true;

    public PieChart(Context context) {
        this(context, null);
    }

    public PieChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setDrawHoleEnabled(boolean enabled) {
        drawHole = enabled;
    }

    public void setHoleColor(int color) {
        holeColor = color;
    }

    public void setTransparentCircleColor(int color) {
    }

    public void setTransparentCircleAlpha(int alpha) {
    }

    /** @param percent the hole's radius, in percent of the pie's */
    public void setHoleRadius(float percent) {
        holeRadius = percent;
    }

    public void setTransparentCircleRadius(float percent) {
    }

    public void setRotationAngle(float angle) {
        rotationAngle = angle;
    }

    public void setRotationEnabled(boolean enabled) {
    }

    public void setDrawEntryLabels(boolean enabled) {
    }

    public void setUsePercentValues(boolean enabled) {
    }

    public void setEntryLabelColor(int color) {
    }

    public void setEntryLabelTextSize(float size) {
    }

    public void setCenterText(CharSequence text) {
        centerText = text == null ? "" : text;
    }

    public CharSequence getCenterText() {
        return centerText;
    }

    public void setDrawCenterText(boolean enabled) {
        drawCenterText = enabled;
    }

    @Override
    protected List<LegendEntry> legendEntries() {
        if (getLegend().getCustom() != null) return getLegend().getCustom();
        List<LegendEntry> entries = new ArrayList<>();
        DataSet<PieEntry> set = getData().getDataSet();
        for (int i = 0; i < set.getEntries().size(); i++) {
            entries.add(new LegendEntry(set.getEntries().get(i).getLabel(), null, Float.NaN, Float.NaN, null, set.getColor(i)));
        }
        return entries;
    }

    @Override
    protected void drawData(Canvas canvas, float width, float height) {
        // The legend runs down the left, the pie sits on the right.
        List<LegendEntry> entries = legendEntries();
        float text = paint.getTextSize();
        for (int i = 0; i < entries.size(); i++) {
            paint.setColor(entries.get(i).formColor);
            canvas.drawRect(4, text * (i + 0.3f), 4 + text * 0.8f, text * (i + 1.1f), paint);
            paint.setColor(Color.DKGRAY);
            canvas.drawText(entries.get(i).label, 4 + text * 1.2f, text * (i + 1.1f), paint);
        }
        float radius = Math.min(width / 2, height) / 2 - 4;
        float cx = width - radius - 4, cy = height / 2;
        RectF oval = new RectF(cx - radius, cy - radius, cx + radius, cy + radius);
        DataSet<PieEntry> set = getData().getDataSet();
        float total = 0;
        for (PieEntry entry : set.getEntries()) total += Math.max(entry.getValue(), 0);
        float angle = rotationAngle;
        for (int i = 0; i < set.getEntries().size() && total > 0; i++) {
            float sweep = Math.max(set.getEntries().get(i).getValue(), 0) / total * 360f;
            paint.setColor(set.getColor(i));
            canvas.drawArc(oval, angle, sweep, true, paint);
            angle += sweep;
        }
        if (drawHole) {
            paint.setColor(holeColor);
            canvas.drawCircle(cx, cy, radius * holeRadius / 100f, paint);
        }
        if (drawCenterText) {
            paint.setColor(Color.BLACK);
            String center = centerText.toString();
            canvas.drawText(center, cx - paint.measureText(center) / 2, cy + text / 3, paint);
        }
    }

    /** The pie lists its legend down its left side. */
    @Override
    protected boolean legendBelow() {
        return false;
    }
}
