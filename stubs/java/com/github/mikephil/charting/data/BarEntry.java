// Stand-in for MPAndroidChart's BarEntry (not served): a bar, or a stack of values at one x whose
// height is their sum.
package com.github.mikephil.charting.data;

public class BarEntry extends Entry {
    private final float[] yVals;
    private final Object data;

    public BarEntry(float x, float y) {
        super(x, y);
        yVals = null;
        data = null;
    }

    public BarEntry(float x, float[] yVals, Object data) {
        super(x, sum(yVals));
        this.yVals = yVals;
        this.data = data;
    }

    private static float sum(float[] values) {
        float sum = 0;
        for (float value : values) sum += value;
        return sum;
    }

    /** The stacked values, or null for a plain bar. */
    public float[] getYVals() {
        return yVals;
    }

    public Object getData() {
        return data;
    }
}
