/*
 * Fills a list of stored test results from a database cursor and draws the location of one
 * selected result on a map. bindView turns each cursor row into a TestResultEntry and fills the
 * row's text views with its type, bearer, date, result value, trigger, upload state and signal. It
 * also gives each row a click listener that moves the selection highlight and calls showOnMap.
 * selectedId and selectedRow are shared by bindView, the click listeners and setMap. map stays
 * null until setMap is called, so no map drawing happens before then.
 */
package com.evtavo.hdmeasure.adapters;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.cursoradapter.widget.CursorAdapter;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.evtavo.hdmeasure.content.TestResultEntry;
import com.evtavo.hdmeasure.helpers.BearerHelper;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.AbstractMap;
import java.util.Locale;

import com.evtavo.hdmeasure.R;

public class TestListAdapter extends CursorAdapter {
    private final Context context;
    private final ListView listView;

    /**
     * Null until setMap is called; showOnMap checks it and does nothing while it is null.
     */
    private GoogleMap map;
    private final DateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.ENGLISH);

    /**
     * -1 means no row is selected yet; setMap only picks the first entry while it still holds -1.
     */
    private int selectedId = -1;
    /**
     * The row last painted in the selected colour, so that the next click can paint it back to the
     * default colour.
     */
    private LinearLayout selectedRow = null;

    public TestListAdapter(Context context, Cursor cursor, ListView listView) {
        super(context, cursor, 0);
        this.context = context;
        this.listView = listView;
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
    }

    /**
     * Returns without touching the map if there is no map, no location, or a coordinate equal to
     * zero. Otherwise it drops a marker, zooms to level 14 and adds a circle whose radius is the
     * entry's location accuracy in meters, with a blue outline and a translucent blue fill.
     */
    private void showOnMap(TestResultEntry entry) {
        if (map == null) {
            return;
        }
        TestResultEntry.LatLng latLng = entry.getLatLng();
        if (latLng == null) {
            return;
        }
        LatLng mapPoint = new LatLng(latLng.latitude, latLng.longitude);
        // only positions with both coordinates set are shown
        if (mapPoint.latitude == 0.0d || mapPoint.longitude == 0.0d) {
            return;
        }
        // Clearing first removes the previous entry's marker and circle, so only one result is on
        // the map at a time.
        map.clear();
        map.addMarker(new MarkerOptions().position(mapPoint));
        map.animateCamera(CameraUpdateFactory.newLatLngZoom(mapPoint, 14));
        map.addCircle(new CircleOptions()
                .center(mapPoint)
                .radius(entry.getLocationAccuracy()) //This is the radius around the point in meters
                .strokeWidth(2)
                .strokeColor(0xFF0000FF)
                .fillColor(0x220000FF));
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        // Set before reading the cursor, so a recycled view whose entry can't be read carries -1
        // and not the id of the row it showed before.
        view.setTag(-1);
        String testValue = "", testUnit = "", testSign = "", testType = "";
        TestResultEntry entry;
        TextView textViewType;
        TextView textViewSign;
        TextView textViewHost;
        TextView textViewResult;
        TextView textViewUnit;
        TextView textViewTrigger;
        TextView textViewSignal;
        try {
            entry = TestResultEntry.getEntryFromCursor(cursor);
            LinearLayout row = view.findViewById(R.id.test_row);
            // Both branches set the colour, because a recycled view may still carry the selected
            // colour from another row.
            if (entry.getId() == selectedId) {
                row.setBackgroundColor(ContextCompat.getColor(context, R.color.row_selected));
                selectedRow = row;
            } else {
                row.setBackgroundColor(ContextCompat.getColor(context, R.color.row_default));
            }
            textViewType = view.findViewById(R.id.test_type);
            textViewSign = view.findViewById(R.id.test_radio_bearer);
            textViewHost = view.findViewById(R.id.test_date);
            textViewResult = view.findViewById(R.id.test_value);
            textViewUnit = view.findViewById(R.id.test_unit);
            textViewTrigger = view.findViewById(R.id.test_trigger);
            textViewSignal = view.findViewById(R.id.test_signal);
            textViewHost.setText(dateFormat.format(entry.getDate()));
            view.setTag(entry.getId());
            // Captured by the click listener, so the click paints this exact row.
            final LinearLayout parent = row;
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    // The order matters: store the id, repaint the old row, paint this row,
                    // remember it, then move the map. Rows bound later then use selectedId to
                    // decide their colour.
                    selectedId = entry.getId();
                    if (selectedRow != null) {
                        selectedRow.setBackgroundColor(ContextCompat.getColor(context, R.color.row_default));
                    }
                    parent.setBackgroundColor(ContextCompat.getColor(context, R.color.row_selected));
                    selectedRow = parent;
                    showOnMap(entry);
                }
            });

            try {
                AbstractMap map = entry.getTestResults();
                // A null or zero error code counts as success. Any other code replaces the value
                // with "Fail" and clears the unit, whatever the type.
                boolean testSuccess = entry.getErrorCode() == null || entry.getErrorCode() == 0;
                switch (entry.getType()) {
                    case "httptimeget":
                    case "httptimeput":
                        // test_result is divided by 1000 and formatted to at most one decimal. For
                        // example, 12345 gives 12.345, which is shown as "12.3" with " Mbps".
                        testValue = "" + new DecimalFormat("#.#").format(Integer.parseInt(String.valueOf(map.get("test_result"))) / 1000.0);
                        testUnit = " Mbps";
                        break;
                    case "ping_twamp":
                        testValue = "" + map.get("average_time");
                        testUnit = " ms";
                        break;
                    case "connectivity":
                        testValue = "" + map.get("time");
                        testUnit = " ms";
                        break;
                }

                if (!testSuccess) {
                    testValue = "Fail";
                    testUnit = "";
                }
            } catch (Exception e) {
                testValue = "";
                testUnit = "";
                e.printStackTrace();
            }
            textViewResult.setText(testValue);
            textViewUnit.setText(testUnit);

            textViewSignal.setText(entry.getSignal() + "");

            String upload;
            // Checked in order of precedence: deferred wins even when both uploads are done, and
            // "Queued" is shown only when nothing else applies.
            if (entry.isDeferred()) {
                upload = "Deferred";
            } else if (entry.hasUploadedDirect() && entry.hasUploadedS3()) {
                upload = "Uploaded to all";
            } else if (entry.hasUploadedDirect()) {
                upload = "Uploaded direct";
            } else if (entry.hasUploadedS3()) {
                upload = "Uploaded external";
            } else {
                upload = "Queued";
            }

            String trigger;
            // Known trigger codes map to labels. Any other code is shown as its number, so code
            // 999 on an unsent entry gives "999 - Queued".
            switch (entry.getTrigger()) {
                case 10:
                    trigger = "Manual";
                    break;
                case 20:
                    trigger = "Auto";
                    break;
                case 90:
                    trigger = "App start";
                    break;
                case 120:
                    trigger = "Benchmark";
                    break;
                case 50:
                    trigger = "Call active";
                    break;
                case 40:
                    trigger = "Call end";
                    break;
                case 70:
                    trigger = "Geofence";
                    break;
                case 130:
                    trigger = "No signal";
                    break;
                case 60:
                    trigger = "Poor signal";
                    break;
                case 80:
                    trigger = "PN";
                    break;
                case 140:
                    trigger = "Connectivity change";
                    break;
                case 150:
                    trigger = "Survey";
                    break;
                case 160:
                    trigger = "Outage Check";
                    break;
                case 170:
                    trigger = "Meas enable";
                    break;
                case 180:
                    trigger = "Feedback";
                    break;
                case 190:
                    trigger = "Passive";
                    break;
                case 200:
                    trigger = "Job scheduler";
                    break;
                default:
                    trigger = entry.getTrigger() + "";
            }
            // For example, a manual test uploaded only directly reads "Manual - Uploaded direct".
            trigger = trigger + " - " + upload;
            textViewTrigger.setText(trigger);

            int bearer = entry.getBearer();
            // The radio bearer goes in its own view, while the label of getBearer is used only as
            // a prefix to the type.
            textViewSign.setText(BearerHelper.getFriendlyBearer(context, entry.getRadioBearer()));
            testSign = BearerHelper.getFriendlyBearer(context, bearer);
            boolean bearerNetwork = BearerHelper.isBearerNetwork(bearer);

            // The bearer label is put before the type only for non-network bearers, and never for
            // signal, video or web entries. With bearer label "X", a ping shows "X Ping". A type
            // not listed below leaves testType empty, so such a row shows only the bearer label.
            boolean showBearer = !bearerNetwork && !entry.getType().equals("signal");
            switch (entry.getType()) {
                case "httptimeget":
                    testType = "FT DL";
                    break;
                case "httptimeput":
                    testType = "FT UL";
                    break;
                case "httpsizeput":
                    testType = "FS UL";
                    break;
                case "httpsizeget":
                    testType = "FS DL";
                    break;
                case "ping_twamp":
                    testType = "Ping";
                    break;
                case "signal":
                    // not displaying anything
                    showBearer = false;
                    break;
                case "visual_video":
                    testType = "Video";
                    showBearer = false;
                    break;
                case "visual_web":
                    testType = "Web";
                    showBearer = false;
                    break;
                case "device_stats":
                    testType = "Stats";
                    break;
                case "connectivity":
                    testType = "Connectivity";
                    break;
            }
            textViewType.setText(showBearer ? testSign + " " + testType : testType);

        } catch (Exception e) {
            ((TextView) view.findViewById(R.id.test_type)).setText("");
            ((TextView) view.findViewById(R.id.test_radio_bearer)).setText("");
            ((TextView) view.findViewById(R.id.test_date)).setText("");
            ((TextView) view.findViewById(R.id.test_value)).setText("");
            ((TextView) view.findViewById(R.id.test_unit)).setText("");
            ((TextView) view.findViewById(R.id.test_trigger)).setText("");
            ((TextView) view.findViewById(R.id.test_signal)).setText("");
            // Any failure blanks all seven text views, so a recycled view never shows data from
            // another entry. The exception is only printed.
            e.printStackTrace();
        }

    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        // attachToRoot is false because the ListView adds the returned view to the list itself.
        return LayoutInflater.from(context).inflate(R.layout.test_list_item, parent, false);
    }

    /**
     * Stores the map. If nothing is selected yet and the cursor has rows, the first row becomes
     * the selection and is drawn, so the map shows a result at once.
     */
    public void setMap(GoogleMap map) {
        this.map = map;
        // show the first entry on the map
        if (selectedId == -1 && getCursor().getCount() > 0) {
            Cursor cursor = getCursor();
            // Reads the first row directly from the adapter's cursor. If that entry can't be read,
            // selectedId stays -1 and the map stays empty.
            cursor.moveToFirst();
            try {
                TestResultEntry entry = TestResultEntry.getEntryFromCursor(cursor);
                selectedId = entry.getId();
                showOnMap(entry);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
