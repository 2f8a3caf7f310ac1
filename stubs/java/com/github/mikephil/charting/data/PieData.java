// Stand-in for MPAndroidChart's PieData (not served): a pie's one data set.
package com.github.mikephil.charting.data;

import java.util.Collections;

public class PieData extends ChartData<PieDataSet> {

    public PieData(PieDataSet dataSet) {
        super(Collections.singletonList(dataSet));
    }

    public PieDataSet getDataSet() {
        return (PieDataSet) getDataSets().get(0);
    }
}
