/*
 * Draws a donut chart of how stored test results split between mobile, WiFi and no bearer, for a
 * period chosen from the card header menu. The constructor sets up the chart and loads data, and
 * each period change or refresh reloads it. loadBearerData runs a grouped count query on the
 * calling thread and folds the bearer codes into three buckets. It then turns the buckets into
 * percentages and sets the chart data, plus a centre text showing the share of results that have
 * any bearer.
 */
package com.evtavo.hdmeasure.cards;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.util.Log;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.TextView;

import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.data.PieEntry;
import com.github.mikephil.charting.utils.ColorTemplate;
import com.evtavo.hdmeasure.Enums;
import com.evtavo.hdmeasure.cards.types.CardTime;
import com.evtavo.hdmeasure.helpers.BearerHelper;
import com.evtavo.hdmeasure.results.ResultManager;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;

import com.evtavo.hdmeasure.R;

public class PieBearerCard extends CardTime {

    /**
     * Static, so every PieBearerCard shares the selected period.
     */
    private static Enums.TimePeriod period = Enums.TimePeriod.ONE_WEEK;
    private final TextView label;
    private final Context context;
    private final ResultManager results;
    private final PieChart chart;

    public PieBearerCard(Context context, TextView label, PieChart chart, View header) {
        this.chart = chart;
        this.label = label;
        attachPeriodMenu(context, header);

        this.context = context;
        results = new ResultManager(context);
        // Must come after context and results are assigned, because configureChart ends by loading
        // data through both.
        configureChart();
    }

    @Override
    protected void onPeriodSelected(Enums.TimePeriod newPeriod) {
        period = newPeriod;
        loadBearerData();
    }

    @Override
    public void refresh() {
        loadBearerData();
    }

    private void configureChart() {
        chart.getDescription().setEnabled(false);
        chart.setExtraOffsets(5, 10, 5, 5);
        chart.setDragDecelerationFrictionCoef(0.95f);
        chart.setDrawHoleEnabled(true);
        chart.setHoleColor(Color.WHITE);
        chart.setTransparentCircleColor(Color.WHITE);
        chart.setTransparentCircleAlpha(110);
        chart.setHoleRadius(58f);
        chart.setTransparentCircleRadius(61f);
        chart.setRotationAngle(0);
        chart.setRotationEnabled(false);
        chart.setHighlightPerTapEnabled(false);

        // Slice labels are off, so each slice's name and percentage are shown through the entry
        // labels in the legend.
        chart.setDrawEntryLabels(false);
        chart.setUsePercentValues(true);

        Legend l = chart.getLegend();
        l.setVerticalAlignment(Legend.LegendVerticalAlignment.TOP);
        l.setHorizontalAlignment(Legend.LegendHorizontalAlignment.LEFT);
        l.setOrientation(Legend.LegendOrientation.VERTICAL);
        l.setDrawInside(false);
        l.setXEntrySpace(7f);
        l.setYEntrySpace(0f);
        l.setYOffset(0f);

        chart.setEntryLabelColor(Color.WHITE);
        chart.setEntryLabelTextSize(12f);

        loadBearerData();
    }

    private void loadBearerData() {

        Cursor cursor;
        if (period == Enums.TimePeriod.TODAY) {
            label.setText(context.getString(R.string.card_bearer) + " " + context.getString(R.string.period_today));

            // Returns one row per distinct bearer code with its count, so several codes can fall
            // into the same bucket below.
            cursor = results.getDb().rawQuery("SELECT " + "bearer" + ", " + "COUNT(bearer)" +
                    " FROM " + "test_result" + " WHERE timestamp > datetime('now', '-1 days') GROUP BY " + "bearer", null);
        } else if (period == Enums.TimePeriod.ONE_WEEK) {
            label.setText(context.getString(R.string.card_bearer) + " " + context.getString(R.string.period_one_week));

            cursor = results.getDb().rawQuery("SELECT " + "bearer" + ", " + "COUNT(bearer)" +
                    " FROM " + "test_result" + " WHERE timestamp > datetime('now', '-7 days') GROUP BY " + "bearer", null);
        } else {
            label.setText(context.getString(R.string.card_bearer) + " " + context.getString(R.string.period_all_time));

            cursor = results.getDb().rawQuery("SELECT " + "bearer" + ", " + "COUNT(bearer)" +
                    " FROM " + "test_result" + " GROUP BY " + "bearer", null);
        }

        try {
            List<PieEntry> entries = new ArrayList<PieEntry>();
            // Bucket keys: 30 = mobile, 40 = WiFi (bearer 10), 0 = none
            SparseIntArray counts = new SparseIntArray();
            // All three buckets are seeded with zero so each one gets a slice; keyAt below walks
            // them in ascending key order: None, Mobile, WiFi.
            counts.put(30, 0);
            counts.put(40, 0);
            counts.put(0, 0);
            int total = 0;

            while (cursor.moveToNext()) {
                int bearer = cursor.getInt(0);
                int bucket;
                // Every 2G to 5G code counts as mobile, code 10 counts as WiFi, and any other
                // code, including unknown ones, counts as none.
                if (BearerHelper.isBearer5G(bearer) || BearerHelper.isBearer4G(bearer) || BearerHelper.isBearer3G(bearer) ||
                        BearerHelper.isBearer2G(bearer)) {
                    bucket = 30;
                } else if (bearer == 10) {
                    bucket = 40;
                } else {
                    bucket = 0;
                }
                int count = cursor.getInt(1);
                int currentCount = counts.get(bucket);
                // The grouped counts are summed rather than the rows, so total is the number of
                // results, not the number of distinct bearers.
                total += count;
                counts.put(bucket, currentCount + count);
            }

            // With no results the percentage step would divide by zero, so the chart is cleared
            // and left empty; the finally block still closes the cursor.
            if (total == 0) {
                chart.clear();
                return;
            }

            float[] percentages = new float[counts.size()];
            float none = 0;
            NumberFormat f = new DecimalFormat("#.#");
            int[] colors = new int[counts.size()];

            for (int i = 0; i < counts.size(); i++) {
                String percentLabel;
                int bucket = counts.keyAt(i);
                // Example: 6 mobile, 3 WiFi and 1 none give a total of 10 and shares of 60, 30 and
                // 10 percent.
                float percent = ((float) counts.get(bucket) / (float) total) * 100F;
                Log.d("test", "pct " + percent);
                percentages[i] = percent;

                if (bucket == 30) {
                    percentLabel = "Mobile";
                    colors[i] = ColorTemplate.f[0];
                } else if (bucket == 40) {
                    percentLabel = "WiFi";
                    colors[i] = ColorTemplate.d[1];
                } else {
                    percentLabel = "None";
                    colors[i] = ColorTemplate.f[3];
                    // Kept for the centre text, which shows the share that has a bearer: 100 minus
                    // 10 gives 90 in the example above.
                    none = percent;
                }

                // The "#.#" pattern keeps at most one decimal, so 33.333 shows as 33.3 and 60.0 as
                // 60.
                entries.add(new PieEntry(percentages[i], percentLabel + " ("+f.format(percent)+"%)"));
            }

            PieDataSet dataSet = new PieDataSet(entries, "");
            dataSet.setDrawValues(false);
            dataSet.setValueTextSize(7f);
            dataSet.setAxisDependency(YAxis.AxisDependency.RIGHT);

            // colors is indexed like entries, so each slice gets the colour chosen for its bucket.
            dataSet.setColors(colors);
            chart.setCenterText(context.getString(R.string.card_bearer_center, f.format(100F - none)));

            PieData data = new PieData(dataSet);
            chart.setData(data);
            // Forces a redraw so the new data and centre text appear.
            chart.invalidate();
        } finally {
            cursor.close();
        }
    }

}
