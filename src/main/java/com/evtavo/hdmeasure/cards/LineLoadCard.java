/*
 * Shows recent CPU load from stored test results as a line chart for either the last day or the
 * last week. The constructor configures the chart and starts a background task. Each task reads
 * the timestamp and cpu_load columns of test_result after a window start and turns each row into a
 * point whose x value is milliseconds since that start. When the newest task finishes, its start
 * time is published to startTime, which the x-axis formatter adds back to turn offsets into clock
 * labels.
 */
package com.evtavo.hdmeasure.cards;

import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.view.View;
import android.widget.TextView;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.formatter.ValueFormatter;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.evtavo.hdmeasure.Enums.TimePeriod;
import com.evtavo.hdmeasure.cards.types.CardTime;
import com.evtavo.hdmeasure.results.ResultManager;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import com.evtavo.hdmeasure.R;

/**
 * CPU load stats
 */
public class LineLoadCard extends CardTime {
    /**
     * Kept as int: the largest, weekMillis, is 604,800,000, well below Integer.MAX_VALUE.
     */
    private final int minuteMillis = 60 * 1000;
    private final int hourMillis = 60 * minuteMillis;
    private final int dayMillis = 24 * hourMillis;
    private final int weekMillis = 7 * dayMillis;
    private final Context context;
    private final TextView titleView;
    private final LineChart chart;
    private final ResultManager resultManager;
    private final String[] columns = {"timestamp", "cpu_load"};
    /**
     * Base of the x axis in epoch millis, read by the axis formatter; stays -1 until the first
     * task's result is applied in onPostExecute.
     */
    private long startTime = -1;
    /**
     * Only the task stored here may apply its result, so a slower earlier load cannot overwrite a
     * newer one.
     */
    private LoadChartTask currentTask;
    /**
     * Static, so the selected period is shared by every instance of this card and kept across
     * instances.
     */
    private static TimePeriod period = TimePeriod.ONE_WEEK;

    /**
     * Constructor
     *
     * @param context     current context
     * @param titleView   card title
     * @param chart       chart to draw on
     * @param menuButton  options menu button
     */
    public LineLoadCard(final Context context, final TextView titleView, final LineChart chart, final View menuButton) {
        resultManager = new ResultManager(context);
        this.chart = chart;
        this.titleView = titleView;
        this.context = context;
        attachPeriodMenuTo(context, menuButton, true);
        // Runs after all fields are set because it ends by calling loadData, whose task uses
        // chart, titleView and resultManager.
        setupChart();
    }

    /**
     * Perform initial chart setup
     */
    private void setupChart() {
        chart.getDescription().setEnabled(false);
        chart.setHighlightPerDragEnabled(false);
        chart.setHighlightPerTapEnabled(false);
        // configure X-axis
        XAxis xAxis = chart.getXAxis();
        xAxis.setDrawAxisLine(true);
        xAxis.setDrawGridLines(true);
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis.setValueFormatter(new ValueFormatter() {
            @Override
            public String getFormattedValue(final float value) {
                // use a format for the time axis
                final DateFormat dateFormat;
                // Reads the static period when a label is drawn, not the period of the task whose
                // data is shown.
                if(period == TimePeriod.TODAY) {
                    dateFormat = new SimpleDateFormat("E HH:mm", Locale.ENGLISH);
                } else {
                    dateFormat = new SimpleDateFormat("E", Locale.ENGLISH);
                }
                dateFormat.setTimeZone(TimeZone.getDefault());
                // Undoes the offset applied to each entry; for example a value of 3,600,000 with
                // startTime at 09:00 gives 10:00.
                long millisTime = (long) value + startTime;
                // round down to 10 minutes
                millisTime = millisTime - (millisTime % 600000L);
                return dateFormat.format(new Date(millisTime));
            }
        });

        // hide right axis, configure left axis
        YAxis rightAxis = chart.getAxisRight();
        rightAxis.setEnabled(false);
        YAxis leftAxis = chart.getAxisLeft();
        leftAxis.setDrawAxisLine(true);
        leftAxis.setDrawGridLines(true);
        leftAxis.setDrawLabels(true);
        leftAxis.setAxisMinimum(0f);
        leftAxis.setGranularity(1.0f);
        loadData();
    }

    /**
     * loads results data for chart
     *
     */
    private void loadData() {
        // A new task replaces currentTask on every call; earlier tasks still run to the end but
        // their results are dropped.
        currentTask = new LoadChartTask();
        currentTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    protected void onPeriodSelected(final TimePeriod singlePeriod) {
        period = singlePeriod;
        loadData();
    }

    @Override
    public void refresh() {
        loadData();
    }

    /**
     * Async task to fetch data
     */
    private class LoadChartTask extends AsyncTask<Void, Void, LineData> {
        /**
         * Snapshots the period when the task is created, so a later menu choice cannot mix two
         * periods in one load.
         */
        private final TimePeriod taskPeriod = period;
        private long taskStartTime = -1;

        @Override
        protected LineData doInBackground(Void... voids) {
            ArrayList<Entry> chartEntries = new ArrayList<Entry>();
            final DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
            dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
            final Cursor data;
            if(taskPeriod == TimePeriod.TODAY){
                // Now minus 23 hours; at 10:20 this gives 11:20 the day before, and the rounding
                // below makes it 11:00, keeping every row within the dayMillis axis.
                long endMillis = new Date().getTime() - dayMillis + hourMillis;
                // rounded down to the hour
                endMillis = endMillis - (endMillis % hourMillis);
                taskStartTime = endMillis;
                data = resultManager.getDb().query("test_result",
                        columns, "timestamp > ?",
                        new String[]{dateFormat.format(new Date(taskStartTime))}, null, null, "timestamp ASC");
            } else {
                // Now minus six days, rounded down to local midnight, so the window fits within the
                // weekMillis axis.
                long endMillis = new Date().getTime() - weekMillis + dayMillis;
                // rounded down to the day
                endMillis = endMillis - ((endMillis + TimeZone.getDefault().getOffset(endMillis)) % dayMillis);
                taskStartTime = endMillis;
                // The bound is formatted with the same UTC pattern that rows are parsed with
                // below.
                data = resultManager.getDb().query("test_result",
                        columns, "timestamp > ?",
                        new String[]{dateFormat.format(new Date(taskStartTime))}, null, null, "timestamp ASC");
            }
            // The finally block closes the cursor even if reading rows throws.
            try {
                while (data.moveToNext()) {
                    // A row that fails to parse or read is skipped on its own; the rest are still
                    // plotted.
                    try {
                        long rowMillis = dateFormat.parse(
                                data.getString(data.getColumnIndex("timestamp"))).getTime();
                        if (taskStartTime == -1) {
                            taskStartTime = rowMillis;
                        }
                        final float loadAverage = data.getFloat(
                                data.getColumnIndex("cpu_load"));
                        // Row time relative to the window start; a row 90 minutes after start gets
                        // x = 5,400,000.
                        long offset = rowMillis - taskStartTime;
                        final Entry entry = new Entry(offset, loadAverage);
                        chartEntries.add(entry);
                    } catch (Exception e) {
                        // don't crash if there is an issue with the parsing, but do dump the stack to Log
                        e.printStackTrace();
                    }
                }
            } finally {
                // close the cursor
                data.close();
            }
            ArrayList<ILineDataSet> dataSets = new ArrayList<ILineDataSet>();
            LineDataSet chartDataSet = new LineDataSet(chartEntries, "Load Average");
            chartDataSet.setDrawFilled(true);
            chartDataSet.setDrawValues(false);
            // A circle is drawn only when there is a single point, since one point produces no
            // visible line.
            chartDataSet.setDrawCircles(chartEntries.size() == 1);
            chartDataSet.setCircleRadius(1f);
            chartDataSet.setLineWidth(2f);
            dataSets.add(chartDataSet);
            LineData chartData = new LineData(dataSets);
            return chartData;
        }

        @Override
        protected void onPostExecute(LineData chartData) {
            // Results from any task other than the newest are ignored.
            if (this != currentTask) {
                return;
            }
            // startTime is set together with the data so the formatter's base matches these
            // offsets.
            startTime = taskStartTime;
            chart.setData(chartData);
            chart.invalidate();
        }

        @Override
        protected void onPreExecute() {
            // set axis limits based on time period
            if(taskPeriod == TimePeriod.TODAY){
                XAxis xAxis = chart.getXAxis();
                xAxis.setAxisMinimum(0f);
                // Five forced labels across 0 to dayMillis fall every six hours.
                xAxis.setLabelCount(5, true);
                xAxis.setGranularity(hourMillis);
                xAxis.setAxisMaximum(dayMillis);
                titleView.setText(context.getString(
                        R.string.card_load) + " " + context.getString(R.string.period_today));
            } else {
                XAxis xAxis = chart.getXAxis();
                xAxis.setAxisMinimum(0f);
                // Eight forced labels across 0 to weekMillis fall at each day boundary of the
                // seven-day axis.
                xAxis.setLabelCount(8, true);
                xAxis.setGranularity(dayMillis);
                xAxis.setAxisMaximum(weekMillis);
                titleView.setText(context.getString(
                        R.string.card_load) + " " + context.getString(R.string.period_one_week));
            }
        }
    }
}
