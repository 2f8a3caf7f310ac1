/*
 * Fills a ListActivity with the stored alarm history and keeps it current. populateList queries
 * all alarms for the current session's browser UUID and sets the adapter. It also registers a
 * local broadcast receiver that requeries and swaps the cursor whenever the tests-available action
 * arrives. cleanup closes the current cursor and unregisters that receiver, so it belongs after
 * populateList when the screen goes away.
 */
package com.evtavo.hdmeasure.components.alarmhistory;

import android.app.ListActivity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.evtavo.hdauthenticate.HDAuthenticate;
import com.evtavo.hdmeasure.adapters.AlarmListAdapter;
import com.evtavo.hdmeasure.data.AlarmDataManager;

public class AlarmHistoryPresenter {

    private final ListActivity activity;

    private AlarmListAdapter adapter;

    private Cursor cursor;

    private BroadcastReceiver receiver;

    public AlarmHistoryPresenter(ListActivity activity) {
        this.activity = activity;
    }

    public void cleanup() {
        // Only the latest cursor is closed here, because the field is replaced on each refresh.
        if (cursor != null)
            cursor.close();
        if (receiver != null) {
            LocalBroadcastManager.getInstance(activity).unregisterReceiver(receiver);
            receiver = null;
        }
    }

    public void populateList() {
        // The data manager is scoped to the browser UUID of the current measurement session and is
        // reused by the receiver for every requery.
        final AlarmDataManager dataManager = new AlarmDataManager(activity.getApplicationContext(), HDAuthenticate.Companion.getInstance(activity.getApplicationContext()).getSessionManager().getMeasSession().getBrowserUuid());
        cursor = dataManager.queryAllCursor();

        try {
            adapter = new AlarmListAdapter(activity, cursor);
            activity.setListAdapter(adapter);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // Each call replaces the receiver for the tests-available broadcast.
        if (receiver != null)
            LocalBroadcastManager.getInstance(activity).unregisterReceiver(receiver);
        LocalBroadcastManager.getInstance(activity).registerReceiver(receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                try {
                    cursor = dataManager.queryAllCursor();
                    // The new cursor goes to the existing adapter rather than a new one, so the
                    // list stays bound to the same adapter.
                    adapter.changeCursor(cursor);
                    adapter.notifyDataSetChanged();
                } catch (Exception ex) {
                }
            }
        }, new IntentFilter("com.evtavo.hdmeasure.TestRunService.ACTION_TESTS_AVAIL"));
    }
}
