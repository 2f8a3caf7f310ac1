/*
 * Shows all stored test results in a list next to a map, and refreshes the list whenever the
 * tests-available broadcast arrives. The adapter receives the list view and, once it has loaded,
 * the map, so it handles drawing on the map. The receiver and the cursor are created in
 * onActivityCreated and released in onDestroyView. Because of this, refreshes keep arriving for as
 * long as the view exists, even while the fragment is stopped.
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

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.evtavo.hdmeasure.adapters.TestListAdapter;
import com.evtavo.hdmeasure.results.ResultManager;

import com.evtavo.hdmeasure.R;

public class TestHistoryFragment extends Fragment implements OnMapReadyCallback {
    private TestListAdapter adapter;
    private Cursor cursor;
    private BroadcastReceiver receiver;

    public TestHistoryFragment() {
        // Required empty public constructor
    }

    public static TestHistoryFragment newInstance() {
        return new TestHistoryFragment();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The map fragment is declared in this fragment's layout, so it is found by id through the
        // child fragment manager instead of being created here.
        SupportMapFragment mapFragment = (SupportMapFragment) getChildFragmentManager()
                .findFragmentById(R.id.historyMap);
        mapFragment.getMapAsync(this);

        ListView listView  = getView().findViewById(R.id.testList);

        // resultManager is final so that the receiver below can reuse it for every refresh.
        final ResultManager resultManager = new ResultManager(getActivity());
        cursor = resultManager.queryAllCursor();
        try {
            adapter = new TestListAdapter(getActivity(), cursor, listView);
            listView.setAdapter(adapter);
        } catch(Exception e){
            e.printStackTrace();
        }

        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(
                receiver = new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        try {
                            // Each refresh runs the full query again and swaps in the new cursor.
                            // Any exception during this is caught and dropped.
                            cursor = resultManager.queryAllCursor();
                            adapter.changeCursor(cursor);
                            adapter.notifyDataSetChanged();
                        } catch(Exception e){

                        }
                    }
                },
                new IntentFilter("com.evtavo.hdmeasure.TestRunService.ACTION_TESTS_AVAIL"));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_test_history, container, false);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clearing the field after unregistering stops a later call from trying to unregister the
        // same receiver again.
        if (receiver != null) {
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(receiver);
            receiver = null;
        }
        if(cursor != null)  cursor.close();

    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        googleMap.getUiSettings().setMapToolbarEnabled(false);
        // Disable all gestures
        googleMap.getUiSettings().setAllGesturesEnabled(false);
        // Hands the loaded map to the adapter, which uses it together with the list.
        adapter.setMap(googleMap);
    }
}
