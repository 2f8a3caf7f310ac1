/*
 * Shows a chosen period's data usage as a donut chart split into mobile and WiFi download and
 * upload, with the total in megabytes in the centre. The constructor styles the chart once, and
 * that setup starts the first load. Period changes and refresh calls each start another load. Each
 * load reads a DataUsage from ResultManager on an AsyncTask background thread and posts
 * populateChart to the main looper, which rebuilds the entries, the label and the centre text. The
 * selected period is a static field, so every instance of this card shares it.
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
import com.evtavo.hdmeasure.data.DataUsage;
import com.evtavo.hdmeasure.results.ResultManager;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import com.evtavo.hdmeasure.R;

public class PieDataUsageCard extends CardTime {

    /**
     * Static, so a period picked on one card also applies to any other instance and to cards built
     * later in the same process; it starts at one week.
     */
    private static Enums.TimePeriod timePeriod = Enums.TimePeriod.ONE_WEEK;

    private final PieChart chart;
    private final TextView label;
    private final Context context;

    /**
     * Passes a fixed decimal count to the library formatter. populateChart uses 0, but it turns
     * value drawing off, so this only shows if drawing is switched back on.
     */
    private class ValueFormatter extends DefaultValueFormatter {

        public ValueFormatter(int decimals) {
            super(decimals);
        }
    }

    /**
     * The fields must be set before setupChart, because setupChart starts a load that reads
     * context and later writes into label and chart.
     */
    public PieDataUsageCard(Context context, final TextView label, PieChart chart,
                            final View spinner) {
        this.context = context;
        this.label = label;
        this.chart = chart;

        attachPeriodMenu(context, spinner);
        setupChart();
    }

    /**
     * One-time styling: a white centre hole, no rotation or tap highlighting, and no slice labels.
     * A vertical legend sits at top-left outside the chart and carries the per-category megabyte
     * text instead. The method ends by starting the first background load.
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

    private void populateChart(DataUsage dataUsage) {

        List<PieEntry> entries = new ArrayList<>();
        // Casting to float before dividing by 1,000,000 keeps fractions for the slice sizes; e.g.
        // 3,400,000 bytes becomes 3.4 and is labelled 3MB.
        float dataMobileDl = (float) dataUsage.getMobileDl() / 1000000;
        float dataMobileUl = (float) dataUsage.getMobileUl() / 1000000;
        float dataWifiDl = (float) dataUsage.getWifiDl() / 1000000;
        float dataWifiUl = (float) dataUsage.getWifiUl() / 1000000;
        float dataTotal = dataMobileDl + dataMobileUl + dataWifiDl + dataWifiUl;
        // Pattern "#" prints whole numbers only, and DecimalFormat rounds half-even by default, so
        // 2.5 shows as 2 and 3.5 as 4.
        DecimalFormat df = new DecimalFormat("#");
        String data;

        // A category with zero usage gets no entry, so it has neither a slice nor a legend line;
        // if all four are zero the entry list is empty.
        if (dataMobileDl != 0) {
            data = (dataTotal == 0) ? "0" : df.format(dataMobileDl);
            entries.add(new PieEntry(dataMobileDl, "Mobile DL (" + data + "MB)"));
        }
        if (dataMobileUl != 0) {
            data = (dataTotal == 0) ? "0" : df.format(dataMobileUl);
            entries.add(new PieEntry(dataMobileUl, "Mobile UL (" + data + "MB)"));
        }
        if (dataWifiDl != 0) {
            data = (dataTotal == 0) ? "0" : df.format(dataWifiDl);
            entries.add(new PieEntry(dataWifiDl, "WiFi DL (" + data + "MB)"));
        }
        if (dataWifiUl != 0) {
            data = (dataTotal == 0) ? "0" : df.format(dataWifiUl);
            entries.add(new PieEntry(dataWifiUl, "WiFi UL (" + data + "MB)"));
        }

        df = new DecimalFormat("#");
        // Only these three periods set the label and centre text; any other value leaves both as
        // the previous load left them. Example total: 1.2 + 0.3 + 4.8 + 0.6 sums to 6.9 and is
        // centred as 7 plus the megabytes suffix.
        if (timePeriod == Enums.TimePeriod.ALL_TIME) {
            label.setText(context.getString(R.string.card_data_usage) + " " + context.getString(R.string.period_all_time));
            chart.setCenterText(df.format(dataTotal) + context.getString(R.string.megabytes_suffix));
        } else if (timePeriod == Enums.TimePeriod.TODAY) {
            label.setText(context.getString(R.string.card_data_usage) + " " + context.getString(R.string.period_today));
            chart.setCenterText(df.format(dataTotal) + context.getString(R.string.megabytes_suffix));
        } else if (timePeriod == Enums.TimePeriod.ONE_WEEK) {
            label.setText(context.getString(R.string.card_data_usage) + " " + context.getString(R.string.period_one_week));
            chart.setCenterText(df.format(dataTotal) + context.getString(R.string.megabytes_suffix));
        }

        PieDataSet dataSet = new PieDataSet(entries, "");
        dataSet.setSelectionShift(5f);

        // add a lot of colours
        ArrayList<Integer> colors = new ArrayList<>();
        // Slices take colours from this list in entry order, with holo blue appended after the
        // template colours.
        for (int c : ColorTemplate.d)
            colors.add(c);
        colors.add(ColorTemplate.getHoloBlue());
        dataSet.setColors(colors);

        // Chart data
        PieData chartData = new PieData(dataSet);

        chartData.setValueFormatter(new ValueFormatter(0));
        chartData.setValueTextSize(11f);
        chartData.setValueTextColor(Color.WHITE);
        // Slice values are not drawn, so the formatter, size and colour set just above only take
        // effect if this is turned on.
        chartData.setDrawValues(false);

        // Set data, highlight null, and refresh view
        chart.setData(chartData);
        // Clears any highlight left from earlier data; invalidate then redraws with the new data
        // set.
        chart.highlightValues(null);
        chart.invalidate();
    }

    @Override
    protected void onPeriodSelected(Enums.TimePeriod period) {
        // The shared static period is written before the task starts, because doInBackground reads
        // timePeriod when it runs.
        timePeriod = period;
        new RefreshDataUsage().execute();
    }

    @Override
    public void refresh() {
        new RefreshDataUsage().execute();
    }


    /**
     * Runs the ResultManager query off the main thread and hands the result to populateChart
     * through a Handler on the main looper, since populateChart changes views. Each load creates a
     * new task because an AsyncTask instance can be executed only once.
     */
    private class RefreshDataUsage extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... voids) {

            final ResultManager manager = new ResultManager(context.getApplicationContext());
            final DataUsage dataUsage = manager.getDataUsage(timePeriod);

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
