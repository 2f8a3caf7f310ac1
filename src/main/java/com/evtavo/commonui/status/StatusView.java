/*
 * A RelativeLayout whose background is chosen from its Style on every dispatchDraw, before the
 * children are drawn. STANDARD fills with strokeColor and SQUARE fills with a colour resource. Any
 * other style paints a white panel with a strokeColor outline whose top-left, top-right and
 * bottom-left corners are rounded.
 */
package com.evtavo.commonui.status;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import androidx.core.content.ContextCompat;

import com.evtavo.commonui.Style;

import uk.co.o2.android.mynetwork.R;

public class StatusView extends RelativeLayout {

    /**
     * This is read on every draw, so a new value appears at the next redraw.
     */
    public int strokeColor = Color.GRAY;
    Paint fillPaint = new Paint();
    Paint strokePaint = new Paint();
    final RectF rect = new RectF();
    Style style = Style.STANDARD;

    public StatusView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private void drawBorder(Canvas canvas) {
        setBackgroundColor(Color.WHITE);
        fillPaint.setColor(Color.WHITE);
        fillPaint.setAntiAlias(true);
        fillPaint.setStyle(Paint.Style.FILL);

        strokePaint.setColor(strokeColor);
        strokePaint.setAntiAlias(true);
        strokePaint.setStrokeWidth(4);
        strokePaint.setStyle(Paint.Style.STROKE);

        // The outline is inset 4 px, and each rounded corner uses a 60 px box, which gives a 30 px
        // radius; 34 = 4 + 30 marks where a straight edge meets an arc. The bottom-right corner is
        // a right angle. Example: at width 200 the top edge runs from x 34 to 166, and the arc box
        // then spans x 136 to 196.
        Path path = new Path();
        path.reset();
        path.moveTo(34, 4);

        // TR corner
        path.lineTo(this.getWidth() - 30 - 4, 4);
        rect.set(this.getWidth() - 30 - 30 - 4, 4, this.getWidth() - 4, 4 + 30 + 30);
        // The arc sweeps clockwise from the top of the box at 270° to its right side.
        path.arcTo(rect, 270, 90, false);

        // BR corner
        path.lineTo(this.getWidth() - 4, this.getHeight() - 4);

        // BL corner
        path.lineTo(34, this.getHeight() - 4);
        rect.set(4, this.getHeight() - 30 - 30 - 4, 4 + 30 + 30, this.getHeight() - 4);
        path.arcTo(rect, 90, 90, false);

        // TL corner
        path.lineTo(4, 34);
        rect.set(4, 4, 4 + 30 + 30, 4 + 30 + 30);
        path.arcTo(rect, 180, 90, false);

        path.close();
        // The fill is drawn before the stroke so the outline sits on top.
        canvas.drawPath(path, fillPaint);
        canvas.drawPath(path, strokePaint);
        super.dispatchDraw(canvas);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        if (style == Style.STANDARD) {
            setBackgroundColor(strokeColor);
        } else {
            if (style == Style.SQUARE) {
                setBackgroundColor(ContextCompat.getColor(getContext(), R.color.status_square_background));
            } else {
                drawBorder(canvas);
            }
        }
        super.dispatchDraw(canvas);
    }

    /**
     * This does not trigger a redraw; the new style takes effect at the next draw.
     */
    public void setStyle(Style style) {
        this.style = style;
    }
}
