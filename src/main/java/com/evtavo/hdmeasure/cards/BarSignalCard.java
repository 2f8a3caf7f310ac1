/*
 * Shows, for each of 2G, 3G, 4G and 5G, a histogram of how many test results fell at each
 * signal-strength percentage over the chosen period. setupCharts styles the four charts the same
 * way and then calls loadSignalChart once per chart; period changes and refresh repeat those four
 * calls. Each call sets the card title and runs its own AsyncTask, which turns each row's ASU
 * reading into a percentage with BearerHelper.calcAsuPercent and counts rows of that chart's
 * bearer codes per percentage. onPostExecute shows the chart with the counts, or hides it when
 * nothing above 0% was counted. The period is a static field shared by every instance.
 */
package com.evtavo.hdmeasure.cards;

import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.TextView;

import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.formatter.ValueFormatter;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;
import com.github.mikephil.charting.utils.ColorTemplate;
import com.evtavo.hdmeasure.Enums;
import com.evtavo.hdmeasure.adapters.CardViewAdapter;
import com.evtavo.hdmeasure.cards.types.CardTime;
import com.evtavo.hdmeasure.helpers.BearerHelper;
import com.evtavo.hdmeasure.results.ResultManager;

import java.util.ArrayList;
import java.util.List;

import com.evtavo.hdmeasure.R;

public class BarSignalCard extends CardTime {


    /**
     * Static and shared across instances. TODAY and ONE_WEEK filter by time; any other value reads
     * the whole table.
     */
    private static Enums.TimePeriod timePeriod = Enums.TimePeriod.ONE_WEEK;

    private final TextView titleView;
    private final BarChart chart2g;
    private final BarChart chart3g;
    private final BarChart chart4g;
    private final BarChart chart5g;

    private final Context context;
    private final ResultManager resultManager;

    public BarSignalCard(Context context, CardViewAdapter.SignalViewHolder holder) {
        this.context = context;
        this.resultManager = new ResultManager(context);

        titleView = holder.titleView;

        chart2g = holder.chart2g;
        chart3g = holder.chart3g;
        chart4g = holder.chart4g;
        chart5g = holder.chart5g;

        attachPeriodMenu(context, holder.periodMenu);

        setupCharts();
    }

    /**
     * There is no test_type filter, so rows from every test type are counted.
     */
    private final String[] signalColumns = {
            "signal_asu",
            "radio_bearer",
    };

    /**
     * A linear scan that returns true when num occurs in arr; an empty array always gives false.
     */
    private static boolean containsBearer(int[] arr, int num) {
        for (int i : arr) {
            if (i == num) {
                return true;
            }
        }
        return false;
    }

    /**
     * In every chart the x axis is the signal percentage and the y axis is the number of readings.
     */
    private void setupCharts() {
        List<BarChart> charts = new ArrayList<>();
        charts.add(chart2g);
        charts.add(chart3g);
        charts.add(chart4g);
        charts.add(chart5g);

        for (BarChart chart : charts) {
            chart.getDescription().setEnabled(false);

            chart.setDrawBarShadow(false);
            chart.setDrawValueAboveBar(true);

            chart.setTouchEnabled(false);

            XAxis xAxis = chart.getXAxis();
            xAxis.setDrawAxisLine(false);
            // A fixed 0–100 range keeps all four charts on the same scale, whatever percentages
            // occur.
            xAxis.setAxisMinimum(0);
            xAxis.setAxisMaximum(100);
            xAxis.setDrawGridLines(true);
            xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
            xAxis.setGranularity(1f);
            xAxis.setValueFormatter(new ValueFormatter() {
                @Override
                public String getFormattedValue(float value) {
                    // Floors and appends a percent sign, so 37.6 becomes "37%".
                    return "" + (int) Math.floor(value) + "%";
                }
            });

            chart.getAxisRight().setEnabled(false);
            YAxis yLeft = chart.getAxisLeft();
            yLeft.setDrawAxisLine(false);
            yLeft.setDrawGridLines(false);
            yLeft.setDrawLabels(true);
            // Counts are whole numbers, so the axis starts at zero and labels step by at least 1.
            yLeft.setAxisMinimum(0);
            yLeft.setGranularity(1f);
            yLeft.setValueFormatter(new ValueFormatter() {
                @Override
                public String getFormattedValue(float value) {
                    return "" + (int) Math.floor(value);
                }
            });
        }

        loadSignalChart(chart2g, ColorTemplate.f[0], "2G", BearerHelper.bearers2G);
        loadSignalChart(chart3g, ColorTemplate.f[1], "3G", BearerHelper.bearers3G);
        loadSignalChart(chart4g, ColorTemplate.f[2], "4G", BearerHelper.bearers4G);
        loadSignalChart(chart5g, ColorTemplate.f[3], "5G", BearerHelper.bearers5G);
    }

    /**
     * The title is set again on every call, so the four calls in a row write the same text four
     * times.
     */
    private void loadSignalChart(BarChart chart, int color, String majorNetwork, int[] bearers) {

        if (BarSignalCard.timePeriod == Enums.TimePeriod.TODAY) {
            titleView.setText(context.getString(R.string.card_signal_strength) + " " + context.getString(R.string.period_today));
        } else if (BarSignalCard.timePeriod == Enums.TimePeriod.ONE_WEEK) {
            titleView.setText(context.getString(R.string.card_signal_strength) + " " + context.getString(R.string.period_one_week));
        } else {
            titleView.setText(context.getString(R.string.card_signal_strength) + " " + context.getString(R.string.period_all_time));
        }

        // execute() uses AsyncTask's default serial executor, so the four chart loads run one
        // after another.
        new AsyncTask<Void, Void, Void>() {
            // Written in doInBackground and read in onPostExecute; it stays null when there is
            // nothing to draw.
            BarData data = null;

            @Override
            protected Void doInBackground(Void... voids) {
                Cursor cursor;
                List<BarEntry> values = new ArrayList<>();

                if (BarSignalCard.timePeriod == Enums.TimePeriod.TODAY) {
                    cursor = resultManager.getDb().query("test_result", signalColumns, "timestamp > datetime('now', '-24 hours')", null, null, null, null);
                } else if (BarSignalCard.timePeriod == Enums.TimePeriod.ONE_WEEK) {
                    cursor = resultManager.getDb().query("test_result", signalColumns, "timestamp > datetime('now', '-7 days')", null, null, null, null);
                } else {
                    // A null selection reads every row in the table.
                    cursor = resultManager.getDb().query("test_result", signalColumns, null, null, null, null, null);
                }

                try {
                    // SparseIntArray keeps its keys sorted, so the bars come out in ascending
                    // percentage order.
                    SparseIntArray buckets = new SparseIntArray(100);

                    int max = Integer.MIN_VALUE + 1;
                    int min = Integer.MAX_VALUE;


                    while (cursor.moveToNext()) {
                        int bearer = cursor.getInt(cursor.getColumnIndex("radio_bearer"));
                        int asuSignal = cursor.getInt(cursor.getColumnIndex("signal_asu"));

                        // The cast drops any fraction, so a value of 67.9 goes into bucket 67.
                        int percent = (int) BearerHelper.calcAsuPercent(asuSignal, bearer);

                        if (BarSignalCard.containsBearer(bearers, bearer)) {
                            // append adds new keys in place and replaces a key that is already
                            // present, so each reading raises that percentage's count by one: two
                            // rows at 40% take key 40 from 0 to 1 to 2.
                            buckets.append(percent, buckets.get(percent) + 1);

                            if (percent > max) {
                                max = percent;
                            }

                            if (percent < min) {
                                min = percent;
                            }
                        }
                    }

                    for (int i = 0; i < buckets.size(); i++) {
                        int key = buckets.keyAt(i);
                        int value = buckets.get(key);

                        // Don't graph the 0% bucket
                        if (key != 0) {
                            // If every reading is at 0%, no entries are added and the chart is
                            // hidden.
                            values.add(new BarEntry(key, value));
                        }

                    }

                } finally {
                    cursor.close();
                }

                // A null return is always discarded here; whether the chart shows depends only on
                // data.
                if (values.size() == 0) {
                    return null;
                }

                BarDataSet set = new BarDataSet(values, majorNetwork);
                set.setDrawValues(false);
                set.setColor(color);
                ArrayList<IBarDataSet> dataSets = new ArrayList<>();
                dataSets.add(set);

                data = new BarData(dataSets);
                data.setValueTextSize(10f);
                // A width of 1 x-unit makes bars for neighbouring percentages touch.
                data.setBarWidth(1f);

                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                super.onPostExecute(result);

                if (data != null) {
                    // Made visible again in case an earlier load with no data had hidden this
                    // chart.
                    chart.setVisibility(View.VISIBLE);
                    chart.setData(data);
                    chart.invalidate();
                } else {
                    chart.setVisibility(View.GONE);
                }
            }
        }.execute();
    }

    @Override
    protected void onPeriodSelected(Enums.TimePeriod timePeriod) {
        // Written through the class, so every instance reloads with this period from now on.
        BarSignalCard.timePeriod = timePeriod;
        loadSignalChart(chart2g, ColorTemplate.f[0], "2G", BearerHelper.bearers2G);
        loadSignalChart(chart3g, ColorTemplate.f[1], "3G", BearerHelper.bearers3G);
        loadSignalChart(chart4g, ColorTemplate.f[2], "4G", BearerHelper.bearers4G);
        loadSignalChart(chart5g, ColorTemplate.f[3], "5G", BearerHelper.bearers5G);
    }

    @Override
    public void refresh() {
        loadSignalChart(chart2g, ColorTemplate.f[0], "2G", BearerHelper.bearers2G);
        loadSignalChart(chart3g, ColorTemplate.f[1], "3G", BearerHelper.bearers3G);
        loadSignalChart(chart4g, ColorTemplate.f[2], "4G", BearerHelper.bearers4G);
        loadSignalChart(chart5g, ColorTemplate.f[3], "5G", BearerHelper.bearers5G);
    }
}
