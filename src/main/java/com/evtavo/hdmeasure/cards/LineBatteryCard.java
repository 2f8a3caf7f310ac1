/*
 * Plots stored battery levels as a line chart over the last day or week, chosen through the period
 * menu set up by attachPeriodMenuTo. Each load runs in a BatteryLoadTask. Its onPreExecute fixes
 * the x-axis range and title on the UI thread. doInBackground then sets startTime, reads
 * test_result rows after it and splits the readings into separate line segments at gaps over 30
 * minutes, and onPostExecute installs the data. X values are milliseconds after startTime, which
 * the axis formatter adds back to label dates.
 */
package com.evtavo.hdmeasure.cards;

import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.view.View;
import android.widget.TextView;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.LegendEntry;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.formatter.ValueFormatter;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.github.mikephil.charting.utils.ColorTemplate;
import com.evtavo.hdmeasure.Enums;
import com.evtavo.hdmeasure.cards.types.CardTime;
import com.evtavo.hdmeasure.results.ResultManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import com.evtavo.hdmeasure.R;

public class LineBatteryCard extends CardTime {

    private final String[] columns = { "timestamp", "battery_level" };
    /**
     * Static, so the chosen period is shared by every instance and outlives any one card; the
     * background query, the axis setup and the formatter all read it.
     */
    private static Enums.TimePeriod timePeriod = Enums.TimePeriod.ONE_WEEK;

    /**
     * Written by the background task and read by the axis formatter on the UI thread; each load
     * sets it before reading any row.
     */
    private long startTime = -1;
    private final int minuteMillis = 60 * 1000;
    private final int hourMillis = 60 * minuteMillis;
    private final int dayMillis = 24 * hourMillis;
    /**
     * 604,800,000 ms, which still fits in an int.
     */
    private final int weekMillis = 7 * dayMillis;

    private final ResultManager resultManager;

    private final LineChart chart;

    private final TextView titleView;

    private Legend legend;

    private BatteryLoadTask loadTask;

    private final Context context;


    public LineBatteryCard(Context context, TextView titleView, LineChart chart, View button) {
        this.resultManager = new ResultManager(context);
        this.chart = chart;
        this.titleView = titleView;
        this.context = context;
        attachPeriodMenuTo(context, button, true);
        setupChart();
    }

    private void setupChart(){
        chart.getDescription().setEnabled(false);
        chart.setHighlightPerDragEnabled(false);
        chart.setHighlightPerTapEnabled(false);

        XAxis xAxis = chart.getXAxis();
        xAxis.setDrawAxisLine(true);
        xAxis.setDrawGridLines(true);
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis.setValueFormatter(new ValueFormatter() {
            @Override
            public String getFormattedValue(float value) {
                SimpleDateFormat sdf;
                if(timePeriod == Enums.TimePeriod.TODAY) {
                    sdf = new SimpleDateFormat("E HH:mm", Locale.ENGLISH);
                } else {
                    sdf = new SimpleDateFormat("E", Locale.ENGLISH);
                }
                sdf.setTimeZone(TimeZone.getDefault());
                // Turns the offset back into epoch time and floors it to a 10-minute boundary
                // before formatting, e.g. 14:07 is labelled 14:00.
                long timeMillis = startTime + (long) value;
                timeMillis = timeMillis - timeMillis % (10 * minuteMillis);
                return sdf.format(new Date(timeMillis));
            }
        });

        YAxis rightyaxis = chart.getAxisRight();
        rightyaxis.setEnabled(false);

        YAxis leftyaxis = chart.getAxisLeft();
        leftyaxis.setDrawAxisLine(true);
        leftyaxis.setDrawGridLines(true);
        leftyaxis.setDrawLabels(true);
        leftyaxis.setAxisMinimum(0f);
        leftyaxis.setGranularity(1f);

        legend = chart.getLegend();

        loadData();
    }

    private void loadData(){
        // cancel(false) does not interrupt a running query, but a cancelled AsyncTask skips
        // onPostExecute, so an older load cannot overwrite the newer one's chart data.
        if(loadTask != null) loadTask.cancel(false);
        BatteryLoadTask batteryLoadTask = new BatteryLoadTask();
        loadTask = batteryLoadTask;
        // The serial executor runs loads one at a time in order, so two tasks never write
        // startTime at once.
        batteryLoadTask.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
    }

    @Override
    protected void onPeriodSelected(Enums.TimePeriod period) {
        timePeriod = period;
        loadData();
    }

    private class BatteryLoadTask extends AsyncTask<Void, Void, LineData> {

        @Override
        protected LineData doInBackground(Void... voids) {

            ArrayList<ArrayList<Entry>> entryArray = new ArrayList<>();
            ArrayList<Entry> entries = new ArrayList<>();

            Cursor cursor;
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
            sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
            if(timePeriod == Enums.TimePeriod.TODAY){
                // Now minus 23 hours, floored to a whole hour in UTC, e.g. 14:20 gives 15:00 on
                // the previous day.
                long startTimeMillis = new Date().getTime() - dayMillis + hourMillis;
                startTimeMillis = startTimeMillis - (startTimeMillis % hourMillis);
                startTime = startTimeMillis;
                // The bound is formatted with the same UTC pattern used to parse the column, and
                // rows without a positive battery level are left out; rows come oldest first so
                // segments build in time order.
                cursor = resultManager.getDb().query("test_result", columns, "timestamp > ? AND battery_level IS NOT NULL AND battery_level > 0", new String[] {sdf.format(startTime)}, null, null, "timestamp ASC");
            } else {
                // Now minus six days, floored to local midnight, so the window spans six to seven
                // days.
                long startTimeMillis = new Date().getTime() - weekMillis + dayMillis;
                // getOffset gives the zone and daylight-saving offset at that instant, so adding
                // it before the modulo measures time since local midnight.
                startTimeMillis = startTimeMillis - ((startTimeMillis + TimeZone.getDefault().getOffset(startTimeMillis)) % dayMillis);
                startTime = startTimeMillis;
                cursor = resultManager.getDb().query("test_result", columns, "timestamp > ? AND battery_level IS NOT NULL AND battery_level > 0", new String[] {sdf.format(startTime)}, null, null, "timestamp ASC");
            }

            long limitMillis = (long)(1000 * 60 * 30); // half hour limit
            try {
                while(cursor.moveToNext()) {
                    try{
                        Date date = sdf.parse(cursor.getString(cursor.getColumnIndex("timestamp")));
                        long timeMillis = date.getTime();
                        if(startTime == -1) startTime = timeMillis;
                        float level = cursor.getFloat(cursor.getColumnIndex("battery_level"));
                        timeMillis = timeMillis - startTime;
                        if(entries.size() > 0) {
                            float prevTime = entries.get(entries.size() - 1).getX();
                            // A gap of more than 30 minutes closes the current segment and starts
                            // a new one, e.g. readings at 0, 10 and 50 minutes give segments [0,
                            // 10] and [50].
                            if (timeMillis - prevTime > limitMillis) {
                                entryArray.add(entries);
                                entries = new ArrayList<>();
                                entries.add(new Entry(timeMillis, level));
                            } else {
                                entries.add(new Entry(timeMillis, level));
                            }
                        } else {
                            entries.add(new Entry(timeMillis, level));
                        }
                    } catch (Exception ex){
                        // A row whose timestamp fails to parse is skipped and the loop goes on
                        // with the next one.
                        ex.printStackTrace();
                    }
                }
            } finally {
                cursor.close();
            }
            // The last open segment is never added inside the loop, so it is added here if it has
            // points; with no rows at all the LineData has no datasets.
            if(!entryArray.contains(entries) && entries.size() > 0){
                entryArray.add(entries);
            }

            ArrayList<ILineDataSet> dataSets = new ArrayList<>();
            for(ArrayList<Entry> entrySet : entryArray){
                LineDataSet dataset = new LineDataSet(entrySet, "Battery Level");
                dataset.setDrawFilled(true);
                dataset.setDrawValues(false);
                // A one-point segment has no line to draw, so only then is its point shown as a
                // circle.
                dataset.setDrawCircles(entrySet.size() == 1);
                dataset.setCircleRadius(1);
                dataset.setLineWidth(2);
                dataset.setColor(ColorTemplate.f[3]);
                dataset.setFillColor(ColorTemplate.f[3]);
                dataSets.add(dataset);
            }

            LineData lineData = new LineData(dataSets);
            return lineData;

        }

        /**
         * Runs on the UI thread before doInBackground, so the axis already fits the new period
         * when data arrives: 0 to 24 hours with 5 forced labels, one every 6 hours, or 0 to 7 days
         * with 8 labels, one per day.
         */
        protected void onPreExecute() {
            if(timePeriod == Enums.TimePeriod.TODAY){
                XAxis xAxis = chart.getXAxis();
                xAxis.setAxisMinimum(0);
                xAxis.setLabelCount(5, true);
                xAxis.setGranularity(3600000);
                xAxis.setAxisMaximum(86400000);
                titleView.setText(context.getString(R.string.card_battery) + " " + context.getString(R.string.period_today));
            } else {
                XAxis xAxis = chart.getXAxis();
                xAxis.setAxisMinimum(0);
                xAxis.setLabelCount(8, true);
                xAxis.setGranularity(86400000);
                xAxis.setAxisMaximum(604800000);
                titleView.setText(context.getString(R.string.card_battery) + " " + context.getString(R.string.period_one_week));
            }
        }

        @Override
        protected void onPostExecute(LineData lineData) {
            List<LegendEntry> entriesCombined = new ArrayList<>();
            entriesCombined.add(new LegendEntry("Battery Level", Legend.LegendForm.DEFAULT, Float.NaN, Float.NaN, null, ColorTemplate.f[3]));

            // Each segment is a separate dataset with the same label, so one custom legend entry
            // replaces an entry per segment.
            legend.setCustom(entriesCombined);
            chart.setData(lineData);
            chart.invalidate();
        }
    }

    @Override
    public void refresh() {
        // Reloads with the current period, cancelling any earlier load that has not yet finished.
        loadData();
    }
}
