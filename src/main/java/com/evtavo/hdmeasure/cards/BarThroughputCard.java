/*
 * Shows two bar charts, download and upload, of how many stored test results fall into each
 * 1000-unit throughput bucket, filtered by a connection type picked from a popup menu. The
 * constructor wires the menu, then styleCharts sets up both charts and fills them through
 * populateChart. Each menu choice goes through setDataType, which refills both charts.
 * populateChart queries the result database, counts rows per bucket and raises maxBucket, which
 * both charts then use as their common x-axis end so their bars line up.
 */
package com.evtavo.hdmeasure.cards;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.Cursor;
import android.util.SparseIntArray;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.view.menu.MenuPopupHelper;
import androidx.appcompat.widget.PopupMenu;

import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.formatter.ValueFormatter;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;
import com.github.mikephil.charting.utils.ColorTemplate;
import com.evtavo.hdmeasure.cards.types.Card;
import com.evtavo.hdmeasure.results.ResultManager;

import java.util.ArrayList;

import com.evtavo.hdmeasure.R;

public class BarThroughputCard extends Card {

    /**
     * Static, so the chosen type is shared by every instance of this card and kept when the card
     * is rebuilt in the same process; MOBILE applies until another type is picked.
     */
    private static DataType selectedType = DataType.MOBILE;
    /**
     * Only throughput is read back from each row; the direction is used in the query filters.
     */
    private final String[] columns = { "throughput", "throughput_direction" };

    private final TextView titleView;

    private final BarChart downloadChart;

    private final BarChart uploadChart;

    private final ResultManager resultManager;

    private final BarChart[] charts;

    /**
     * Highest bucket seen by any populateChart call on this card; it only grows, and MIN_VALUE
     * means no row has been read yet, in which case the x-axis maximum is left to the chart.
     */
    private int maxBucket = Integer.MIN_VALUE;

    public BarThroughputCard(final Context context, TextView titleView, BarChart downloadChart, BarChart uploadChart, final View button) {
        this.titleView = titleView;
        this.downloadChart = downloadChart;
        this.uploadChart = uploadChart;
        resultManager = new ResultManager(context);
        charts = new BarChart[]{ downloadChart, uploadChart };

        // A new PopupMenu is built on every tap of the button.
        button.setOnClickListener(new View.OnClickListener() {
            // MenuPopupHelper and the MenuBuilder cast are restricted APIs of the AppCompat
            // library, hence the lint suppression.
            @SuppressLint("RestrictedApi")
            @Override
            public void onClick(View view) {
                PopupMenu popup = new PopupMenu(context, button);
                popup.inflate(R.menu.data_type_menu);
                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    // Ids other than the three types change nothing; true is returned for every
                    // item so the click counts as handled.
                    @Override public boolean onMenuItemClick(MenuItem item) {
                        if(item.getItemId() == R.id.dataTypeBoth){
                            setDataType(DataType.BOTH);
                        } else if(item.getItemId() == R.id.dataTypeMobile){
                            setDataType(DataType.MOBILE);
                        } else if(item.getItemId() == R.id.dataTypeWifi){
                            setDataType(DataType.WIFI);
                        }
                        return true;
                    }
                });
                MenuPopupHelper menuHelper = new MenuPopupHelper(context, (MenuBuilder) popup.getMenu(), button);
                menuHelper.show();
            }
        });

        // Styling also fills both charts, so the card holds data as soon as it is constructed.
        styleCharts();
    }

    private void styleCharts() {
        for(BarChart chart : charts) {
            chart.getDescription().setEnabled(false);
            chart.setDrawBarShadow(false);
            chart.setDrawValueAboveBar(true);
            chart.setTouchEnabled(false);

            XAxis xAxis = chart.getXAxis();
            xAxis.setDrawAxisLine(false);
            xAxis.setDrawGridLines(true);
            xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
            // Granularity 1 together with the flooring formatter keeps x labels on whole bucket
            // numbers, e.g. 3.0 shows as 3.
            xAxis.setGranularity(1f);
            xAxis.setLabelCount(10);
            xAxis.setValueFormatter(new ValueFormatter() {
                public String getFormattedValue(float value) {
                    int number = (int) Math.floor(value);
                    return number + "";
                }
            });

            chart.getAxisRight().setEnabled(false);

            YAxis leftyaxis = chart.getAxisLeft();
            leftyaxis.setDrawAxisLine(false);
            leftyaxis.setDrawGridLines(false);
            leftyaxis.setDrawLabels(true);
            // Counts are whole and never negative, so the y axis starts at 0 and steps by 1.
            leftyaxis.setAxisMinimum(0f);
            leftyaxis.setGranularity(1f);
            leftyaxis.setValueFormatter(new ValueFormatter() {
                public String getFormattedValue(float value) {
                    int number = (int) Math.floor(value);
                    return number + "";
                }
            });
        }

        populateChart(downloadChart, DataDirection.DOWNLOAD, "Download (Mbps)", ColorTemplate.f[0]);
        populateChart(uploadChart, DataDirection.UPLOAD, "Upload (Mbps)", ColorTemplate.f[1]);
        // Applied after both charts are filled so the end covers the highest bucket of either
        // direction; the extra 1 leaves room for the width-1 bar at maxBucket, e.g. bucket 7 ends
        // the axis at 8.
        if(maxBucket != Integer.MIN_VALUE) {
            for (BarChart chart : charts) {
                XAxis xAxis = chart.getXAxis();
                xAxis.setAxisMaximum(maxBucket + 1f);
            }
        }
    }

    private void populateChart(BarChart chart, DataDirection direction, String label, int color){
        // Any selectedType other than WIFI or MOBILE is titled as BOTH.
        if(selectedType == DataType.WIFI){
            titleView.setText("THROUGHPUT FREQUENCY (WIFI)");
        } else if(selectedType == DataType.MOBILE){
            titleView.setText("THROUGHPUT FREQUENCY (MOBILE)");
        } else {
            titleView.setText("THROUGHPUT FREQUENCY (BOTH)");
        }

        ArrayList<BarEntry> entries = new ArrayList<>();
        Cursor cursor;
        // DOWNLOAD filters on throughput_direction 10 and UPLOAD on 20; WIFI keeps rows whose
        // bearer is 10, MOBILE every other bearer value, and BOTH applies no bearer filter.
        if(selectedType == DataType.WIFI){
            cursor = resultManager.getDb().query("test_result", columns, "throughput_direction = ? AND bearer = ?", new String[] {(direction == DataDirection.DOWNLOAD ? "10" : "20"),"10"}, null, null, null);
        } else if(selectedType == DataType.MOBILE) {
            cursor = resultManager.getDb().query("test_result", columns, "throughput_direction = ? AND bearer != ?", new String[] {(direction == DataDirection.DOWNLOAD ? "10" : "20"),"10"}, null, null, null);
        } else {
            cursor = resultManager.getDb().query("test_result", columns, "throughput_direction = ?", new String[] {(direction == DataDirection.DOWNLOAD ? "10" : "20")}, null, null, null);
        }

        SparseIntArray buckets = new SparseIntArray(100);
        while(cursor.moveToNext()) {
            int throughput = cursor.getInt(cursor.getColumnIndex("throughput"));
            // Integer division truncates, so throughputs 0 to 999 fall in bucket 0 and, for
            // example, 2500 falls in bucket 2.
            int bucket =  Math.round(throughput) / 1000;
            // get returns 0 for an absent key, and append stores the new count whether or not the
            // key already exists, so this adds one to the bucket's tally.
            buckets.append(bucket, buckets.get(bucket) + 1);
            if(bucket > maxBucket) maxBucket = bucket;
        }
        // Only a chart with no matching rows at all is hidden; rows that land only in bucket 0
        // leave it visible but without bars.
        if(buckets.size() == 0){
            chart.setVisibility(View.GONE);
        } else {
            chart.setVisibility(View.VISIBLE);
        }
        for(int i = 0; i < buckets.size(); i++){
            int bucket = buckets.keyAt(i);
            int count  = buckets.get(bucket);
            // Bucket 0 is counted, and can set maxBucket, but is never drawn as a bar.
            if(bucket != 0) entries.add(new BarEntry(bucket, count));

        }
        cursor.close();

        BarDataSet set1 = new BarDataSet(entries, label);
        set1.setDrawValues(false);
        set1.setColor(color);

        ArrayList<IBarDataSet> dataSets = new ArrayList<>();
        dataSets.add(set1);

        BarData data = new BarData(dataSets);
        data.setValueTextSize(10f);
        // Width 1 matches the one-unit spacing between buckets, so neighbouring bars touch.
        data.setBarWidth(1f);

        chart.setData(data);
        chart.invalidate();
    }

    /**
     * Redraws both charts and raises the shared x maximum to cover any higher bucket.
     */
    private void setDataType(DataType type){
        // Stored first because populateChart reads the static field to choose both the query and
        // the title.
        selectedType = type;
        populateChart(downloadChart, DataDirection.DOWNLOAD, "Download (Mbps)", ColorTemplate.f[0]);
        populateChart(uploadChart, DataDirection.UPLOAD, "Upload (Mbps)", ColorTemplate.f[1]);
        if(maxBucket != Integer.MIN_VALUE) {
            for (BarChart chart : charts) {
                chart.getXAxis().setAxisMaximum(maxBucket + 1f);
                // Makes the chart recompute its bounds from the new data and axis maximum before
                // redrawing.
                chart.notifyDataSetChanged();
                chart.invalidate();
            }
        }
    }

    enum DataType{ MOBILE, WIFI, BOTH }
    enum DataDirection{ UPLOAD, DOWNLOAD }

}
