// Stand-in for MPAndroidChart's LineChart (not served): each data set is a line through its
// entries in its colour, filled down to the x axis when asked, with a dot where circles are drawn.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;

import com.github.mikephil.charting.data.DataSet;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;

/**
 * Draws each data set that has entries as one path through its entries in list order, in the set's
 * first colour, with an optional fill closed down to the axis at alpha 85, and dots drawn at a
 * fixed 3 dp radius in the line's colour; MPAndroidChart uses the data set's circle radius and
 * colour instead.
 */
public class LineChart extends BarLineChartBase<LineData> {

    public LineChart(Context context) {
        this(context, null);
    }

    public LineChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void drawValues(Canvas canvas) {
        for (DataSet<?> set : getData().getDataSets()) {
            LineDataSet line = (LineDataSet) set;
            if (line.getEntries().isEmpty()) continue;
            Path path = new Path();
            for (Entry entry : line.getEntries()) {
                if (path.isEmpty()) path.moveTo(screenX(entry.getX()), screenY(entry.getY()));
                else path.lineTo(screenX(entry.getX()), screenY(entry.getY()));
            }
            if (line.isDrawFilled()) {
                Path fill = new Path(path);
                fill.lineTo(screenX(line.getEntries().get(line.getEntries().size() - 1).getX()), bottom);
                fill.lineTo(screenX(line.getEntries().get(0).getX()), bottom);
                fill.close();
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(line.getFillColor());
                paint.setAlpha(85);
                canvas.drawPath(fill, paint);
            }
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(line.getLineWidth() * getResources().getDisplayMetrics().density);
            paint.setColor(line.getColor(0));
            canvas.drawPath(path, paint);
            paint.setStyle(Paint.Style.FILL);
            if (line.isDrawCircles()) {
                for (Entry entry : line.getEntries()) {
                    canvas.drawCircle(screenX(entry.getX()), screenY(entry.getY()), 3 * getResources().getDisplayMetrics().density, paint);
                }
            }
        }
    }
}
