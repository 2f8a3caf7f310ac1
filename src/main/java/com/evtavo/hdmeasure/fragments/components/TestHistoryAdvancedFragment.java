/*
 * Lists stored test results from the test_result table, newest first. The user can narrow the list
 * to chosen test types through a multi-choice dialog. The current SQL and its arguments are kept
 * in query, so both the filter dialog and the tests-available broadcast requery with the same
 * filter. The cursor is opened in onViewCreated and closed in onDestroyView, and the receiver is
 * live only between onStart and onStop.
 */
package com.evtavo.hdmeasure.fragments.components;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.evtavo.hdmeasure.adapters.TestListAdvancedAdapter;
import com.evtavo.hdmeasure.results.ResultManager;

import java.util.HashMap;
import java.util.Map;

import com.evtavo.hdmeasure.R;

public class TestHistoryAdvancedFragment extends Fragment  {
    private TestListAdvancedAdapter adapter;
    private ResultManager resultManager;
    private Cursor cursor;
    /**
     * Starts unfiltered with no arguments, and each accepted filter choice replaces it.
     */
    private RawQuery query = new RawQuery("SELECT * FROM test_result ORDER BY timestamp DESC", null);

    public TestHistoryAdvancedFragment() {
    }

    public static TestHistoryAdvancedFragment newInstance() {
        TestHistoryAdvancedFragment fragment = new TestHistoryAdvancedFragment();
        return fragment;
    }

    /**
     * Pairs a SQL string with its positional arguments. args is null when the SQL has no
     * placeholders.
     */
    private class RawQuery {
        private final String sql;
        private final String[] args;

        private RawQuery(String sql, String[] args) {
            this.sql = sql;
            this.args = args;
        }
    }


    /**
     * Builds a comma-separated list of len question marks for an IN clause. For example, len 3
     * gives "?,?,?", which exactly fills the initial capacity of 2*3-1 = 5. A length below one
     * throws instead of producing an empty list.
     */
    String makePlaceholders(int len) {
        if (len < 1) {
            throw new RuntimeException("No placeholders");
        } else {
            StringBuilder sb = new StringBuilder(len * 2 - 1);
            sb.append("?");
            for (int i = 1; i < len; i++) {
                sb.append(",?");
            }
            return sb.toString();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_test_history_advanced, container, false);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if(cursor != null)  cursor.close();
    }

    @Override
    public void onStart() {
        super.onStart();
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(
                refreshReceiver,
                new IntentFilter("com.evtavo.hdmeasure.TestRunService.ACTION_TESTS_AVAIL"));
    }

    @Override
    public void onStop() {
        super.onStop();
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(refreshReceiver);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        ListView listView  = getView().findViewById(R.id.advancedTestList);

        // resultManager is kept in a field because the dialog callback and the receiver reuse its
        // database.
        resultManager = new ResultManager(getActivity());
        cursor = resultManager.getDb().rawQuery(query.sql, query.args);
        try {
            adapter = new TestListAdvancedAdapter(getActivity(), cursor);
            listView.setAdapter(adapter);
        } catch(Exception e){
            e.printStackTrace();
        }

        // Maps each label shown in the dialog to the test_type value stored in the database. The
        // dialog labels must match these keys exactly, or the lookup gives null.
        final Map<String, String> typeByLabel = new HashMap<>();
                typeByLabel.put("Connectivity", "connectivity");
                typeByLabel.put("Download", "httptimeget");
                typeByLabel.put("Upload", "httptimeput");
                typeByLabel.put("Ping", "ping_twamp");
                typeByLabel.put("Signal", "signal");

        FloatingActionButton filter =  getView().findViewById(R.id.filterButton);
        filter.setOnClickListener(new View.OnClickListener() {
            // Holds the indexes of the selected dialog items, with all five selected at first. It
            // is kept across clicks, so the dialog reopens with the last accepted choice.
            private Integer[] selectedItems = new Integer[] {0, 1, 2, 3, 4};
            @Override
            public void onClick(View view) {
                new MaterialDialog.Builder(getContext())
                        .items("Signal", "Connectivity", "Download", "Upload", "Ping")
                        .itemsCallbackMultiChoice(selectedItems, new MaterialDialog.ListCallbackMultiChoice() {
                            @Override
                            public boolean onSelection(MaterialDialog dialog, Integer[] which, CharSequence[] text) {
                                // Returning false when nothing is ticked refuses the change. This
                                // means makePlaceholders is never reached with zero.
                                if(text.length == 0) return false;
                                selectedItems = which;
                                String[] selection = new String[text.length];
                                for(int i = 0; i < text.length; i++) {
                                    // For example, ticking Signal and Ping gives {"signal",
                                    // "ping_twamp"} and the query "... WHERE test_type IN (?,?)
                                    // ORDER BY timestamp DESC".
                                    String value = typeByLabel.get((String) text[i]);
                                    selection[i] = value;
                                }
                                query = new RawQuery(
                                        "SELECT * FROM test_result WHERE test_type IN ("
                                                + makePlaceholders(selection.length)
                                                + ") ORDER BY timestamp DESC", selection);

                                // The new query is stored before it runs, so later broadcasts
                                // reuse this filter.
                                cursor = resultManager.getDb().rawQuery(query.sql, query.args);
                                adapter.changeCursor(cursor);
                                adapter.notifyDataSetChanged();
                                return true; // allow selection
                            }
                        })
                        .positiveText("Filter")
                        .show();

            }
        });


    }

    /**
     * Reruns whatever query is current and swaps the new cursor into the adapter. Exceptions are
     * printed rather than thrown.
     */
    private final BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                cursor = resultManager.getDb().rawQuery(query.sql, query.args);
                adapter.changeCursor(cursor);
                adapter.notifyDataSetChanged();
            } catch(Exception e){
                e.printStackTrace();
            }
        }
    };
}
