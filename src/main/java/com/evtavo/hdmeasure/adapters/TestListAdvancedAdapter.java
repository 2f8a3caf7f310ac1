/*
 * Binds each row of a test-result cursor into a list item showing the result value and units,
 * date, location and battery info, signal, trigger and upload status, and a bearer/type label.
 * CursorAdapter calls newView to inflate a row layout and bindView to fill it from the cursor's
 * current row, read once into a TestResultEntry. bindView works in sections, each mostly in its
 * own try/catch, so a failing section is logged and the fields set before it stay in place.
 * Clicking a row opens the detail screen at a page index computed from the row's database id.
 */
package com.evtavo.hdmeasure.adapters;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.evtavo.hdmeasure.activities.TestHistoryAdvancedDetailActivity;
import com.evtavo.hdmeasure.content.TestResultEntry;
import com.evtavo.hdmeasure.helpers.BearerHelper;
import com.evtavo.hdmeasure.results.ResultManager;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.AbstractMap;
import java.util.Locale;

import com.evtavo.hdmeasure.R;

import org.json.simple.JSONObject;

public class TestListAdvancedAdapter extends CursorAdapter
{

    /**
     * Groups the text views looked up in bindView; a new one is built on every bind and is not
     * attached to the view, so it only holds references for that one call.
     */
    private class ViewHolder
    {
        TextView dateView;
        TextView resultView;
        TextView unitView;
        TextView typeView;

        TextView bearerView;
        TextView infoView;
        TextView signalView;
        TextView triggerView;


    }


    /**
     * Fixed pattern and English locale, so dates read the same on every device whatever its
     * language settings; zero-padded fields keep rows aligned.
     */
    private final DateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.ENGLISH);
    private final Context context;

    public TestListAdvancedAdapter(Context context, Cursor c)
    {
        // Flags 0 means the adapter neither auto-requeries nor registers a content observer, so
        // the caller must swap in a new cursor to show new results.
        super(context, c, 0);
        this.context = context;
    }


    @Override
    public void bindView(View view, Context context, Cursor cursor)
    {
        // Any exception escaping a section is printed here; a recycled row view then keeps
        // whatever text the previous row left in the fields not yet set.
        try
        {
            // get the entry for this view
            TestResultEntry entry = TestResultEntry.getEntryFromCursor(cursor);

            // get values
            ViewHolder holder = new ViewHolder();
            // Background colour of this outer layout is what marks rows with missing location
            // below.
            LinearLayout layOuter = view.findViewById(R.id.layOuter);
            holder.dateView = view.findViewById(R.id.txtDate);
            holder.resultView = view.findViewById(R.id.txtResult);
            holder.unitView = view.findViewById(R.id.txtUnits);

            // type
            holder.typeView = view.findViewById(R.id.txtType);

            holder.bearerView = view.findViewById(R.id.txtBearer);
            holder.infoView = view.findViewById(R.id.txtInfo);
            holder.signalView = view.findViewById(R.id.txtSignal);
            holder.triggerView = view.findViewById(R.id.txtTrigger);


            /**
             * onclick
             */
            view.setOnClickListener(new View.OnClickListener() {
                // The listener is replaced on every bind and captures this row's entry, so a click
                // uses this row's id, not wherever the cursor has moved since.
                @Override
                public void onClick(View v) {
                    // The detail screen pages over every result, newest id first, whatever this
                    // list's filter and order: the row's page is the count of results above its id.
                    int position = (int) DatabaseUtils.queryNumEntries(new ResultManager(context).getDb(), "test_result",
                            "_id > ?", new String[]{String.valueOf(entry.getId())});
                    // For example, with ids 12, 8 and 5 stored, the row with id 8 counts one
                    // larger id and opens page 1, while id 12 opens page 0.
                    Intent intent = new Intent(context, TestHistoryAdvancedDetailActivity.class);
                    intent.putExtra("com.evtavo.hdmeasure.TestHistoryAdvancedDetailActivity.EXTRA_POSITION", position);

                    context.startActivity(intent);
                }
            });



            // When the entry has no results map, the result and unit text stay empty.
            AbstractMap results = entry.getTestResults();

            // Defaults to success, so a results map without an "error" key is shown as a normal
            // value.
            boolean success = true;

            String unitsText = "";
            String resultText = "";
            if (results != null)
            {
                try
                {
                    // get success
                    if (results.get("error") != null)
                    {
                        // Only an error code of 0 counts as success; a non-numeric code throws and
                        // is caught below, blanking the result.
                        success = Integer.parseInt(results.get("error").toString()) == 0;
                    }

                    switch (entry.getType())
                    {
                        case "httptimeget":
                        case "httptimeput":
                        case "httpsizeget":
                        case "httpsizeput":
                            // The stored value is divided by 1000 and rounded to one decimal, e.g.
                            // 12345 gives "12.3" Mbps; a missing key throws and is caught below.
                            resultText = new DecimalFormat("#.#").format(Integer.parseInt(results.get("test_result").toString()) / 1000.0);
                            unitsText = " Mbps";
                            break;
                        case "ping_twamp":
                            // Concatenating with an empty string turns the stored value, whether
                            // number or string, into text.
                            resultText = "" + results.get("average_time");
                            unitsText = " ms";
                            break;
                        case "connectivity":
                            resultText = "" + results.get("time");
                            unitsText = " ms";
                            break;
                        // Signal entries show no value here; types not listed fall to the default
                        // and keep both texts empty.
                        case "signal":
                            unitsText = "";
                            break;
                        default:
                    }

                    // A failed test overrides any value formatted above, for every test type.
                    if (!success)
                    {
                        resultText = "Fail";
                        unitsText = "";
                    }
                }
                catch (Exception e)
                {
                    resultText = "";
                    e.printStackTrace();
                    unitsText = "";
                }


            }
            // update content
            holder.resultView.setText(resultText);
            holder.unitView.setText(unitsText);
            String date = dateFormat.format(entry.getDate());
            holder.dateView.setText(date);


            // location age
            String locationAge = "";
            String speedText = "";

            try
            {

                // Any failure reading the location, such as a missing result or a non-JSON value,
                // leaves the age empty.
                JSONObject locInfo = (JSONObject) entry.getResult().get("phone_location");

                if (locInfo != null)
                {
                    // Age is a Long in milliseconds truncated to whole seconds, e.g. 4500 gives
                    // "4s"; a value of another type fails the cast and is skipped.
                    locationAge = (((Long) locInfo.get("Age")) / 1000L) + "s";
                }
            }
            catch (Exception e)
            {
                // location age is optional
            }




            // visual updates based on data
            try
            {
                // always set normal
                layOuter.setBackgroundColor(ContextCompat.getColor(context, R.color.colorNormal));

                // missing check
                if (entry.getLatLng() == null)
                {
                    // Rows without coordinates get the missing colour, overriding the normal
                    // colour set just before.
                    layOuter.setBackgroundColor(ContextCompat.getColor(context, R.color.colorMissing));
                }

                // location speed checks
                AbstractMap result = entry.getResult();
                if (result != null)
                {

                    JSONObject locInfo = (JSONObject) result.get("phone_location");

                    // HasSpeed is compared as the string "true", so a Boolean stored there does
                    // not match and no speed is shown.
                    if (locInfo != null && locInfo.containsKey("Speed") && locInfo.containsKey("HasSpeed")
                            && locInfo.get("HasSpeed").equals("true"))
                    {
                        NumberFormat formatter = new DecimalFormat("#.##");
                        // Speed is stored as a string and formatted to at most two decimals, e.g.
                        // "3.456" gives "3.46 m/s" followed by a newline.
                        double meters = Double.parseDouble((String) locInfo.get("Speed"));
                        speedText = formatter.format(meters) + " m/s\n";
                    }
                    else if (locInfo != null && locInfo.get("Longitude").equals("0") && locInfo.get("Latitude").equals("0"))
                    {
                        // Coordinates stored as "0" for both latitude and longitude are treated
                        // like missing ones and get the same colour.
                        layOuter.setBackgroundColor(ContextCompat.getColor(context, R.color.colorMissing));
                        holder.infoView.setText("-");
                    }
                    else
                    {
                        holder.infoView.setText("-");
                    }
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }


            // battery discharge rate
            String dischargeRate = new DecimalFormat("#.#").format(entry.getBatteryDischargeRate());


            // Defaults to valid, so when the location or its Valid flag is missing or not a
            // Boolean the exception is logged and the age is shown green.
            boolean valid = true;
            try
            {

                JSONObject locInfo = (JSONObject) entry.getResult().get("phone_location");
                valid = (Boolean) locInfo.get("Valid");
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }

            // The age text is coloured over its whole length, green when valid and red otherwise;
            // an empty age gives an empty span.
            SpannableString spannableValid = new SpannableString("" + locationAge);
            if (valid)
            {
                spannableValid.setSpan(new ForegroundColorSpan(Color.GREEN), 0, spannableValid.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            }
            else
            {
                spannableValid.setSpan(new ForegroundColorSpan(Color.RED), 0, spannableValid.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            }

            // Battery level and discharge rate each end with a newline, so the coloured age
            // follows on the line after them.
            SpannableString spannableBatteryLevel = new SpannableString(
                    entry.getBatteryLevel() + "%\n" + dischargeRate + "%\n");

            // concat keeps the colour span, giving text such as "1.5 m/s\n80%\n2.3%\n12s"; speed
            // is left out when unknown.
            CharSequence sequence = TextUtils.concat(speedText, spannableBatteryLevel, spannableValid);

            // apply text
            holder.infoView.setText(sequence);

            // signal
            holder.signalView.setText("" + entry.getSignal());

            // upload status
            String uploadText = "Queued";


            // Uploaded to both targets gives "Uploaded", to one target names it, and to neither
            // leaves "Queued".
            if(entry.hasUploadedDirect() && entry.hasUploadedS3())
            {
                uploadText = "Uploaded";
            }
            else if(entry.hasUploadedDirect())
            {
                uploadText = "Uploaded direct";
            }
            else if(entry.hasUploadedS3())
            {
                uploadText = "Uploaded external";
            }

            // extra text addition
            if(entry.isDeferred() && (!entry.hasUploadedDirect() || !entry.hasUploadedS3()))
            {
                // The deferred suffix is added unless both uploads are done, e.g. a deferred entry
                // uploaded only direct shows "Uploaded direct - deferred".
                uploadText += " - deferred";
            }

            // trigger
            String triggerText;

            // Known trigger codes map to labels; any other code is shown as its raw number, e.g.
            // 30 gives "30".
            switch (entry.getTrigger())
            {
                case 10:
                    triggerText = "Manual";
                    break;
                case 20:
                    triggerText = "Auto";
                    break;
                case 40:
                    triggerText = "Call end";
                    break;
                case 50:
                    triggerText = "Call active";
                    break;
                case 60:
                    triggerText = "Poor signal";
                    break;
                case 70:
                    triggerText = "Geofence";
                    break;
                case 80:
                    triggerText = "PN";
                    break;
                case 90:
                    triggerText = "App start";
                    break;
                case 120:
                    triggerText = "Benchmark";
                    break;
                case 130:
                    triggerText = "No signal";
                    break;
                case 140:
                    triggerText = "Connectivity change";
                    break;
                case 150:
                    triggerText = "Survey";
                    break;
                case 160:
                    triggerText = "Outage Check";
                    break;
                case 170:
                    triggerText = "Meas enable";
                    break;
                case 180:
                    triggerText = "Feedback";
                    break;
                case 190:
                    triggerText = "Passive";
                    break;
                case 200:
                    triggerText = "Job scheduler";
                    break;
                default:
                    triggerText = entry.getTrigger() + "";
                    break;

            }

            // Trigger and upload status share one line, e.g. "Auto - Queued".
            holder.triggerView.setText(triggerText + " - " + uploadText);

            // bearer and type
            try
            {

                // Two bearer values are kept: the radio bearer, with the cell id on the next line,
                // goes to the bearer view, while this one prefixes the type label.
                int type = entry.getBearer();
                int measuredType = entry.getRadioBearer();

                int cellId = entry.getCellId();
                holder.bearerView.setText(BearerHelper.getFriendlyBearer(context, measuredType) + "\n" + cellId);

                String friendlyBearer = BearerHelper.getFriendlyBearer(context, type);
                String typeString = "";

                // for some types, we don't want to show bearer
                boolean hideBearer = BearerHelper.isBearerNetwork(type) || entry.getType().equals("signal");

                // Types not listed leave the type string empty, so a shown bearer is followed only
                // by a trailing space.
                switch (entry.getType())
                {
                    case "httpsizeput":
                        typeString = "FS UL";
                        break;
                    case "httpsizeget":
                        typeString = "FS DL";
                        break;
                    case "httptimeput":
                        typeString = "FT UL";
                        break;
                    case "httptimeget":
                        typeString = "FT DL";
                        break;
                    case "visual_web":
                        typeString = "Web";
                        hideBearer = true;
                        break;
                    case "visual_video":
                        typeString = "Video";
                        hideBearer = true;
                        break;
                    case "ping_twamp":
                        typeString = "Ping";
                        break;
                    case "connectivity":
                        typeString = "Conn.";
                        break;
                    case "signal":
                        hideBearer = true;
                        break;
                    case "device_stats":
                        typeString = "Stats";
                        break;

                }

                // The bearer prefix is dropped for web, video and signal entries and whenever
                // BearerHelper.isBearerNetwork accepts the bearer.
                if (hideBearer)
                {
                    holder.typeView.setText(typeString);
                }
                else
                {
                    holder.typeView.setText(friendlyBearer + " " + typeString);
                }

            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

    }

    /**
     * Inflates without attaching to the parent; CursorAdapter then calls bindView to fill the new
     * row.
     */
    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent)
    {
        LayoutInflater inflater = LayoutInflater.from(context);
        return inflater.inflate(R.layout.test_list_item_advanced, parent, false);
    }
}
