/*
 * Shows, for a chosen period, how stored test results split across radio bearer groups as a donut
 * chart, with the share that had a bearer shown as coverage in the centre. loadBearerData runs an
 * SQL count grouped by radio_bearer on the ResultManager database. It then folds each bearer into
 * 2G, 3G, 4G/5G or none with BearerHelper, converts the counts to percentages and rebuilds the
 * chart. It is called from setupChart and again on each period change or refresh, on the calling
 * thread rather than in a background task. The period is a static field shared by all instances.
 */
package com.evtavo.hdmeasure.cards;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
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
import java.util.ArrayList;
import java.util.List;

import com.evtavo.hdmeasure.R;

public class PieRadioBearerCard extends CardTime {

    /**
     * Static, so all instances share the selected period; the default is one week.
     */
    private static Enums.TimePeriod timePeriod = Enums.TimePeriod.ONE_WEEK;

    private final PieChart chart;
    private final TextView label;
    private final ResultManager resultManager;
    private final Context context;

    public PieRadioBearerCard(Context context, final TextView label, PieChart chart,
                              final View spinner) {

        this.chart = chart;
        this.label = label;

        attachPeriodMenu(context, spinner);
        this.context = context;
        // One manager per card; every load reuses its database.
        resultManager = new ResultManager(context);
        setupChart();
    }

    /**
     * One-time styling: white centre hole, no rotation or tap highlighting, no slice labels, and a
     * top-left vertical legend that carries the percentages. It ends with the first load.
     */
    private void setupChart() {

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

        // entry label styling
        chart.setDrawEntryLabels(false);
        chart.setUsePercentValues(true);

        Legend legend = chart.getLegend();
        legend.setVerticalAlignment(Legend.LegendVerticalAlignment.TOP);
        legend.setHorizontalAlignment(Legend.LegendHorizontalAlignment.LEFT);
        legend.setOrientation(Legend.LegendOrientation.VERTICAL);
        legend.setDrawInside(false);
        legend.setXEntrySpace(7f);
        legend.setYEntrySpace(0f);
        legend.setYOffset(0f);

        chart.setEntryLabelColor(Color.WHITE);
        chart.setEntryLabelTextSize(12f);

        loadBearerData();
    }

    private void loadBearerData() {
        int total = 0;
        Cursor cursor;
        // The date filters are relative to now, so TODAY means the last 24 hours rather than the
        // calendar day and ONE_WEEK the last seven days. Every other period falls through to the
        // unfiltered query. The label is set before querying, so it shows the new period even when
        // nothing matches.
        if (timePeriod == Enums.TimePeriod.TODAY) {
            label.setText(context.getString(R.string.card_radio_bearer) + " " + context.getString(R.string.period_today));
            cursor = resultManager.getDb().rawQuery("SELECT radio_bearer, COUNT(radio_bearer) FROM test_result WHERE timestamp > datetime('now', '-1 days') GROUP BY radio_bearer", null);
        } else if (timePeriod == Enums.TimePeriod.ONE_WEEK) {
            label.setText(context.getString(R.string.card_radio_bearer) + " " + context.getString(R.string.period_one_week));
            cursor = resultManager.getDb().rawQuery("SELECT radio_bearer, COUNT(radio_bearer) FROM test_result WHERE timestamp > datetime('now', '-7 days') GROUP BY radio_bearer", null);
        } else {
            label.setText(context.getString(R.string.card_radio_bearer) + " " + context.getString(R.string.period_all_time));
            cursor = resultManager.getDb().rawQuery("SELECT radio_bearer, COUNT(radio_bearer) FROM test_result GROUP BY radio_bearer", null);
        }
        try {
            // Calculate the percentage of radio bearers
            // bearer groups: 10 = 2G, 20 = 3G, 30 = 4G/5G, 0 = none
            List<PieEntry> rbValues = new ArrayList<>();
            // Each group key is seeded with 0 so every group gets a slice and legend line even
            // without results, e.g. "2G (0%)".
            SparseIntArray rbCounts = new SparseIntArray();
            rbCounts.put(10, 0);
            rbCounts.put(20, 0);
            rbCounts.put(30, 0);
            rbCounts.put(30, 0);
            rbCounts.put(0, 0);
            float noBearer = 0;

            while (cursor.moveToNext()) {
                // first get all bearers and count them
                int bearer = cursor.getInt(0);
                // Bearers that none of the helpers recognise stay in key 0 and are counted as no
                // bearer.
                int b = 0;
                if (BearerHelper.isBearer2G(bearer)) {
                    b = 10;
                } else if (BearerHelper.isBearer3G(bearer)) {
                    b = 20;
                } else if (BearerHelper.isBearer4G(bearer) || BearerHelper.isBearer5G(bearer)) {
                    b = 30;
                }
                // Adding to the group's running count merges different bearer values that fall
                // into the same group, such as 4G and 5G. COUNT skips NULLs, so a NULL bearer
                // group adds 0.
                int count = cursor.getInt(1);
                int current = rbCounts.get(b);
                total += count;
                rbCounts.put(b, current + count);
            }

            // With nothing counted the chart is cleared and the method returns; the finally block
            // still closes the cursor.
            if (total == 0) {
                chart.clear();
                return;
            }

            int[] bearerColor = new int[rbCounts.size()];
            float[] bearersTime = new float[rbCounts.size()];
            // "#.#" gives at most one decimal place, e.g. 33.333 becomes 33.3.
            DecimalFormat df = new DecimalFormat("#.#");
            // SparseIntArray iterates keys in ascending order, so entries come out as None, 2G,
            // 3G, 4G. Example: counts of none 2, 2G 1, 3G 1 and 4G 6 give a total of 10 and shares
            // of 20, 10, 10 and 60 percent.
            for (int i = 0; i < rbCounts.size(); i++) {
                int k = rbCounts.keyAt(i);
                String rb;

                bearersTime[i] = ((float) rbCounts.get(k) / total) * 100;
                if (k == 10) {
                    rb = "2G";
                    bearerColor[i] = ColorTemplate.f[0];
                } else if (k == 20) {
                    rb = "3G";
                    bearerColor[i] = ColorTemplate.f[1];
                } else if (k == 30) {
                    rb = "4G";
                    bearerColor[i] = ColorTemplate.f[2];
                } else {
                    rb = "None";
                    // The none share is kept so the centre can show coverage as 100 minus it; in
                    // the example above that is 80.
                    noBearer = bearersTime[i];
                    bearerColor[i] = ColorTemplate.f[3];
                }
                rbValues.add(new PieEntry(bearersTime[i], rb + " (" + df.format(bearersTime[i]) + "%)"));
            }

            PieDataSet dataSet = new PieDataSet(rbValues, "");
            // Values are not drawn on slices; the legend text already holds each percentage.
            dataSet.setDrawValues(false);
            dataSet.setValueTextSize(7f);

            dataSet.setAxisDependency(YAxis.AxisDependency.RIGHT);
            dataSet.setColors(bearerColor);

            chart.setCenterText(context.getString(R.string.card_radio_bearer_coverage, df.format(100 - noBearer)));

            PieData d = new PieData(dataSet);
            chart.setData(d);
            chart.invalidate();
        } finally {
            // Runs on both the early return and the normal path, so the cursor is always released.
            cursor.close();
        }
    }

    @Override
    protected void onPeriodSelected(Enums.TimePeriod period) {
        // Stores the shared period, then reloads synchronously on the calling thread.
        timePeriod = period;
        loadBearerData();
    }

    @Override
    public void refresh() {
        loadBearerData();
    }
}
