package com.evtavo.hdmeasure.helpers;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import org.json.simple.JSONObject;

import java.util.TreeSet;

/**
 * Builds the sections of a result's detail page (TestHistoryAdvancedDetailFragment).
 */
public class TestDetailsHelper {

    /**
     * Adds a section below the given view: a bold title, then a table with one "key: value" row
     * per entry of data in key order (none when data is null). Returns the table, for the next
     * section to go below.
     */
    public static View injectData(Context context, String title, RelativeLayout layout, View below, JSONObject data, View root) {
        TextView header = new TextView(context);
        header.setId(View.generateViewId());
        header.setText(title);
        header.setTypeface(null, Typeface.BOLD);
        header.setPadding(0, 16, 0, 0);
        RelativeLayout.LayoutParams headerParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        headerParams.addRule(RelativeLayout.BELOW, below.getId());
        layout.addView(header, headerParams);

        TableLayout table = new TableLayout(context);
        table.setId(View.generateViewId());
        if (data != null) {
            for (Object key : new TreeSet<Object>(data.keySet())) {
                TableRow row = new TableRow(context);
                TextView keyView = new TextView(context);
                TextView valueView = new TextView(context);
                keyView.setText(key + ": ");
                valueView.setText(String.valueOf(data.get(key)));
                row.addView(keyView);
                row.addView(valueView);
                table.addView(row);
            }
        }
        RelativeLayout.LayoutParams tableParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        tableParams.addRule(RelativeLayout.BELOW, header.getId());
        layout.addView(table, tableParams);
        return table;
    }
}
