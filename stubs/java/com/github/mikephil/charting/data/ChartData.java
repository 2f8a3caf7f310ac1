// Stand-in for MPAndroidChart's ChartData (not served): the data sets a chart shows.
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.formatter.ValueFormatter;

import java.util.ArrayList;
import java.util.List;

public abstract class ChartData<T> {
    private final List<T> dataSets;

    public ChartData(List<T> dataSets) {
        this.dataSets = dataSets == null ? new ArrayList<T>() : dataSets;
    }

    /** The data sets, each a {@link DataSet}. */
    @SuppressWarnings("unchecked")
    public List<DataSet<?>> getDataSets() {
        return (List<DataSet<?>>) (List<?>) dataSets;
    }

    /** Entries over all data sets. */
    public int getEntryCount() {
        int count = 0;
        for (DataSet<?> set : getDataSets()) count += set.getEntries().size();
        return count;
    }

    public void setHighlightEnabled(boolean enabled) {
    }

    public void setValueTextSize(float size) {
    }

    public void setValueTextColor(int color) {
    }

    public void setDrawValues(boolean enabled) {
    }

    public void setValueFormatter(ValueFormatter formatter) {
    }
}
