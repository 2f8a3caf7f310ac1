/*
 * Draws a donut chart of how connectivity test ping times spread over four ranges, for the period
 * chosen in the card header. Each period change or refresh calls loadData, which cancels any
 * running ConnectionTimeTask and starts a new one on the shared thread pool. The task sets the
 * label on the main thread, then counts rows per ping range in the background and builds the pie
 * data with colours and labels. Back on the main thread, it puts the data on the chart along with
 * a "Good" share, the under-500 ms percentage.
 */
package com.evtavo.hdmeasure.cards;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.os.AsyncTask;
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
import com.evtavo.hdmeasure.results.ResultManager;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;

import com.evtavo.hdmeasure.R;

public class PieConnectionTimeCard extends CardTime {

    private final Context context;
    private final ResultManager results;
    private final PieChart chart;
    private final TextView label;

    /**
     * Bucket keys, also used as SparseIntArray keys, so their ascending order fixes the order of
     * the slices.
     */
    private final int lowBucket = 0;
    private final int midLowBucket = 1;
    private final int midHighBucket = 2;
    private final int highBucket = 3;

    /**
     * Durations in milliseconds; the largest, weekMillis, is 604,800,000, which is within int
     * range.
     */
    private final int minuteMillis = 60 * 1000;
    private final int hourMillis = 60 * minuteMillis;
    private final int dayMillis = 24 * hourMillis;
    private final int weekMillis = 7 * dayMillis;
    private final int halfHourMillis = 30 * minuteMillis;

    /**
     * Static, so every instance shares the chosen period; the task reads it when it runs.
     */
    private static Enums.TimePeriod period = Enums.TimePeriod.ONE_WEEK;
    /**
     * Columns fetched by the query; the ping is read by name through getColumnIndex, so this order
     * does not affect reading.
     */
    private final String[] columns = {"timestamp", "ping_avg_ms", "bearer"};

    public PieConnectionTimeCard(Context context, TextView label, PieChart chart, View header) {
        this.chart = chart;
        this.label = label;
        attachPeriodMenu(context, header);

        this.context = context;
        results = new ResultManager(context);
        // Must follow the field assignments, because configureChart ends by starting a load that
        // uses context and results.
        configureChart();
    }

    @Override
    protected void onPeriodSelected(Enums.TimePeriod newPeriod) {
        period = newPeriod;
        loadData();
    }

    @Override
    public void refresh() {
        loadData();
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

        loadData();
    }

    private ConnectionTimeTask currentTask;

    /**
     * Each call starts a separate task on the shared pool and cancels the previous one, so only
     * the most recent task sets what the chart shows.
     */
    private synchronized void loadData() {
        if (currentTask != null) {
            // With false, a running query is not interrupted, but AsyncTask then calls onCancelled
            // instead of onPostExecute, so the old result is never applied.
            currentTask.cancel(false);
        }
        currentTask = new ConnectionTimeTask();
        currentTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Upper bounds are exclusive: 499 is low, 500 and 750 are mid-low, 1000 is mid-high, and 4000
     * or more is high.
     */
    private int bucketForPing(final int ping) {

        if(ping < 500) {
            return lowBucket;
        } else if (ping < 1000) {
            return midLowBucket;
        } else if (ping < 4000) {
            return midHighBucket;
        } else {
            return highBucket;
        }
    }

    /**
     * An inner class, so it reads the card's fields, bucketForPing and the static period directly.
     */
    private class ConnectionTimeTask extends AsyncTask<Void, Void, Void> {

        /**
         * Used on the main thread for the centre text; the background pass creates its own
         * formatter.
         */
        DecimalFormat format = new DecimalFormat("#.#");

        /**
         * Written in doInBackground and read in onPostExecute, which AsyncTask runs only after the
         * background work has finished.
         */
        private float goodPercent = 0;
        private PieData data;

        @Override
        protected Void doInBackground(Void... params) {

            Cursor cursor;
            // Only connectivity tests are counted; the test type is bound as a query argument
            // rather than written into the SQL.
            if (period == Enums.TimePeriod.TODAY) {
                cursor= results.getDb().query(
                        "test_result",
                        columns,
                        "timestamp >  datetime('now', '-24 hours')  AND test_type = ?" ,
                        new String[]{"connectivity"},
                        null, null, "timestamp ASC");
            } else {
                cursor = results.getDb().query(
                        "test_result",
                        columns,
                        "timestamp >  datetime('now', '-7 days') AND test_type = ?",
                        new String[]{"connectivity"},
                        null, null, "timestamp ASC");
            }

            try {
                List<PieEntry> entries = new ArrayList<PieEntry>();
                // All four buckets start at zero, so each always gets an entry even when no ping
                // falls into it.
                SparseIntArray counts = new SparseIntArray();
                counts.put(lowBucket, 0);
                counts.put(midLowBucket, 0);
                counts.put(midHighBucket, 0);
                counts.put(highBucket, 0);
                int total = 0;

                while (cursor.moveToNext()) {

                    int ping = cursor.getInt(cursor.getColumnIndex("ping_avg_ms"));
                    int bucket = bucketForPing(ping);
                    int count = counts.get(bucket);
                    // Each row is one test, so the total grows by exactly one per row.
                    total += 1;
                    counts.put(bucket, count + 1);
                }

                float[] percentages = new float[counts.size()];
                NumberFormat f = new DecimalFormat("#.#");
                int[] colors = new int[counts.size()];
                goodPercent = 0;

                for (int i = 0; i < counts.size(); i++) {
                    String percentLabel;
                    int bucket = counts.keyAt(i);
                    // With no rows, total is 0 and every slice gets 0 instead of a division by
                    // zero. Example: 4, 2, 1 and 1 pings out of 8 give 50, 25, 12.5 and 12.5.
                    float percent = total == 0 ? 0f : ((float) counts.get(bucket) / (float) total) * 100f;
                    percentages[i] = percent;


                    if (bucket == lowBucket) {
                        // The under-500 ms share becomes the centre text value, 50 in the example
                        // above.
                        goodPercent = percent;
                        percentLabel = "<500ms";
                        colors[i] = ColorTemplate.f[0];
                    } else if (bucket == midLowBucket) {
                        percentLabel = "<1000ms";
                        colors[i] = ColorTemplate.d[1];
                    } else if (bucket == midHighBucket) {
                        percentLabel = "<4000ms";
                        colors[i] = ColorTemplate.f[2];
                    } else {
                        percentLabel = ">4000ms";
                        colors[i] = ColorTemplate.f[3];
                    }

                    // Each entry label carries both the range and the rounded percentage, such as
                    // "<1000ms (25%)".
                    entries.add(new PieEntry(percentages[i], percentLabel + " (" + f.format(percent) + "%)"));
                }

                PieDataSet dataSet = new PieDataSet(entries, "Connection time");
                dataSet.setDrawValues(false);
                dataSet.setValueTextSize(7f);
                dataSet.setAxisDependency(YAxis.AxisDependency.RIGHT);

                dataSet.setColors(colors);

                // Built off the main thread and stored in the field for onPostExecute to apply.
                data = new PieData(dataSet);
            } finally {
                cursor.close();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void v) {
            // Runs on the main thread, where the chart may be changed.
            chart.setCenterText("Good: " + format.format(goodPercent) + "%");
            chart.setData(data);
            chart.invalidate();
        }

        @Override
        protected void onPreExecute() {
            // Runs on the main thread before the query starts, so the label changes at once, ahead
            // of the new data.
            if (period == Enums.TimePeriod.TODAY) {
                label.setText(context.getString(R.string.card_connection_time) + " " + context.getString(R.string.period_today));
            } else {
                label.setText(context.getString(R.string.card_connection_time) + " " + context.getString(R.string.period_one_week));
            }
        }
    }
}
