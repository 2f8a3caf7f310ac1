// Stand-in for MPAndroidChart's YAxis (not served): a y axis; the left one's labels are drawn.
package com.github.mikephil.charting.components;

public class YAxis extends AxisBase {

    public enum AxisDependency { LEFT, RIGHT }
}
