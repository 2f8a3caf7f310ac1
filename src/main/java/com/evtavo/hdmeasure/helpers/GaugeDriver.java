/*
 * Draws the gauge on each onDraw from the public speed field. First comes a light grey 240-degree
 * track starting at 150 degrees, then a blue arc of speed degrees over it from the same start.
 * Setting speed does not redraw the view by itself.
 */
package com.evtavo.hdmeasure.helpers;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * The speed gauge: a 240-degree dial whose filled arc shows speed, in degrees of the dial (0 to
 * 240, as SpeedTestHelper.updateGauge maps a rate onto it).
 */
public class GaugeDriver extends View {
    public double speed;

    private final Paint dial = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF bounds = new RectF();

    public GaugeDriver(Context context, AttributeSet attrs) {
        super(context, attrs);
        dial.setStyle(Paint.Style.STROKE);
        dial.setColor(Color.LTGRAY);
        fill.setStyle(Paint.Style.STROKE);
        fill.setColor(Color.rgb(0, 90, 170));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The stroke is a tenth of the shorter side, so a 300 by 200 view gets a 20 px stroke.
        float stroke = Math.min(getWidth(), getHeight()) / 10f;
        dial.setStrokeWidth(stroke);
        fill.setStrokeWidth(stroke);
        // A stroke is centred on the oval's edge, so insetting by a whole stroke keeps the arc
        // inside the view.
        bounds.set(stroke, stroke, getWidth() - stroke, getHeight() - stroke);
        canvas.drawArc(bounds, 150, 240, false, dial);
        // Clamped to the track, so a speed of 300 draws 240 degrees and a negative speed draws
        // nothing.
        canvas.drawArc(bounds, 150, (float) Math.max(0, Math.min(240, speed)), false, fill);
    }
}
