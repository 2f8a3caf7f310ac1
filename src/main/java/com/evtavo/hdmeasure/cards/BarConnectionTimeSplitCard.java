/*
 * Draws one stacked bar per network type (2G, 3G, 4G, WiFi) showing what fraction of connectivity
 * test results had a good, average or bad average ping over the selected period. The constructor
 * styles the chart, and styleChart ends by starting the first load; a period change or refresh
 * starts a new load. LoadChartDataTask queries test_result on a pool thread and counts each row
 * into a per-type SparseIntArray through the bucketPing methods. The compute*Shares methods turn
 * those counts into fractions, and onPostExecute hands the finished BarData to the chart on the UI
 * thread. The selected period is a static field, so every instance of this card shares it.
 */
package com.evtavo.hdmeasure.cards;

import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.TextView;

import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.formatter.ValueFormatter;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;
import com.github.mikephil.charting.utils.ColorTemplate;
import com.evtavo.hdmeasure.Enums;
import com.evtavo.hdmeasure.cards.types.CardTime;
import com.evtavo.hdmeasure.helpers.BearerHelper;
import com.evtavo.hdmeasure.results.ResultManager;

import java.util.ArrayList;
import java.util.List;

import com.evtavo.hdmeasure.R;

public class BarConnectionTimeSplitCard extends CardTime {

    /**
     * Static, so a period picked on one instance applies to every instance for the life of the
     * process; the queries and the title test only for TODAY, so any other value reads as the last
     * seven days.
     */
    private static Enums.TimePeriod timePeriod = Enums.TimePeriod.ONE_WEEK;
    
    private final Context context;
    private final BarChart chart;
    private final TextView titleView;
    private final ResultManager resultManager;

    /**
     * Per-type tallies: compute*Shares first stores raw counts here, then rescales them to
     * fractions of their sum, so the three fields add up to 1 unless all are zero.
     */
    private class Proportions {
        float good;
        float average;
        float bad;

        Proportions(int g, int a, int b) {
            good = g;
            average = a;
            bad = b;
        }
    }

    /**
     * styleChart must run after resultManager is assigned, because it ends by starting the load
     * task, which queries through resultManager.
     */
    public BarConnectionTimeSplitCard(Context context, TextView titleView, BarChart chart, View periodMenu) {
        this.chart = chart;
        this.titleView = titleView;

        attachPeriodMenu(context, periodMenu);

        this.context = context;
        this.resultManager = new ResultManager(context);
        styleChart();
    }

    private final int msPerMinute = 60000;
    private final int msPerHour = 3600000;
    private final int msPerDay = 86400000;
    private final int msPerWeek = 604800000;
    private final int msPerHalfHour = 1800000;

    // Ping bucket keys; within each network type a lower key is a better result.
    private final int bucketIndex0 = 0;
    private final int bucketIndex1 = 1;
    private final int bucketIndex2 = 2;

    private final int bucketIndex4 = 4;

    private final int bucketIndex5 = 5;


    private final String[] columns = new String[] {"timestamp", "ping_avg_ms", "bearer"};

    /**
     * Reads the static timePeriod in both onPreExecute and doInBackground, so the title and the
     * query follow whatever period was set when the task was started.
     */
    private class LoadChartDataTask extends AsyncTask<Void, Void, BarData> {

        @Override
        protected BarData doInBackground(Void... voids) {
            Cursor cursor;

            // Only query those results that we will actually graph.
            if (timePeriod == Enums.TimePeriod.TODAY) {
                // A rolling 24 hours back from now, not since midnight; the text comparison relies
                // on timestamp being stored in the same 'YYYY-MM-DD HH:MM:SS' UTC form that
                // SQLite's datetime() returns.
                cursor = resultManager.getDb().query(
                        "test_result",
                        columns,
                        "timestamp >  datetime('now', '-24 hours')  AND test_type = ?", new String[]{"connectivity"},
                        null,
                        null,
                        "timestamp ASC");
            } else {
                // Every period other than TODAY takes this rolling seven-day window.
                cursor = resultManager.getDb().query(
                        "test_result",
                        columns,
                        "timestamp >  datetime('now', '-7 days') AND test_type = ?", new String[]{"connectivity"},
                        null,
                        null,
                        "timestamp ASC");
            }

            // The finally block closes the cursor even if counting or building the chart data
            // throws.
            try {
                ArrayList<BarEntry> values = new ArrayList<>();
                SparseIntArray g2Buckets = new SparseIntArray();
                SparseIntArray g3Buckets = new SparseIntArray();
                SparseIntArray g4Buckets = new SparseIntArray();
                SparseIntArray WiFiBuckets = new SparseIntArray();

                // The following bucket index defines correspond to good, average, bad as drawn in the graph.
                // The x-axis values should not be confused with these. (e.g. the 4th bar in the graph corresponds to Wi-Fi)
                int g2BucketIndex1 = 1;
                int g2BucketIndex2 = 2;
                int g2BucketIndex5 = 5;

                // We are using the reverse index so that the largest value indicates bad.
                int g3BucketIndex1 = 1;
                int g3BucketIndex2 = 2;
                int g3BucketIndex5 = 5;

                int g4BucketIndex0 = 0;
                int g4BucketIndex1 = 1;
                int g4BucketIndex4 = 4;

                int WiFiBucketIndex0 = 0;
                int WiFiBucketIndex1 = 1;
                int WiFiBucketIndex4 = 4;

                // Each type is seeded with exactly the keys its bucketPing method can return
                // (1/2/5 for 2G and 3G, 0/1/4 for 4G and WiFi), so all three classes start at
                // zero.
                g2Buckets.put(g2BucketIndex1, 0);
                g2Buckets.put(g2BucketIndex2, 0);
                g2Buckets.put(g2BucketIndex5, 0);

                g3Buckets.put(g3BucketIndex1, 0);
                g3Buckets.put(g3BucketIndex2, 0);
                g3Buckets.put(g3BucketIndex5, 0);

                g4Buckets.put(g4BucketIndex0, 0);
                g4Buckets.put(g4BucketIndex1, 0);
                g4Buckets.put(g4BucketIndex4, 0);

                WiFiBuckets.put(WiFiBucketIndex0, 0);
                WiFiBuckets.put(WiFiBucketIndex1, 0);
                WiFiBuckets.put(WiFiBucketIndex4, 0);

                // Each row adds one to one bucket. Example: a 4G row with ping 350 gets key 1 from
                // bucketPing4g, so g4Buckets[1] goes up by one. The checks run 3G, 4G, 2G, then
                // bearer 10, so a code that several helpers accept counts only under the first
                // match. A row that matches none is not counted.
                while(cursor.moveToNext()) {
                    int ping = cursor.getInt(cursor.getColumnIndex("ping_avg_ms"));
                    int bearer = cursor.getInt(cursor.getColumnIndex("bearer"));

                    if (BearerHelper.isBearer3G(bearer)) {
                        int bucket = bucketPing3g(ping);
                        g3Buckets.put(bucket, g3Buckets.get(bucket) + 1);
                    }

                    else if (BearerHelper.isBearer4G(bearer)) {
                        int bucket = bucketPing4g(ping);
                        g4Buckets.put(bucket, g4Buckets.get(bucket) + 1);
                    }

                    else if (BearerHelper.isBearer2G(bearer)) {
                        int bucket = bucketPing2g(ping);
                        g2Buckets.put(bucket, g2Buckets.get(bucket) + 1);
                    }

                    else if (bearer == 10) {
                        int bucket = bucketPingWifi(ping);
                        WiFiBuckets.put(bucket, WiFiBuckets.get(bucket) + 1);
                    }
                }

                Proportions p;

                // ------- Add 2G data
                p = compute2gShares(g2Buckets);
                // Stack values run bad, average, good from the bottom up; this order must match
                // setStackLabels and getBarColors index for index. The x positions 0–3 index the
                // networkTypes labels in styleChart.
                values.add(new BarEntry(0, new float[]{p.bad, p.average, p.good}, "2G"));

                // ------- Add 3G data
                p = compute3gShares(g3Buckets);
                values.add(new BarEntry(1, new float[]{p.bad, p.average, p.good}, "3G"));

                // ------- Add 4G data
                p = compute4gShares(g4Buckets);
                values.add(new BarEntry(2, new float[]{p.bad, p.average, p.good}, "4G"));

                // ------- Add WiFi data
                p = computeWifiShares(WiFiBuckets);
                // A type with no readings still gets an entry whose three values are 0, so its
                // slot stays on the axis with an empty bar.
                values.add(new BarEntry(3, new float[]{p.bad, p.average, p.good}, "WiFi"));


                // The label is empty because styleChart turns the legend off.
                BarDataSet set = new BarDataSet(values, "");
                set.setDrawValues(false);
                set.setColors(getBarColors());
                set.setStackLabels(new String[]{"Bad", "Average", "Good"});

                List<IBarDataSet> dataSets = new ArrayList<>();
                dataSets.add(set);

                BarData barData = new BarData(dataSets);
                return barData;

            } finally {
                cursor.close();
            }
        }

        /**
         * Runs on the UI thread; a task cancelled by loadChartData gets onCancelled instead, so it
         * never reaches the chart.
         */
        @Override
        protected void onPostExecute(BarData data) {
            if (data != null) {
                data.setHighlightEnabled(false);
                chart.setData(data);
            }

            chart.invalidate();
        }

        /**
         * Runs on the UI thread before the query starts, so the title changes at once when a new
         * period is chosen.
         */
        @Override
        protected void onPreExecute() {

            if (timePeriod == Enums.TimePeriod.TODAY){
                titleView.setText(context.getString(R.string.card_connection_time_split) + " " + context.getString(R.string.period_today));
            } else {
                titleView.setText(context.getString(R.string.card_connection_time_split) + " " + context.getString(R.string.period_one_week));
            }
        }

    }

    /**
     * The limits are inclusive: a ping of 500 or less gives 1 (good), 501–1000 gives 2 (average),
     * and above 1000 gives 5 (bad). A zero or negative ping counts as good.
     */
    private int bucketPing2g(int ping) {
        if (ping <= 500) {
            return 1;
        } else if (ping <= 1000) {
            return 2;
        } else {
            return 5;
        }
    }

    /**
     * Same limits and keys as 2G, so compute3gShares reads keys 1, 2 and 5.
     */
    private int bucketPing3g(int ping) {
        if (ping <= 500) {
            return 1;
        } else if (ping <= 1000) {
            return 2;
        } else {
            return 5;
        }
    }

    /**
     * A ping of 200 or less gives 0 (good), 201–500 gives 1 (average), and above 500 gives 4
     * (bad).
     */
    private int bucketPing4g(int ping) {
        if (ping <= 200) {
            return 0;
        } else if (ping <= 500) {
            return 1;
        } else {
            return 4;
        }
    }

    /**
     * Same limits and keys as 4G, matching computeWifiShares' keys 0, 1 and 4.
     */
    private int bucketPingWifi(int ping) {
        if (ping <= 200) {
            return 0;
        } else if (ping <= 500) {
            return 1;
        } else {
            return 4;
        }
    }

    /**
     * Maps key 0 to good, 1 to average and 4 to bad, then divides each by their total: counts 6,
     * 3, 1 become 0.6, 0.3, 0.1. A zero total returns all zeros, which avoids NaN in the chart.
     */
    private Proportions computeWifiShares(SparseIntArray Buckets) {
        Proportions outValue = new Proportions(0, 0, 0);
        
        for (int i = 0; i < Buckets.size(); i++) {
            int key = Buckets.keyAt(i);
            // A key outside the expected three is ignored and adds nothing to the total.
            int value = Buckets.get(key);

            if (key == 0) {
                outValue.good = value;
            } else if (key == 1) {
                outValue.average = value;
            } else if (key == 4) {
                outValue.bad = value;
            }
        }

        float total = outValue.average + outValue.bad + outValue.good;

        if (total == 0) {
            return outValue;
        }

        outValue.average = (outValue.average / total);
        outValue.good = (outValue.good / total);
        outValue.bad = (outValue.bad / total);

        return outValue;
    }

    /**
     * Same key mapping and scaling as WiFi: keys 0, 1 and 4 give good, average and bad.
     */
    private Proportions compute4gShares(SparseIntArray Buckets) {
        Proportions outValue = new Proportions(0, 0, 0);
        
        for (int i = 0; i < Buckets.size(); i++) {
            int key = Buckets.keyAt(i);
            int value = Buckets.get(key);

            if (key == 0) {
                outValue.good = value;
            } else if (key == 1) {
                outValue.average = value;
            } else if (key == 4) {
                outValue.bad = value;
            }
        }

        float total = outValue.average + outValue.bad + outValue.good;

        if (total == 0) {
            return outValue;
        }

        outValue.average = (outValue.average / total);
        outValue.good = (outValue.good / total);
        outValue.bad = (outValue.bad / total);

        return outValue;
    }

    /**
     * Keys 1, 2 and 5 give good, average and bad. Example: counts 0, 2, 2 become 0, 0.5, 0.5.
     */
    private Proportions compute3gShares(SparseIntArray Buckets) {
        Proportions outValue = new Proportions(0, 0, 0);

        for (int i = 0; i < Buckets.size(); i++) {
            int key = Buckets.keyAt(i);
            int value = Buckets.get(key);

            if (key == 1) {
                outValue.good = value;
            } else if (key == 2) {
                outValue.average = value;
            } else if (key == 5) {
                outValue.bad = value;
            }
        }

        float total = outValue.average + outValue.bad + outValue.good;

        if (total == 0) {
            return outValue;
        }

        outValue.average = (outValue.average / total);
        outValue.good = (outValue.good / total);
        outValue.bad = (outValue.bad / total);

        return outValue;
    }

    /**
     * Same key mapping and scaling as 3G, because bucketPing2g uses the same keys.
     */
    private Proportions compute2gShares(SparseIntArray Buckets) {
        Proportions outValue = new Proportions(0, 0, 0);
        
        for (int i = 0; i < Buckets.size(); i++) {
            int key = Buckets.keyAt(i);
            int value = Buckets.get(key);

            if (key == 1) {
                outValue.good = value;
            } else if (key == 2) {
                outValue.average = value;
            } else if (key == 5) {
                outValue.bad = value;
            }
        }

        float total = outValue.average + outValue.bad + outValue.good;

        if (total == 0) {
            return outValue;
        }

        outValue.average = (outValue.average / total);
        outValue.good = (outValue.good / total);
        outValue.bad = (outValue.bad / total);

        return outValue;
    }

    /**
     * Color i paints stack segment i, so this order has to follow the bad, average, good stack
     * values.
     */
    private int[] getBarColors() {
        int[] bars = new int[3];

        bars[0] = ColorTemplate.f[2];    // bad
        bars[1] = ColorTemplate.f[1];    // avg
        bars[2] = ColorTemplate.f[0];    // good

        return bars;
    }

    /**
     * The most recent load task, kept so that the next load can cancel it.
     */
    private LoadChartDataTask currentTask;

    /**
     * Synchronized on the card to guard the swap of currentTask. cancel(false) lets a running
     * query finish, but the old task then skips onPostExecute, so only the newest load updates the
     * chart. The thread pool executor lets this load run beside other cards' tasks.
     */
    private synchronized void loadChartData() {
        if (currentTask != null) {
            currentTask.cancel(false);
        }
        LoadChartDataTask task = new LoadChartDataTask();
        currentTask = task;
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void styleChart() {
        BarChart mChart = chart;
        
        mChart.getDescription().setEnabled(false);
        // The negative top offset pulls the plot upward, and the bottom offset leaves room for the
        // network-type labels.
        mChart.setExtraOffsets(0f, -35f, 0f, 25f);
        mChart.setDragDecelerationFrictionCoef(0.95f);
        
        mChart.setHighlightPerTapEnabled(false);
        // With touch off, taps and drags are ignored, so the friction setting above has no effect
        // on input.
        mChart.setTouchEnabled(false);


        YAxis yl = mChart.getAxisLeft();
        // The stacks start at 0; since each stack's fractions add up to at most 1, that is the
        // tallest any bar can be.
        yl.setAxisMinimum(0f);
        yl.setDrawLabels(false);
        yl.setDrawGridLines(false);


        YAxis yr = mChart.getAxisRight();
        yr.setDrawLabels(false);
        yr.setDrawGridLines(false);


        Legend l = mChart.getLegend();
        l.setVerticalAlignment(Legend.LegendVerticalAlignment.BOTTOM);
        l.setOrientation(Legend.LegendOrientation.HORIZONTAL);
        l.setDrawInside(false);
        l.setEnabled(false);


        /**
         * Setup the X axis
         */
        final String[] networkTypes = new String[]{"2G", "3G", "4G", "WiFi"};

        ValueFormatter formatter = new ValueFormatter() {
            @Override
            public String getFormattedValue(float value) {
                // Math.round turns the x value into an index into networkTypes, so 2.0 gives "4G";
                // the value must round to 0–3 for the lookup.
                return networkTypes[Math.round(value)];
            }
        };

        XAxis xAxis = mChart.getXAxis();
        xAxis.setValueFormatter(formatter);
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        // Four labels, one for each of the four bars built in doInBackground.
        xAxis.setLabelCount(4);
        xAxis.setDrawGridLines(false);

        loadChartData();
    }

    @Override
    protected void onPeriodSelected(Enums.TimePeriod timePeriod) {
        // Writes the static field, so the new period applies to every instance before the reload.
        this.timePeriod = timePeriod;
        loadChartData();
    }

    @Override
    public void refresh() {
        // Reloads with the current shared period, cancelling any load still pending.
        loadChartData();
    }


}
