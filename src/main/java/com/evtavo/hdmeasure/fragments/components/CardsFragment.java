/*
 * Shows a vertical list of cards whose set and order depend on the app mode read from
 * AppModeHelper. The list is redrawn whenever a local broadcast announces that new test results
 * are available. The list is built in onActivityCreated, after onCreateView has inflated the
 * layout. The refresh receiver is registered only between onStart and onStop.
 */
package com.evtavo.hdmeasure.fragments.components;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.evtavo.hdmeasure.adapters.CardViewAdapter;
import com.evtavo.hdmeasure.helpers.AppModeHelper;

import com.evtavo.hdmeasure.R;

public class CardsFragment extends Fragment {
    private CardViewAdapter adapter;


    public static CardsFragment newInstance() {
        return new CardsFragment();
    }

    /**
     * Listens for the tests-available broadcast. The adapter stays null when the mode matched none
     * of the three known values, and the check stops a refresh from failing in that case.
     */
    private final BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (adapter != null) {
                adapter.refresh();
            }
        }
    };

    @Override
    public void onActivityCreated(Bundle savedInstanceState){
        super.onActivityCreated(savedInstanceState);
        // getView is not null here because onCreateView has already returned the inflated layout.
        RecyclerView recyclerView = getView().findViewById(R.id.cardsRecyclerView);
        recyclerView.setHasFixedSize(true);
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);

        // Card types shown for each app mode
        int[] positions = null;
        // Modes 0, 1 and 2 each get a fixed list of card type numbers, which go to the adapter in
        // this order. The mode 2 list is the mode 1 list followed by three more entries. Any other
        // mode leaves positions null.
        final int mode = AppModeHelper.getAppMode(getContext());
        if(mode == 0){
            positions = new int[] {5, 6, 2};
        } else if(mode == 1) {
            positions = new int[] {5,
                    4,
                    8,
                    10,
                    7,
                    2,
                    6};
        } else if(mode == 2) {
            positions = new int[] {5,
                    4,
                    8,
                    10,
                    7,
                    2,
                    6,
                    0,
                    11,
                    12};
        }

        // With no positions the RecyclerView gets no adapter and stays empty.
        if(positions != null) {
            adapter = new CardViewAdapter(getActivity(), recyclerView, positions);
            recyclerView.setAdapter(adapter);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        return inflater.inflate(R.layout.fragment_cards,container,false);
    }

    @Override
    public void onStart() {
        super.onStart();
        // The receiver is registered with the local broadcast manager, so only broadcasts sent
        // inside this app reach it. onStop removes the same receiver instance.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(refreshReceiver,
                new IntentFilter("com.evtavo.hdmeasure.TestRunService.ACTION_TESTS_AVAIL"));
    }

    @Override
    public void onStop() {
        super.onStop();
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(refreshReceiver);
    }
}
