/*
 * Builds a chart card of average ping per connectivity test, split by network type, over either
 * the last day or the last week. A background task reads connectivity rows from the local results
 * database newer than a computed start time. It first computes mean, standard deviation, max, min
 * and 95th percentile for the text views. It then drops points outside one standard deviation of
 * the mean and cuts the rest into segments by network type and by gaps over 30 minutes, each drawn
 * as its own filled data set under a hand-built four-entry legend. X values are milliseconds after
 * the shared startTime field, which the axis formatter adds back to print labels; choosing a
 * period or calling refresh queues a new task.
 */
package com.evtavo.hdmeasure.cards;

import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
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
import com.evtavo.hdmeasure.Enums.TimePeriod;
import com.evtavo.hdmeasure.adapters.CardViewAdapter;
import com.evtavo.hdmeasure.cards.types.CardTime;
import com.evtavo.hdmeasure.helpers.BearerHelper;
import com.evtavo.hdmeasure.helpers.StatisticsHelper;
import com.evtavo.hdmeasure.results.ResultManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import com.evtavo.hdmeasure.R;

/**
 * Holds the chart and the five statistic text views taken from the holder for the card's lifetime;
 * background tasks reach these views only through the main looper or onPostExecute.
 */
public class LineConnectivityChartCard extends CardTime {

    /**
     * Gives each task access to the database that holds the test_result table.
     */
    private final ResultManager resultManager;
    private final LineChart chart;
    private final TextView meanView, stdDevView, maxView, minView, pct95View, titleView;
    /**
     * Taken from the chart in setupChart and given custom entries after each successful load.
     */
    private Legend legend;
    /**
     * Columns read for each row; test_type is only filtered on in the query, never read back.
     */
    private final String[] queryColumns = {
            "timestamp",
            "ping_avg_ms",
            "bearer",
    };
    /**
     * Instant mapped to x = 0. Each task overwrites it before building points, and the x-axis
     * formatter reads it on the main thread when labels are drawn, so labels follow the window of
     * the most recently started task.
     */
    private long startTime = -1;

    private final int minuteMillis = 60 * 1000;
    /**
     * Millisecond spans for the query window and axis bounds; the largest, weekMillis, is
     * 604,800,000 and still fits in an int.
     */
    private final int hourMillis = 60 * 60 * 1000;
    private final int dayMillis = 24 * hourMillis;
    private final int weekMillis = 7 * dayMillis;

    private final Context context;

    /**
     * Static, so a period picked on one instance applies to every instance; it picks both the
     * query window and the label format.
     */
    private static TimePeriod timePeriod = TimePeriod.ONE_WEEK;

    /**
     * The period menu is attached before setupChart, whose last step calls updateChart, so the
     * first load starts as soon as the card is built.
     */
    public LineConnectivityChartCard(Context context, CardViewAdapter.ConnectivityTimeHolder connectivityTimeHolder) {
        this.context = context;
        resultManager = new ResultManager(context);
        chart = connectivityTimeHolder.chartView;
        titleView = connectivityTimeHolder.titleText;
        stdDevView = connectivityTimeHolder.stdDevText;
        meanView = connectivityTimeHolder.meanText;
        maxView = connectivityTimeHolder.maxText;
        minView = connectivityTimeHolder.minText;
        pct95View = connectivityTimeHolder.pct95Text;
        attachPeriodMenuTo(context, connectivityTimeHolder.periodView, true);
        setupChart();
    }

    /**
     * Linear scan used to match a bearer code against the arrays in BearerHelper; returns false
     * for an empty array.
     */
    private static boolean contains(final int[] values, final int check) {
        for (final int value : values) {
            if (value == check) {
                return true;
            }
        }
        return false;
    }

    /**
     * Configures the chart once; tapping and dragging never highlight values, and the chart's own
     * description is hidden.
     */
    private void setupChart() {

        chart.getDescription().setEnabled(false);
        chart.setHighlightPerDragEnabled(false);
        chart.setHighlightPerTapEnabled(false);

        final XAxis xAxis = chart.getXAxis();
        xAxis.setDrawAxisLine(true);
        xAxis.setDrawGridLines(true);
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        // Turns an x offset back into a wall-clock label in the device time zone, reading the
        // static timePeriod each time a label is drawn.
        xAxis.setValueFormatter(new ValueFormatter() {

            @Override
            public String getFormattedValue(float value) {
                SimpleDateFormat sdf = null;
                if(timePeriod == TimePeriod.TODAY) {
                    sdf = new SimpleDateFormat("E HH:mm", Locale.ENGLISH);
                } else {
                    sdf = new SimpleDateFormat("E", Locale.ENGLISH);
                }
                    sdf.setTimeZone(TimeZone.getDefault());

                // Example: with startTime at 11:00 and value 3,900,000 (65 minutes), millis is
                // 12:05, and the modulo floors it to the 10-minute boundary 12:00 before
                // formatting.
                long millis = (long) value + startTime;
                millis = millis - millis % (10 * 60 * 1000);
                return sdf.format(new Date(millis));
            }
        });

        // Only the left axis is shown; it starts at 0 ms and steps in whole milliseconds.
        chart.getAxisRight().setEnabled(false);

        final YAxis yAxis = chart.getAxisLeft();
        yAxis.setDrawAxisLine(true);
        yAxis.setDrawGridLines(true);
        yAxis.setDrawLabels(true);
        yAxis.setAxisMinimum(0f);
        yAxis.setGranularity(1f);

        legend = chart.getLegend();

        updateChart();
    }


    /**
     * Each call queues a new task on the serial executor, so tasks run one at a time. The result
     * is applied in onPostExecute on the main thread.
     */
    private synchronized void updateChart() {
        new UpdateChart().executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
    }

    /**
     * Categories used to group points; each has its own list of segments, its own colour and its
     * own legend entry.
     */
    private enum NetworkEnum {
        NETWORK_2G, NETWORK_3G, NETWORK_4G, WIFI;
    }

    /**
     * Runs in three steps: onPreExecute sets the x-axis range and title on the main thread,
     * doInBackground reads and groups the rows off the main thread, and onPostExecute installs the
     * result unless it is null.
     */
    private class UpdateChart extends AsyncTask<Void, Void, LineData> {

        /**
         * Walks one cursor twice: the first pass gathers statistics, the second builds the
         * segments from the rows that survive the outlier filter.
         */
        @Override
        protected LineData doInBackground(Void... voids) {

            // Each list holds segments and each segment becomes one LineDataSet, so lines never
            // join across a network change or a long gap.
            final ArrayList<List<Entry>> entries2G = new ArrayList<>();
            final ArrayList<List<Entry>> entries3G = new ArrayList<>();
            final ArrayList<List<Entry>> entries4G = new ArrayList<>();
            final ArrayList<List<Entry>> entriesWifi = new ArrayList<>();

            // lastNetwork starts as WIFI rather than null, so a first WiFi row takes the
            // same-network path before any list exists; the null check there covers that case.
            ArrayList<Entry> lastEntries = null;
            NetworkEnum lastNetwork = NetworkEnum.WIFI;
            // Timestamps are written and compared as UTC text in this fixed-width layout, so the
            // string comparison in the query orders rows the same way as time.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
            sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
            Date date;
            final Cursor cursor;

            // Day window: now minus 23 hours, floored to a whole hour of epoch time. Example: at
            // 10:25 this gives 11:25 the day before, floored to 11:00, so the 24-hour axis ends at
            // 11:00 today, the next full hour.
            if (timePeriod == TimePeriod.TODAY) {
                startTime = (new Date().getTime() - dayMillis + hourMillis);
                startTime = startTime - (startTime % hourMillis);
                // Reads only connectivity rows strictly later than startTime, oldest first; the
                // ascending order lets the segment logic compare each point with the one before
                // it.
                cursor = resultManager.getDb().query("test_result", queryColumns,
                        "timestamp > ? AND test_type = ?",
                        new String[]{sdf.format(new Date(startTime)), "connectivity"},
                        null, null, "timestamp ASC");
            } else {
                // The week window starts six days back, floored to local midnight, so the seven-day
                // axis ends at the coming local midnight.
                startTime = (new Date().getTime() - weekMillis + dayMillis);
                // Example with an offset of 7,200,000 ms (UTC+2): adding the offset turns the
                // instant into local wall time, the modulo gives milliseconds since local
                // midnight, and subtracting that lands on local midnight.
                startTime = startTime - ((startTime + TimeZone.getDefault().getOffset(startTime)) % (24 * 60 * 60 * 1000));

                cursor = resultManager.getDb().query("test_result", queryColumns,
                        "timestamp > ? AND test_type = ?",
                        new String[]{sdf.format(new Date(startTime)), "connectivity"},
                        null, null, "timestamp ASC");
            }

            try {

                // With no rows there is nothing to draw; returning null leaves the chart
                // unchanged, and the finally block still closes the cursor.
                if (cursor.getCount() == 0) {
                    return null;
                }

                // First pass: collect the non-null pings. The array is sized for every row, so
                // count marks how many slots are actually filled.
                final double[] tempPing = new double[cursor.getCount()];
                int count = 0;
                while (cursor.moveToNext()) {
                    if(cursor.isNull(cursor.getColumnIndex("ping_avg_ms"))) {
                        continue;
                    }
                    tempPing[count] = cursor.getInt(cursor.getColumnIndex("ping_avg_ms"));
                    count++;
                }

                double filteredAverage = 0;
                double filteredStdDev = 0;
                // Only the filled slots are copied, so rows with a null ping add no zeros to the
                // statistics.
                double filteredTempPing[] = new double[count];
                if (count > 0) {
                    System.arraycopy(tempPing, 0, filteredTempPing, 0, count);
                    StatisticsHelper statisticsHelper = new StatisticsHelper(filteredTempPing);

                    final double stdDev = statisticsHelper.getStdDev();
                    final double mean = statisticsHelper.getMean();
                    final double max = statisticsHelper.getMax();
                    final double min = statisticsHelper.getMin();
                    final double pct95 = statisticsHelper.get95Pct();
                    filteredAverage = mean;

                    // Text views must be changed on the main thread, so the figures are posted
                    // there; each is truncated to whole milliseconds before display.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            meanView.setText((int) mean + "ms");
                            stdDevView.setText((int) stdDev + "ms");
                            maxView.setText((int) max + "ms");
                            minView.setText((int) min + "ms");
                            pct95View.setText((int) pct95 + "ms");
                        }
                    });
                    filteredStdDev = stdDev;
                }

                // Rewind to before the first row so that every row is read again
                cursor.moveToPosition(-1);
                // The segment being filled; null before the first recognised row and after any row
                // with an unrecognised bearer.
                ArrayList<Entry> currentEntries = null;

                while (cursor.moveToNext()) {
                    final NetworkEnum currentNetwork;

                    try {
                        // A timestamp that fails to parse throws here, and the catch below skips
                        // the row without touching lastNetwork.
                        date = sdf.parse(cursor.getString(cursor.getColumnIndex("timestamp")));

                        final long time = date.getTime();

                        if (startTime == -1) {
                            startTime = time;
                        }

                        final int bearer = cursor.getInt(cursor.getColumnIndex("bearer"));

                        // Rows with a null ping are skipped, as in the first pass, and leave
                        // lastNetwork unchanged.
                        if(cursor.isNull(cursor.getColumnIndex("ping_avg_ms"))) {
                            continue;
                        }
                        final int connect = cursor.getInt(cursor.getColumnIndex("ping_avg_ms"));

                        //Drop outliers
                        final double upperLimit = filteredAverage + filteredStdDev;
                        // Keeps only pings within one standard deviation of the mean, bounds
                        // included. Example: mean 40 and standard deviation 10 keep 30 to 50 ms,
                        // so 55 is dropped. When the first pass found no pings both values are 0,
                        // but every row then has a null ping and is skipped above.
                        final double lowerLimit = filteredAverage - filteredStdDev;
                        if(connect > upperLimit || connect < lowerLimit) {
                            continue;
                        }

                        // X value in milliseconds after startTime, in the same units as the axis
                        // range set in onPreExecute.
                        final long deltaTime = time - startTime;

                        // On a network change the open segment is filed under the previous
                        // network, and the new one starts with a copy of the old segment's last
                        // point if that point is at most 30 minutes older, so the coloured lines
                        // meet. Example: a WiFi point at 10 min then a 4G point at 25 min gives a
                        // 4G segment of (10 min, old ping) and (25 min, new ping); at 45 min the
                        // 4G segment starts alone.
                        if (contains(BearerHelper.bearers4G, bearer)) {
                            currentNetwork = NetworkEnum.NETWORK_4G;
                            if (lastNetwork != currentNetwork) {

                                // The previous network cannot be 4G on this path, so only the
                                // other three are checked; with no open list nothing is filed.
                                if (currentEntries != null) {
                                    if (lastNetwork == NetworkEnum.NETWORK_2G) {
                                        entries2G.add(currentEntries);
                                    } else if (lastNetwork == NetworkEnum.NETWORK_3G) {
                                        entries3G.add(currentEntries);
                                    } else if (lastNetwork == NetworkEnum.WIFI) {
                                        entriesWifi.add(currentEntries);
                                    }
                                }

                                // Carry the previous point over unless more than 30 minutes have passed
                                if (currentEntries != null && currentEntries.size() > 0 &&
                                        deltaTime - currentEntries.get(currentEntries.size() - 1).getX() > 30 * 60 * 1000) {
                                    lastEntries = null;
                                } else {
                                    lastEntries = (currentEntries != null && currentEntries.size() > 0) ?
                                            (ArrayList<Entry>) currentEntries.clone() : null;
                                }

                                currentEntries = new ArrayList<>();
                                if (lastEntries != null) {
                                    currentEntries.add(new Entry(lastEntries.get(lastEntries.size() - 1).getX(),
                                            lastEntries.get(lastEntries.size() - 1).getY()));
                                }

                                currentEntries.add(new Entry(deltaTime, connect));

                            } else {
                                // Same network: a gap over 30 minutes since the last point files
                                // the segment under 4G and opens a new one, so the line breaks
                                // instead of spanning the gap.
                                if (currentEntries != null && currentEntries.size() > 0 &&
                                        deltaTime - currentEntries.get(currentEntries.size() - 1).getX() > 30 * 60 * 1000) {
                                    entries4G.add(currentEntries);
                                    currentEntries = new ArrayList<>();
                                }
                                currentEntries.add(new Entry(deltaTime, connect));
                            }

                        } else if (contains(BearerHelper.bearers3G, bearer)) {
                            // Same steps as the 4G branch, with segments filed under 3G when the
                            // gap rule splits them.
                            currentNetwork = NetworkEnum.NETWORK_3G;
                            if (lastNetwork != currentNetwork) {

                                if (currentEntries != null) {
                                    if (lastNetwork == NetworkEnum.NETWORK_2G) {
                                        entries2G.add(currentEntries);
                                    } else if (lastNetwork == NetworkEnum.NETWORK_4G) {
                                        entries4G.add(currentEntries);
                                    } else if (lastNetwork == NetworkEnum.WIFI) {
                                        entriesWifi.add(currentEntries);
                                    }
                                }

                                if (currentEntries != null && currentEntries.size() > 0 &&
                                        deltaTime - currentEntries.get(currentEntries.size() - 1).getX() > 30 * 60 * 1000) {
                                    lastEntries = null;
                                } else {
                                    lastEntries = (currentEntries != null && currentEntries.size() > 0) ?
                                            (ArrayList<Entry>) currentEntries.clone() : null;
                                }
                                currentEntries = new ArrayList<>();
                                if (lastEntries != null) {
                                    currentEntries.add(new Entry(lastEntries.get(lastEntries.size() - 1).getX(),
                                            lastEntries.get(lastEntries.size() - 1).getY()));
                                }
                                currentEntries.add(new Entry(deltaTime, connect));
                            } else {
                                if (currentEntries != null && currentEntries.size() > 0 &&
                                        deltaTime - currentEntries.get(currentEntries.size() - 1).getX() > 30 * 60 * 1000) {
                                    entries3G.add(currentEntries);
                                    currentEntries = new ArrayList<>();
                                }
                                currentEntries.add(new Entry(deltaTime, connect));
                            }

                        } else if (contains(BearerHelper.bearers2G, bearer)) {
                            // Same steps again for bearers found in the 2G array.
                            currentNetwork = NetworkEnum.NETWORK_2G;
                            if (lastNetwork != currentNetwork) {

                                if (currentEntries != null) {
                                    if (lastNetwork == NetworkEnum.NETWORK_4G) {
                                        entries4G.add(currentEntries);
                                    } else if (lastNetwork == NetworkEnum.NETWORK_3G) {
                                        entries3G.add(currentEntries);
                                    } else if (lastNetwork == NetworkEnum.WIFI) {
                                        entriesWifi.add(currentEntries);
                                    }
                                }

                                if (currentEntries != null && currentEntries.size() > 0 &&
                                        deltaTime - currentEntries.get(currentEntries.size() - 1).getX() > 30 * 60 * 1000) {
                                    lastEntries = null;
                                } else {
                                    lastEntries = (currentEntries != null && currentEntries.size() > 0) ?
                                            (ArrayList<Entry>) currentEntries.clone() : null;
                                }

                                currentEntries = new ArrayList<>();
                                if (lastEntries != null) {
                                    currentEntries.add(new Entry(lastEntries.get(lastEntries.size() - 1).getX(),
                                            lastEntries.get(lastEntries.size() - 1).getY()));
                                }

                                currentEntries.add(new Entry(deltaTime, connect));
                            } else {
                                if (currentEntries != null && currentEntries.size() > 0 &&
                                        deltaTime - currentEntries.get(currentEntries.size() - 1).getX() > 30 * 60 * 1000) {
                                    entries2G.add(currentEntries);
                                    currentEntries = new ArrayList<>();
                                }
                                currentEntries.add(new Entry(deltaTime, connect));
                            }

                        } else if (bearer == 10) {
                            // The code treats bearer value 10 as WiFi; the transition and gap
                            // steps match the other branches.
                            currentNetwork = NetworkEnum.WIFI;
                            if (lastNetwork != currentNetwork) {

                                if (currentEntries != null) {
                                    if (lastNetwork == NetworkEnum.NETWORK_4G) {
                                        entries4G.add(currentEntries);
                                    } else if (lastNetwork == NetworkEnum.NETWORK_3G) {
                                        entries3G.add(currentEntries);
                                    } else if (lastNetwork == NetworkEnum.NETWORK_2G) {
                                        entries2G.add(currentEntries);
                                    }
                                }

                                if (currentEntries != null && currentEntries.size() > 0 &&
                                        deltaTime - currentEntries.get(currentEntries.size() - 1).getX() > 30 * 60 * 1000) {
                                    lastEntries = null;
                                } else {
                                    lastEntries = (currentEntries != null && currentEntries.size() > 0) ?
                                            (ArrayList<Entry>) currentEntries.clone() : null;
                                }
                                currentEntries = new ArrayList<>();
                                if (lastEntries != null) {
                                    currentEntries.add(new Entry(lastEntries.get(lastEntries.size() - 1).getX(),
                                            lastEntries.get(lastEntries.size() - 1).getY()));
                                }

                                currentEntries.add(new Entry(deltaTime, connect));
                            } else {
                                if (currentEntries != null && currentEntries.size() > 0 &&
                                        deltaTime - currentEntries.get(currentEntries.size() - 1).getX() > 30 * 60 * 1000) {
                                    entriesWifi.add(currentEntries);
                                    currentEntries = new ArrayList<>();
                                }
                                // Needed for a first row on WiFi: lastNetwork starts as WIFI, so
                                // this same-network path can run while no list exists yet.
                                if (currentEntries == null) currentEntries = new ArrayList<>();
                                currentEntries.add(new Entry(deltaTime, connect));
                            }

                        } else {
                            // An unrecognised bearer files the open segment and sets lastNetwork
                            // to null below, so the next recognised row starts a new segment.
                            currentNetwork = null;
                            if (currentEntries != null) {
                                if (lastNetwork == NetworkEnum.NETWORK_2G) {
                                    entries2G.add(currentEntries);
                                } else if (lastNetwork == NetworkEnum.NETWORK_3G) {
                                    entries3G.add(currentEntries);
                                } else if (lastNetwork == NetworkEnum.NETWORK_4G) {
                                    entries4G.add(currentEntries);
                                } else if (lastNetwork == NetworkEnum.WIFI) {
                                    entriesWifi.add(currentEntries);
                                }
                                currentEntries = null;
                            }
                        }

                    } catch (Exception exc) {
                        // A parse or cursor error skips just this row, and the loop carries on
                        // with the next one.
                        exc.printStackTrace();
                        continue;
                    }

                    // Reached by every row that got past the skips, including unrecognised
                    // bearers, which set it to null; skipped rows never split a segment.
                    lastNetwork = currentNetwork;
                }

                // Store the segment that is still open
                if (lastNetwork == NetworkEnum.NETWORK_2G) {
                    entries2G.add(currentEntries);
                } else if (lastNetwork == NetworkEnum.NETWORK_3G) {
                    entries3G.add(currentEntries);
                } else if (lastNetwork == NetworkEnum.NETWORK_4G) {
                    entries4G.add(currentEntries);
                } else if (lastNetwork == NetworkEnum.WIFI) {
                    entriesWifi.add(currentEntries);
                }

                // The legend is built by hand with one entry per network in a fixed order, shown
                // even when a network has no points.
                final List<LegendEntry> lentries = new ArrayList<>();

                List<List<Entry>> entries = entriesWifi;
                List<ILineDataSet> sets = new ArrayList();
                for (int i = 0; i < entries.size(); i++) {
                    // A null segment gets here when every row was skipped: lastNetwork kept its
                    // starting WIFI value, so the final store filed a null list. Returning null
                    // then keeps the chart's previous data.
                    if (entries.get(i) == null) {
                        return null;
                    }

                    // Every WiFi segment gets the same label and the same entry of ColorTemplate.f
                    // as the WiFi legend entry; the chart's own legend is replaced below, so
                    // repeated labels do not show.
                    final LineDataSet line = new LineDataSet(entries.get(i), "WiFi");
                    line.setColor(ColorTemplate.f[3]);
                    line.setFillColor(ColorTemplate.f[3]);
                    line.setDrawFilled(true);
                    line.setDrawValues(false);

                    // A one-point segment has no line to draw, so WiFi draws its circle to keep
                    // the point visible; 2G, 3G and 4G sets never draw circles.
                    if (entries.get(i).size() == 1) {
                        line.setDrawCircles(true);
                    } else {
                        line.setDrawCircles(false);
                    }

                    line.setCircleColor(ColorTemplate.f[3]);
                    line.setCircleHoleColor(ColorTemplate.f[3]);
                    line.setCircleRadius(1f);
                    line.setLineWidth(2f);

                    sets.add(line);
                }
                lentries.add(new LegendEntry("WiFi", Legend.LegendForm.DEFAULT, Float.NaN, Float.NaN, null,
                        ColorTemplate.f[3]));

                entries = entries2G;
                final List<ILineDataSet> sets2G = new ArrayList();
                for (int i = 0; i < entries.size(); i++) {
                    if (entries.get(i) == null) {
                        return null;
                    }

                    // 2G sets use the same styling as WiFi apart from circles, with the colour
                    // matching the 2G legend entry.
                    final LineDataSet line = new LineDataSet(entries.get(i), "2G");
                    line.setColor(ColorTemplate.f[0]);
                    line.setFillColor(ColorTemplate.f[0]);
                    line.setDrawFilled(true);
                    line.setDrawValues(false);
                    line.setDrawCircles(false);
                    line.setLineWidth(2f);

                    sets2G.add(line);
                }
                lentries.add(new LegendEntry("2G", Legend.LegendForm.DEFAULT, Float.NaN, Float.NaN, null,
                        ColorTemplate.f[0]));


                entries = entries3G;
                final List<ILineDataSet> sets3G = new ArrayList();
                for (int i = 0; i < entries.size(); i++) {
                    if (entries.get(i) == null) {
                        return null;
                    }
                    // 3G sets follow the same pattern with the colour of the 3G legend entry.
                    final LineDataSet line = new LineDataSet(entries.get(i), "3G");
                    line.setColor(ColorTemplate.f[1]);
                    line.setFillColor(ColorTemplate.f[1]);
                    line.setDrawFilled(true);
                    line.setDrawValues(false);
                    line.setDrawCircles(false);
                    line.setLineWidth(2f);


                    sets3G.add(line);
                }


                lentries.add(new LegendEntry("3G", Legend.LegendForm.DEFAULT, Float.NaN, Float.NaN, null,
                        ColorTemplate.f[1]));


                entries = entries4G;
                final List<ILineDataSet> sets4G = new ArrayList();
                for (int i = 0; i < entries.size(); i++) {
                    if (entries.get(i) == null) {
                        return null;
                    }

                    // 4G sets follow the same pattern with the colour of the 4G legend entry.
                    final LineDataSet line = new LineDataSet(entries.get(i), "4G");
                    line.setColor(ColorTemplate.f[2]);
                    line.setFillColor(ColorTemplate.f[2]);
                    line.setDrawFilled(true);
                    line.setDrawValues(false);
                    line.setDrawCircles(false);
                    line.setLineWidth(2f);

                    sets4G.add(line);
                }
                lentries.add(new LegendEntry("4G", Legend.LegendForm.DEFAULT, Float.NaN, Float.NaN, null,
                        ColorTemplate.f[2]));

                // The legend belongs to the chart's views, so it is also changed on the main
                // thread rather than from this background thread.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        legend.setCustom(lentries);
                    }
                });

                // Data sets are combined as 2G, 3G, 4G and then WiFi, so the WiFi sets come last
                // in the LineData.
                ArrayList<ILineDataSet> allSets = new ArrayList<>();
                allSets.addAll(sets2G);
                allSets.addAll(sets3G);
                allSets.addAll(sets4G);
                allSets.addAll(sets);
                final LineData data = new LineData(allSets);

                return data;

            } finally {
                cursor.close();
            }
        }

        /**
         * Runs on the main thread. A null result, from an empty query or a null segment, keeps the
         * previous data on screen; otherwise invalidate redraws with the new sets.
         */
        @Override
        protected void onPostExecute(LineData data) {
            if(data != null) {
                chart.setData(data);
                chart.invalidate();
            }
        }

        /**
         * Day view: x runs from 0 to 24 hours with exactly five evenly spaced labels, one every 6
         * hours. The title is set here too, so it changes before the data arrives.
         */
        @Override
        protected void onPreExecute() {
            if (timePeriod == TimePeriod.TODAY) {
                XAxis xAxis = chart.getXAxis();
                xAxis.setAxisMinimum(0f);
                xAxis.setLabelCount(5, true);
                xAxis.setGranularity((float) hourMillis);
                xAxis.setAxisMaximum((float) dayMillis);
                titleView.setText(context.getString(R.string.card_connectivity) + " " + context.getString(R.string.period_today));
            } else {
                // Week view: x runs from 0 to 7 days, and eight forced labels fall on each day
                // boundary, 0 through 7.
                XAxis xAxis = chart.getXAxis();
                xAxis.setAxisMinimum(0f);
                //TODO: Magic number
                xAxis.setLabelCount(8, true);
                xAxis.setGranularity((float) dayMillis);
                xAxis.setAxisMaximum((float) weekMillis);
                titleView.setText(context.getString(R.string.card_connectivity) + " " + context.getString(R.string.period_one_week));
            }
        }
    }

    /**
     * Writes the static field shared by every instance, then reloads; the new axis range is
     * applied in the task's onPreExecute.
     */
    @Override
    protected void onPeriodSelected(TimePeriod timePeriod) {
        this.timePeriod = timePeriod;
        updateChart();
    }

    /**
     * Reloads the data for the period that is currently selected.
     */
    @Override
    public void refresh() {
        updateChart();
    }
}
