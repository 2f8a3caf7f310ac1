/*
 * Shows a list whose content comes entirely from AlarmHistoryPresenter, which fills the list in
 * onCreate and releases its resources in onDestroy.
 */
package com.evtavo.hdmeasure.activities;

import android.app.ListActivity;
import android.os.Bundle;

import com.evtavo.hdmeasure.components.alarmhistory.AlarmHistoryPresenter;

public class AlarmHistoryActivity extends ListActivity
{
    AlarmHistoryPresenter presenter;
    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        presenter = new AlarmHistoryPresenter(this);
        presenter.populateList();
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        presenter.cleanup();
    }
}
