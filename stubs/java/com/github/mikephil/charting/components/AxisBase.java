// Stand-in for MPAndroidChart's AxisBase (not served): an axis's range, label count and label
// formatter; a range left unset follows the data.
package com.github.mikephil.charting.components;

import com.github.mikephil.charting.formatter.ValueFormatter;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

/**
 * Keeps an axis's optional range, label count and formatter; with no formatter, a label shows at
 * most one decimal. The grid-line, axis-line and granularity setters do nothing, and the force
 * flag of setLabelCount is dropped, which MPAndroidChart would keep and use.
 */
public abstract class AxisBase extends ComponentBase {
    private boolean drawLabels = true;
    private Float axisMinimum, axisMaximum;
    private int labelCount = 6;
    private ValueFormatter valueFormatter;

    public void setDrawAxisLine(boolean enabled) {
    }

    public void setDrawGridLines(boolean enabled) {
    }

    public void setDrawLabels(boolean enabled) {
        drawLabels = enabled;
    }

    public boolean isDrawLabels() {
        return drawLabels;
    }

    public void setAxisMinimum(float minimum) {
        axisMinimum = minimum;
    }

    public Float getAxisMinimum() {
        return axisMinimum;
    }

    public void setAxisMaximum(float maximum) {
        axisMaximum = maximum;
    }

    public Float getAxisMaximum() {
        return axisMaximum;
    }

    public void setGranularity(float granularity) {
    }

    public void setLabelCount(int count) {
        labelCount = count;
    }

    public void setLabelCount(int count, boolean force) {
        labelCount = count;
    }

    public int getLabelCount() {
        return labelCount;
    }

    public void setValueFormatter(ValueFormatter formatter) {
        valueFormatter = formatter;
    }

    /** The label at a value, through the formatter when one is set. */
    public String label(float value) {
        if (valueFormatter != null) return valueFormatter.getFormattedValue(value);
        return new DecimalFormat("#.#", DecimalFormatSymbols.getInstance(Locale.ENGLISH)).format(value);
    }
}
