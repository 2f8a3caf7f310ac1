/*
 * Shows a chosen period's device-wide data usage as a donut chart of mobile and WiFi traffic, with
 * the total in megabytes in the centre. The constructor styles the chart once and starts the first
 * load; period changes and refresh calls start another. Each load reads a DeviceDataUsage from
 * ResultManager on an AsyncTask background thread and posts populateChart to the main looper.
 * populateChart asks AppModeHelper for the app mode, which decides whether upload traffic appears
 * and counts toward the total. The selected period is a static field shared by every instance.
 */
package com.evtavo.hdmeasure.cards;

import android.content.Context;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.data.PieEntry;
import com.github.mikephil.charting.formatter.DefaultValueFormatter;
import com.github.mikephil.charting.utils.ColorTemplate;
import com.evtavo.hdmeasure.Enums;
import com.evtavo.hdmeasure.cards.types.CardTime;
import com.evtavo.hdmeasure.data.DeviceDataUsage;
import com.evtavo.hdmeasure.helpers.AppModeHelper;
import com.evtavo.hdmeasure.results.ResultManager;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import com.evtavo.hdmeasure.R;

public class PieDeviceDataUsageCard extends CardTime {

    /**
     * Static, so the chosen period is shared by all instances of this card and applies to cards
     * built later in the same process; it defaults to one week.
     */
    private static Enums.TimePeriod timePeriod = Enums.TimePeriod.ONE_WEEK;

    private final PieChart chart;
    private final TextView label;
    private final Context context;

    /**
     * Fixed decimal count for the library formatter. It has no visible effect while populateChart
     * keeps value drawing off.
     */
    private class ValueFormatter extends DefaultValueFormatter {

        public ValueFormatter(int decimals) {
            super(decimals);
        }
    }

    /**
     * The fields are assigned first because setupChart immediately starts a load that reads
     * context and later fills label and chart.
     */
    public PieDeviceDataUsageCard(Context context, final TextView label, PieChart chart,
                                  final View spinner) {

        this.context = context;
        this.label = label;
        this.chart = chart;

        attachPeriodMenu(context, spinner);
        setupChart();
    }

    /**
     * One-time chart styling with no rotation, tap highlighting or slice labels. The top-left
     * vertical legend carries the megabyte figures. The method ends by triggering the first
     * background load.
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

        chart.setDrawCenterText(true);

        chart.setRotationAngle(0);
        chart.setRotationEnabled(false);
        chart.setHighlightPerTapEnabled(false);

        // entry label styling
        chart.setDrawEntryLabels(false);

        Legend legend = chart.getLegend();
        legend.setVerticalAlignment(Legend.LegendVerticalAlignment.TOP);
        legend.setHorizontalAlignment(Legend.LegendHorizontalAlignment.LEFT);
        legend.setOrientation(Legend.LegendOrientation.VERTICAL);
        legend.setDrawInside(false);
        legend.setYEntrySpace(0f);
        legend.setYOffset(0f);

        chart.setEntryLabelColor(Color.WHITE);
        chart.setEntryLabelTextSize(12f);

        new RefreshDataUsage().execute();
    }

    private void populateChart(DeviceDataUsage dataUsage) {

        List<PieEntry> entries = new ArrayList<>();
        // Received bytes count as download and transmitted bytes as upload. Each is cast to float
        // and divided by 1,000,000 to give decimal megabytes, e.g. 5,000,000 bytes is 5.0.
        float dataMobileDl = (float) dataUsage.getMobileRxBytes() / 1000000;
        float dataMobileUl = (float) dataUsage.getMobileTxBytes() / 1000000;
        float dataWifiDl = (float) dataUsage.getWifiRxBytes() / 1000000;
        float dataWifiUl = (float) dataUsage.getWifiTxBytes() / 1000000;
        // The total starts as download only; uploads are added only in the app-mode branch below.
        float dataTotal = dataMobileDl + dataWifiDl;
        DecimalFormat df = new DecimalFormat("#");
        String data;

        // Mode 0 gets the plain labels Mobile and WiFi, since only download is counted. Any other
        // value, including a negative one, gets the DL labels, but uploads appear only from mode 1
        // upward. Example: 5,000,000 received and 1,000,000 sent mobile bytes with no WiFi give
        // one 5MB slice in mode 0. In mode 1 they give two slices and a 6MB total.
        int appMode = AppModeHelper.getAppMode(context);
        String leg_mdl = (appMode == 0) ? "Mobile" : "Mobile DL";
        String leg_wdl = (appMode == 0) ? "WiFi" : "WiFi DL";
        // upload figures are only shown and counted from app mode 1 upwards
        if (appMode >= 1) {
            // Upload entries are added before download ones, so they take the first colours and
            // legend lines.
            dataTotal = dataMobileDl + dataMobileUl + dataWifiDl + dataWifiUl;

            if (dataMobileUl != 0) {
                data = (dataTotal == 0) ? "0" : df.format(dataMobileUl);
                entries.add(new PieEntry(dataMobileUl, "Mobile UL (" + data + "MB)"));
            }
            if (dataWifiUl != 0) {
                data = (dataTotal == 0) ? "0" : df.format(dataWifiUl);
                entries.add(new PieEntry(dataWifiUl, "WiFi UL (" + data + "MB)"));
            }
        }

        // Zero-usage categories are skipped, so they get no slice or legend line.
        if (dataMobileDl != 0) {
            data = (dataTotal == 0) ? "0" : df.format(dataMobileDl);
            entries.add(new PieEntry(dataMobileDl, leg_mdl + " (" + data + "MB)"));
        }
        if (dataWifiDl != 0) {
            data = (dataTotal == 0) ? "0" : df.format(dataWifiDl);
            entries.add(new PieEntry(dataWifiDl, leg_wdl + " (" + data + "MB)"));
        }

        df = new DecimalFormat("#");
        // The label and centre text change only for these three periods; any other value keeps
        // what the last load set. "#" rounds half-even to whole megabytes.
        if (timePeriod == Enums.TimePeriod.ALL_TIME) {
            label.setText(context.getString(R.string.card_device_data_usage) + " " + context.getString(R.string.period_all_time));
            chart.setCenterText(df.format(dataTotal) + context.getString(R.string.megabytes_suffix));
        } else if (timePeriod == Enums.TimePeriod.TODAY) {
            label.setText(context.getString(R.string.card_device_data_usage) + " " + context.getString(R.string.period_today));
            chart.setCenterText(df.format(dataTotal) + context.getString(R.string.megabytes_suffix));
        } else if (timePeriod == Enums.TimePeriod.ONE_WEEK) {
            label.setText(context.getString(R.string.card_device_data_usage) + " " + context.getString(R.string.period_one_week));
            chart.setCenterText(df.format(dataTotal) + context.getString(R.string.megabytes_suffix));
        }

        PieDataSet dataSet = new PieDataSet(entries, "");
        dataSet.setSelectionShift(5f);

        // add a lot of colours
        ArrayList<Integer> colors = new ArrayList<>();
        // Colours go to slices in entry order, with holo blue after the template colours.
        for (int c : ColorTemplate.d)
            colors.add(c);
        colors.add(ColorTemplate.getHoloBlue());
        dataSet.setColors(colors);

        // Chart data
        PieData chartData = new PieData(dataSet);

        chartData.setValueFormatter(new ValueFormatter(0));
        chartData.setValueTextSize(11f);
        chartData.setValueTextColor(Color.WHITE);
        // Values are not drawn, so the formatter and value text styling above stay inactive unless
        // this changes.
        chartData.setDrawValues(false);

        // Set data, highlight null, and refresh view
        chart.setData(chartData);
        // Drops any stale highlight before invalidate redraws the chart.
        chart.highlightValues(null);
        chart.invalidate();
    }

    @Override
    protected void onPeriodSelected(Enums.TimePeriod period) {
        // The static period is set first because the background task reads it when it runs.
        timePeriod = period;
        new RefreshDataUsage().execute();
    }

    @Override
    public void refresh() {
        new RefreshDataUsage().execute();
    }


    /**
     * Queries the device usage off the main thread, then posts populateChart to the main looper
     * because it touches views. A fresh task is needed per load since an AsyncTask runs only once.
     */
    private class RefreshDataUsage extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... voids) {

            final ResultManager manager = new ResultManager(context.getApplicationContext());
            final DeviceDataUsage dataUsage = manager.getDeviceDataUsage(timePeriod);

            Handler mainHandler = new Handler(Looper.getMainLooper());
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    populateChart(dataUsage);
                }
            });

            return null;
        }
    }
}
