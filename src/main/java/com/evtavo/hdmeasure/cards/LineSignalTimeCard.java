/*
 * Draws a line chart of stored signal strength over the last day or week, and colours each stretch
 * by radio generation. The constructor sets up the chart and starts a LoadDataTask. Its
 * onPreExecute sets the x-axis range and title on the UI thread. Its doInBackground queries
 * test_result, splits the rows into segments per generation, and builds datasets and legend
 * entries. Its onPostExecute publishes the task's window start and gives the data to the chart.
 * The x-axis formatter turns relative x values back into clock times using the card's startTime,
 * so that field has to change together with the data built from it.
 */
package com.evtavo.hdmeasure.cards;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.view.View;
import android.widget.TextView;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.LegendEntry;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.formatter.ValueFormatter;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.github.mikephil.charting.utils.ColorTemplate;
import com.evtavo.hdmeasure.Enums;
import com.evtavo.hdmeasure.cards.types.CardTime;
import com.evtavo.hdmeasure.helpers.BearerHelper;
import com.evtavo.hdmeasure.results.ResultManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import com.evtavo.hdmeasure.R;

public class LineSignalTimeCard extends CardTime {
    private final TextView titleView;
    private final LineChart chart;
    private final ResultManager resultManager;
    private final Context context;
    /**
     * Fetched once in setupChart; each finished load replaces its entries with the custom list
     * built in the background task.
     */
    private Legend legend;

    // columns to read from each row in database
    final private String[] columns = {"signal_asu", "radio_bearer", "timestamp"};

    /**
     * Millisecond spans kept as int. The largest, a week at 604800000, is still below
     * Integer.MAX_VALUE, and each is widened to long where it is combined with epoch timestamps.
     */
    private final int ONE_MINUTE_MS = 60 * 1000;
    private final int ONE_HOUR_MS = 60 * 60 * 1000;
    private final int ONE_DAY_MS = 60 * 60 * 1000 * 24;
    private final int ONE_WEEK_MS = ONE_DAY_MS * 7;
    // samples further apart than this are drawn as separate segments
    private final int maxGapMs;
    /**
     * Static, so the chosen period is shared by every instance of this card and outlives any one
     * of them. The label formatter, onPreExecute and doInBackground all read it, and it defaults
     * to the one-week view.
     */
    private static Enums.TimePeriod currentPeriod = Enums.TimePeriod.ONE_WEEK;
    /**
     * Epoch milliseconds of the chart's left edge; every entry's x is milliseconds after this
     * point. It is written only in onPostExecute, by the task whose data is then shown, and stays
     * -1 until the first load finishes.
     */
    private long startTime = -1;
    // the most recently started load; an older one is cancelled when a new one starts
    private LoadDataTask loadTask;

    /**
     * The period menu is attached before setupChart, because setupChart ends by starting the first
     * load.
     */
    public LineSignalTimeCard(Context context, TextView title, LineChart lineChart, View thisView) {
        this.context = context;
        resultManager = new ResultManager(context);
        chart = lineChart;
        titleView = title;
        // 33 minutes: samples 40 minutes apart end one line and start another, while samples 30
        // minutes apart are joined.
        maxGapMs = 33 * 60 * 1000;

        attachPeriodMenuTo(context, thisView, true);
        setupChart();
    }

    /**
     * Linear scan of a bearer table. An empty array yields false, so a bearer found in no table
     * falls through to the None category.
     */
    private static boolean contains(final int[] array, final int key) {
        for (int i : array) {
            if (i == key) {
                return true;
            }
        }
        return false;
    }

    /**
     * Applies the settings that do not depend on the period, then starts the first load;
     * onPreExecute sets the per-period axis range later.
     */
    private void setupChart() {
        chart.getDescription().setEnabled(false);

        // no highlighting
        chart.setHighlightPerDragEnabled(false);
        chart.setHighlightPerTapEnabled(false);

        // x-axis
        XAxis xAxis = chart.getXAxis();
        // graph and grid lines
        xAxis.setDrawAxisLine(true);
        xAxis.setDrawGridLines(true);
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        // formatter
        xAxis.setValueFormatter(new ValueFormatter() {
            @Override
            public String getFormattedValue(float value) {
                // Runs each time a label is drawn, so it reads currentPeriod and startTime at
                // drawing time instead of capturing them. The day view shows weekday and time, the
                // week view only the weekday.
                SimpleDateFormat sdf;
                if (currentPeriod == Enums.TimePeriod.TODAY) {
                    sdf = new SimpleDateFormat("E HH:mm", Locale.ENGLISH);
                } else {
                    sdf = new SimpleDateFormat("E", Locale.ENGLISH);
                }
                sdf.setTimeZone(TimeZone.getDefault());
                // Turns the relative x back into epoch time and floors it to a 10-minute boundary;
                // with startTime at 15:00 and a value of 3600000, the label reads the weekday with
                // 16:00.
                long ts = (long) value + startTime;
                long remainder = ts % (1000 * 60 * 10);  //10 min
                ts = ts - remainder;
                return sdf.format(new Date(ts));
            }
        });

        // remove right axis so y-labels only on left
        chart.getAxisRight().setEnabled(false);

        // y-axis
        AxisBase yAxis = chart.getAxisLeft();
        // graph and grid lines
        yAxis.setDrawAxisLine(true);
        yAxis.setDrawGridLines(true);
        yAxis.setDrawLabels(true);
        // scalar
        yAxis.setAxisMinimum(0);
        // value-step displayed (i.e. labels on grid-lines) on y-axis
        yAxis.setGranularity(1);

        // setup legend icons
        legend = chart.getLegend();

        // Nothing is shown until this first load reaches onPostExecute.
        loadData();
    }

    /**
     * Only the newest load should publish. cancel(false) lets the old task's background work
     * finish, but AsyncTask then skips its onPostExecute, so an older query for another period
     * cannot overwrite a newer one.
     */
    private void loadData() {
        if (loadTask != null) {
            loadTask.cancel(false);
        }
        loadTask = new LoadDataTask();
        // The thread pool executor lets the new task start at once, instead of queueing behind the
        // cancelled one on AsyncTask's default serial executor.
        loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * The task is an inner class that holds the card, hence the lint suppression. It keeps its own
     * startTime so the background thread never writes the field that the label formatter reads on
     * the UI thread.
     */
    @SuppressLint("StaticFieldLeak")
    private class LoadDataTask extends AsyncTask<Void, Void, LineData> {
        // origin of this load, published to the card when its result is shown
        private long startTime = -1;
        // legend entries built by this load, applied on the UI thread
        private List<LegendEntry> customLegend;

        /**
         * Walks the rows in time order as a state machine keyed on the previous sample's
         * generation. A sample of the same generation extends currentEntries. A change of
         * generation files the finished list under its category and opens a new one. A gap longer
         * than maxGapMs breaks the line. Each list becomes one LineDataSet, because a dataset
         * draws in a single colour.
         */
        @Override
        protected com.github.mikephil.charting.data.LineData doInBackground(Void... voids) {
            // voids is not used

            // datasets needing a line drawn
            // need one dataset for each portion of the same color ... a dataset takes in all connecting points of the same color
            List<List<Entry>> data2G = new ArrayList<>();
            List<List<Entry>> data3G = new ArrayList<>();
            List<List<Entry>> data4G = new ArrayList<>();
            List<List<Entry>> data5G = new ArrayList<>();
            List<List<Entry>> dataNone = new ArrayList<>();

            // used to keep track of the previous entry when reading from database
            NetworkEnum prevState = NetworkEnum.NONE;
            // the segment currently being built
            List<Entry> currentEntries = null;

            // The window start is formatted and each row's timestamp is parsed with this UTC
            // pattern. Its fields are fixed-width and most significant first, so the SQL text
            // comparison follows time order.
            @SuppressLint("SimpleDateFormat")
            final SimpleDateFormat trStartDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
            trStartDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

            Cursor cursor;
            // Day window: step back 23 hours and floor to a whole hour since the epoch. At 14:25
            // this gives 15:00 the previous day, so the 24-hour axis ends at 15:00 today and the
            // current hour is shown in full.
            if (currentPeriod == Enums.TimePeriod.TODAY) {
                long now = new Date().getTime();
                now = now - ONE_DAY_MS + ONE_HOUR_MS;
                long remainder = now % (ONE_HOUR_MS);  //1hr
                startTime = now - remainder;
                // Ascending order is required, because each sample is only compared with the last
                // point already added.
                cursor = resultManager.getDb().query("test_result", columns, "timestamp > ?", new String[]{trStartDateFormat.format(new Date(startTime))}, null, null, "timestamp ASC");
            } else {
                // Week window: step back six days, then floor to local midnight.
                long now = new Date().getTime();
                now = now - ONE_WEEK_MS + ONE_DAY_MS;
                // Shifting by the local offset before the modulo aligns to local midnight.
                long remainder = (now + TimeZone.getDefault().getOffset(now)) % (ONE_DAY_MS);  //1 day
                startTime = now - remainder;
                cursor = resultManager.getDb().query("test_result", columns, "timestamp > ?", new String[]{trStartDateFormat.format(new Date(startTime))}, null, null, "timestamp ASC");
            }

            // The finally block closes the cursor even if filing or the final step throws outside
            // the per-row catch.
            try {
                while (cursor.moveToNext()) {
                    // A row that fails to read or parse is printed and skipped. prevState and
                    // currentEntries keep their values, so the next good row carries on the
                    // current line.
                    try {
                        // read in one row at a time (so one sample)
                        String timeStampStr = cursor.getString(cursor.getColumnIndex("timestamp"));
                        long ms = trStartDateFormat.parse(timeStampStr).getTime();
                        if (startTime == -1) {
                            startTime = ms;
                        }
                        // get data for all fields of interest
                        int bearer = cursor.getInt(cursor.getColumnIndex("radio_bearer"));
                        int signalASU = cursor.getInt(cursor.getColumnIndex("signal_asu"));
                        float asuPercent = BearerHelper.calcAsuPercent(signalASU, bearer);
                        // x is stored as a float offset; for example, a sample 90 minutes after
                        // startTime gets x = 5400000.
                        ms = ms - startTime;  // time relative to the start of the chart

                        // Because prevState is then set to NETWORK_4G, a 5G sample followed by a
                        // 4G sample, or the reverse, continues the same list under the 4G colour.
                        if (contains(BearerHelper.bearers5G, bearer)) {
                            // 5G (drawn as 4G)
                            if (prevState == NetworkEnum.NETWORK_4G) {
                                // add to existing array of entries
                                if (currentEntries != null && currentEntries.size() > 0) {
                                    Entry e = currentEntries.get(currentEntries.size() - 1);
                                    // For the same generation, only a gap over maxGapMs ends the
                                    // line. The new list gets no bridge point, so the chart shows
                                    // a break.
                                    if (ms - e.getX() > maxGapMs) {
                                        // add line broken in sections separated by a long period of no tests
                                        data4G.add(currentEntries);
                                        currentEntries = new ArrayList<>();
                                    }
                                }
                                // prevState is NETWORK_4G only after a 4G or 5G row has created
                                // currentEntries, so the list is not null here.
                                currentEntries.add(new Entry(ms, asuPercent));
                            } else {
                                // prevState tells which category the finished list was built for.
                                if (currentEntries != null) {
                                    if (prevState == NetworkEnum.NETWORK_2G) {
                                        data2G.add(currentEntries);
                                    } else if (prevState == NetworkEnum.NETWORK_3G) {
                                        data3G.add(currentEntries);
                                    } else if (prevState == NetworkEnum.NETWORK_4G) {
                                        data4G.add(currentEntries);
                                    } else if (prevState == NetworkEnum.NONE) {
                                        dataNone.add(currentEntries);
                                    }
                                }

                                Entry prevEntry = null;
                                if (currentEntries != null && currentEntries.size() > 0) {
                                    // current ("prev") start is the end of last
                                    Entry e = currentEntries.get(currentEntries.size() - 1);
                                    // If the new sample lies within maxGapMs of the last point,
                                    // that point starts the new list, so the two colours meet
                                    // without a hole. For example, a last 3G point at x 600000 and
                                    // a 4G sample at 1200000 give a 4G list that starts at 600000.
                                    if (ms - e.getX() <= maxGapMs) {
                                        prevEntry = e;
                                    }
                                }
                                currentEntries = new ArrayList<>();

                                if (prevEntry != null) {
                                    // A new Entry with the same coordinates, so the two datasets
                                    // do not share one object.
                                    currentEntries.add(new Entry(prevEntry.getX(), prevEntry.getY()));
                                }
                                currentEntries.add(new Entry(ms, asuPercent));
                            }

                            prevState = NetworkEnum.NETWORK_4G;
                        } else if (contains(BearerHelper.bearers4G, bearer)) {
                            // 4G
                            if (prevState == NetworkEnum.NETWORK_4G) {
                                // add to existing array of entries
                                if (currentEntries != null && currentEntries.size() > 0) {
                                    // Same steps as the 5G branch; a previous state of NETWORK_4G
                                    // here may come from a 5G row.
                                    Entry e = currentEntries.get(currentEntries.size() - 1);
                                    if (ms - e.getX() > maxGapMs) {
                                        // add line broken in sections separated by a long period of no tests
                                        data4G.add(currentEntries);
                                        currentEntries = new ArrayList<>();
                                    }
                                }
                                currentEntries.add(new Entry(ms, asuPercent));
                            } else {
                                // Entered only when prevState is not NETWORK_4G, so the list is
                                // filed under 2G, 3G or None.
                                if (currentEntries != null) {
                                    if (prevState == NetworkEnum.NETWORK_2G) {
                                        data2G.add(currentEntries);
                                    } else if (prevState == NetworkEnum.NETWORK_3G) {
                                        data3G.add(currentEntries);
                                    } else if (prevState == NetworkEnum.NETWORK_5G) {
                                        data5G.add(currentEntries);
                                    } else if (prevState == NetworkEnum.NONE) {
                                        dataNone.add(currentEntries);
                                    }
                                }

                                Entry prevEntry = null;
                                if (currentEntries != null && currentEntries.size() > 0) {
                                    // current ("prev") start is the end of last
                                    Entry e = currentEntries.get(currentEntries.size() - 1);
                                    if (ms - e.getX() <= maxGapMs) {
                                        prevEntry = e;
                                    }
                                }
                                currentEntries = new ArrayList<>();

                                if (prevEntry != null) {
                                    currentEntries.add(new Entry(prevEntry.getX(), prevEntry.getY()));
                                }
                                currentEntries.add(new Entry(ms, asuPercent));
                            }

                            prevState = NetworkEnum.NETWORK_4G;
                        } else if (contains(BearerHelper.bearers3G, bearer)) {
                            // 3G
                            if (prevState == NetworkEnum.NETWORK_3G) {
                                // add to existing array of entries
                                if (currentEntries != null && currentEntries.size() > 0) {
                                    // Same steps for 3G, with lines filed into data3G.
                                    Entry e = currentEntries.get(currentEntries.size() - 1);
                                    if (ms - e.getX() > maxGapMs) {
                                        // add line broken in sections separated by a long period of no tests
                                        data3G.add(currentEntries);
                                        currentEntries = new ArrayList<>();
                                    }
                                }
                                currentEntries.add(new Entry(ms, asuPercent));
                            } else {
                                // Entered only when prevState is not NETWORK_3G.
                                if (currentEntries != null) {
                                    if (prevState == NetworkEnum.NETWORK_2G) {
                                        data2G.add(currentEntries);
                                    } else if (prevState == NetworkEnum.NETWORK_4G) {
                                        data4G.add(currentEntries);
                                    } else if (prevState == NetworkEnum.NETWORK_5G) {
                                        data5G.add(currentEntries);
                                    } else if (prevState == NetworkEnum.NONE) {
                                        dataNone.add(currentEntries);
                                    }
                                }

                                Entry prevEntry = null;
                                if (currentEntries != null && currentEntries.size() > 0) {
                                    // current ("prev") start is the end of last
                                    Entry e = currentEntries.get(currentEntries.size() - 1);
                                    if (ms - e.getX() <= maxGapMs) {
                                        prevEntry = e;
                                    }
                                }
                                currentEntries = new ArrayList<>();

                                if (prevEntry != null) {
                                    currentEntries.add(new Entry(prevEntry.getX(), prevEntry.getY()));
                                }
                                currentEntries.add(new Entry(ms, asuPercent));
                            }

                            prevState = NetworkEnum.NETWORK_3G;
                        } else if (contains(BearerHelper.bearers2G, bearer)) {
                            // 2G
                            if (prevState == NetworkEnum.NETWORK_2G) {
                                // add to existing array of entries
                                if (currentEntries != null && currentEntries.size() > 0) {
                                    // Same steps for 2G, with lines filed into data2G.
                                    Entry e = currentEntries.get(currentEntries.size() - 1);
                                    if (ms - e.getX() > maxGapMs) {
                                        // add line broken in sections separated by a long period of no tests
                                        data2G.add(currentEntries);
                                        currentEntries = new ArrayList<>();
                                    }
                                }
                                currentEntries.add(new Entry(ms, asuPercent));
                            } else {
                                // Entered only when prevState is not NETWORK_2G.
                                if (currentEntries != null) {
                                    if (prevState == NetworkEnum.NETWORK_3G) {
                                        data3G.add(currentEntries);
                                    } else if (prevState == NetworkEnum.NETWORK_4G) {
                                        data4G.add(currentEntries);
                                    } else if (prevState == NetworkEnum.NETWORK_5G) {
                                        data5G.add(currentEntries);
                                    } else if (prevState == NetworkEnum.NONE) {
                                        dataNone.add(currentEntries);
                                    }
                                }

                                Entry prevEntry = null;
                                if (currentEntries != null && currentEntries.size() > 0) {
                                    // current ("prev") start is the end of last
                                    Entry e = currentEntries.get(currentEntries.size() - 1);
                                    if (ms - e.getX() <= maxGapMs) {
                                        prevEntry = e;
                                    }
                                }
                                currentEntries = new ArrayList<>();

                                if (prevEntry != null) {
                                    currentEntries.add(new Entry(prevEntry.getX(), prevEntry.getY()));
                                }
                                currentEntries.add(new Entry(ms, asuPercent));
                            }

                            prevState = NetworkEnum.NETWORK_2G;
                        } else {
                            // None
                            if (prevState == NetworkEnum.NONE) {
                                // prevState starts as NONE, so the first row being a None sample
                                // arrives here with no list yet; the other branches never meet a
                                // null list on their same-state path.
                                if (currentEntries == null) {
                                    currentEntries = new ArrayList<>();
                                }
                                if (currentEntries.size() > 0) {
                                    Entry e = currentEntries.get(currentEntries.size() - 1);
                                    if (ms - e.getX() > maxGapMs) {
                                        // add line broken in sections separated by a long period of no tests
                                        dataNone.add(currentEntries);
                                        currentEntries = new ArrayList<>();
                                    }
                                }
                                // None samples carry no signal value and are plotted at 0.
                                currentEntries.add(new Entry(ms, 0));
                            } else {
                                // Entered only when prevState is a real generation, so there is no
                                // None case to file.
                                if (currentEntries != null) {
                                    if (prevState == NetworkEnum.NETWORK_4G) {
                                        data4G.add(currentEntries);
                                    } else if (prevState == NetworkEnum.NETWORK_3G) {
                                        data3G.add(currentEntries);
                                    } else if (prevState == NetworkEnum.NETWORK_2G) {
                                        data2G.add(currentEntries);
                                    } else if (prevState == NetworkEnum.NETWORK_5G) {
                                        data5G.add(currentEntries);
                                    }
                                }

                                Entry prevEntry = null;
                                if (currentEntries != null && currentEntries.size() > 0) {
                                    // current ("prev") start is the end of last
                                    Entry e = currentEntries.get(currentEntries.size() - 1);
                                    if (ms - e.getX() <= maxGapMs) {
                                        prevEntry = e;
                                    }
                                }
                                currentEntries = new ArrayList<>();

                                if (prevEntry != null) {
                                    // The bridge keeps the previous x but drops y to 0, so the
                                    // None area starts on the axis at the point where the coloured
                                    // line ended. Going the other way, the bridged None point at 0
                                    // makes the coloured line rise from the axis.
                                    currentEntries.add(new Entry(prevEntry.getX(), 0));
                                }
                                currentEntries.add(new Entry(ms, 0));
                            }

                            prevState = NetworkEnum.NONE;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                // end query ... collect the final line segment
                if (prevState == NetworkEnum.NETWORK_2G) {
                    data2G.add(currentEntries);
                } else if (prevState == NetworkEnum.NETWORK_3G) {
                    data3G.add(currentEntries);
                } else if (prevState == NetworkEnum.NETWORK_4G) {
                    data4G.add(currentEntries);
                } else if (prevState == NetworkEnum.NONE) {
                    dataNone.add(currentEntries);
                }
            } finally {
                cursor.close();
            }

            List<com.github.mikephil.charting.components.LegendEntry> legendEntries = new ArrayList<>();

            List<ILineDataSet> dataSets;

            // None is first in the legend
            dataSets = new ArrayList<>();
            for (int i = 0; i < dataNone.size(); i++) {
                List<Entry> entries = dataNone.get(i);
                if (entries == null) {
                    // That null from an empty query makes the method return null before
                    // customLegend is set. onPostExecute then leaves the legend alone and passes
                    // null to the chart.
                    return null;
                }
                int value = entries.size();
                LineDataSet lineDataSet = new LineDataSet(entries, "None");
                lineDataSet.setColor(ColorTemplate.f[3]);
                lineDataSet.setFillColor(ColorTemplate.f[3]);
                lineDataSet.setDrawFilled(true);
                lineDataSet.setDrawValues(false);
                // A one-point list has no line to draw, so only such lists show a circle to stay
                // visible.
                lineDataSet.setDrawCircles(value == 1);
                lineDataSet.setCircleColor(ColorTemplate.f[3]);
                lineDataSet.setCircleHoleColor(ColorTemplate.f[3]);
                lineDataSet.setCircleRadius(1);
                lineDataSet.setLineWidth(2);
                dataSets.add(lineDataSet);
            }
            // Legend entries are added whether or not the category has data, so each successful
            // load's legend lists None, 2G, 3G and 4G in that order, each in the colour of its
            // datasets.
            legendEntries.add(new com.github.mikephil.charting.components.LegendEntry(
                    "None",
                    Legend.LegendForm.DEFAULT,
                    Float.NaN,
                    Float.NaN,
                    null,
                    ColorTemplate.f[3]
            ));
            // The list is kept for the final merge, and dataSets is then rebound to a fresh list
            // for the next category.
            List<ILineDataSet> none = dataSets;

            dataSets = new ArrayList<>();
            for (int i = 0; i < data2G.size(); i++) {
                List<Entry> entries = data2G.get(i);
                if (entries == null) {
                    return null;
                }
                int value = entries.size();
                // Styled like the None datasets, but with the 2G colour index.
                LineDataSet lineDataSet = new LineDataSet(entries, "2G");
                lineDataSet.setColor(ColorTemplate.f[0]);
                lineDataSet.setFillColor(ColorTemplate.f[0]);
                lineDataSet.setDrawFilled(true);
                lineDataSet.setDrawValues(false);
                lineDataSet.setDrawCircles(value == 1);
                lineDataSet.setCircleColor(ColorTemplate.f[0]);
                lineDataSet.setCircleHoleColor(ColorTemplate.f[0]);
                lineDataSet.setCircleRadius(1);
                lineDataSet.setLineWidth(2);
                dataSets.add(lineDataSet);
            }
            legendEntries.add(new
                    com.github.mikephil.charting.components.LegendEntry(
                    "2G",
                    Legend.LegendForm.DEFAULT,
                    Float.NaN,
                    Float.NaN,
                    null,
                    ColorTemplate.f[0]
            ));
            List<ILineDataSet> g2 = dataSets;

            dataSets = new ArrayList<>();
            for (int i = 0; i < data3G.size(); i++) {
                List<Entry> entries = data3G.get(i);
                if (entries == null) {
                    return null;
                }
                int value = entries.size();
                // Styled like the None datasets, but with the 3G colour index.
                LineDataSet lineDataSet = new LineDataSet(entries, "3G");
                lineDataSet.setColor(ColorTemplate.f[1]);
                lineDataSet.setFillColor(ColorTemplate.f[1]);
                lineDataSet.setDrawFilled(true);
                lineDataSet.setDrawValues(false);
                lineDataSet.setDrawCircles(value == 1);
                lineDataSet.setCircleColor(ColorTemplate.f[1]);
                lineDataSet.setCircleHoleColor(ColorTemplate.f[1]);
                lineDataSet.setCircleRadius(1);
                lineDataSet.setLineWidth(2);
                dataSets.add(lineDataSet);
            }
            legendEntries.add(new
                    com.github.mikephil.charting.components.LegendEntry(
                    "3G",
                    Legend.LegendForm.DEFAULT,
                    Float.NaN,
                    Float.NaN,
                    null,
                    ColorTemplate.f[1]
            ));
            List<ILineDataSet> g3 = dataSets;

            dataSets = new ArrayList<>();
            for (int i = 0; i < data4G.size(); i++) {
                List<Entry> entries = data4G.get(i);
                if (entries == null) {
                    return null;
                }
                int value = entries.size();
                // Styled like the None datasets, but with the 4G colour index.
                LineDataSet lineDataSet = new LineDataSet(entries, "4G");
                lineDataSet.setColor(ColorTemplate.f[2]);
                lineDataSet.setFillColor(ColorTemplate.f[2]);
                lineDataSet.setDrawFilled(true);
                lineDataSet.setDrawValues(false);
                lineDataSet.setDrawCircles(value == 1);
                lineDataSet.setCircleColor(ColorTemplate.f[2]);
                lineDataSet.setCircleHoleColor(ColorTemplate.f[2]);
                lineDataSet.setCircleRadius(1);
                lineDataSet.setLineWidth(2);
                dataSets.add(lineDataSet);
            }
            legendEntries.add(new
                    com.github.mikephil.charting.components.LegendEntry(
                    "4G",
                    Legend.LegendForm.DEFAULT,
                    Float.NaN,
                    Float.NaN,
                    null,
                    ColorTemplate.f[2]
            ));
            List<ILineDataSet> g4 = dataSets;

            // custom legend names and colours, set on the legend in onPostExecute
            customLegend = legendEntries;
            // combine all data sets for the chart, none last
            List<ILineDataSet> allDataSets = new ArrayList<>();
            allDataSets.addAll(g2);
            allDataSets.addAll(g3);
            allDataSets.addAll(g4);
            allDataSets.addAll(none);
            return new LineData(allDataSets);
        }

        @Override
        protected void onPostExecute(LineData o) {
            // The window start is published only now, on the UI thread and together with the data
            // built from it, so the labels never pair new points with an older origin.
            LineSignalTimeCard.this.startTime = startTime;
            // Null when doInBackground returned early, which keeps the previous legend entries.
            if (customLegend != null) {
                legend.setCustom(customLegend);
            }
            chart.setData(o);
            // invalidate makes the chart redraw with the new data and legend.
            chart.invalidate();
        }

        @Override
        protected void onPreExecute() {
            // Runs on the UI thread before the query, so the axis and title switch at once. Five
            // labels forced evenly over 86400000 ms fall every 6 hours; eight labels over
            // 604800000 ms fall on each day from 0 to 7.
            if (currentPeriod == Enums.TimePeriod.TODAY) {
                AxisBase xAxis = chart.getXAxis();
                xAxis.setAxisMinimum(0);
                xAxis.setLabelCount(5, true);
                xAxis.setGranularity(3600000);
                xAxis.setAxisMaximum(86400000);

                titleView.setText(context.getString(R.string.card_signal_time) + " " + context.getString(R.string.period_today));
            } else {
                AxisBase xAxis = chart.getXAxis();
                xAxis.setAxisMinimum(0);
                xAxis.setLabelCount(8, true);
                xAxis.setGranularity(86400000);
                xAxis.setAxisMaximum(604800000);

                titleView.setText(context.getString(R.string.card_signal_time) + " " + context.getString(R.string.period_one_week));
            }
        }
    }

    /**
     * Network generation used to group the chart's line segments by colour.
     */
    private enum NetworkEnum {
        NETWORK_2G,
        NETWORK_3G,
        NETWORK_4G,
        NETWORK_5G,
        NONE,
    }

    @Override
    protected void onPeriodSelected(Enums.TimePeriod period) {
        // Stored first, because the reload's onPreExecute, its background query and the label
        // formatter all read it.
        currentPeriod = period;
        loadData();
    }

    @Override
    public void refresh() {
        // Reloads with the current period; a load still running is cancelled so that it cannot
        // publish.
        loadData();
    }
}
