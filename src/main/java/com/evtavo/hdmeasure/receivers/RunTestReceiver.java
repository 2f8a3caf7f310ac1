/*
 * Hands every broadcast, from alarms and faster-update requests alike, to RunTestHelper.onReceive,
 * together with this receiver's class and GeofenceIntentService's class.
 */
package com.evtavo.hdmeasure.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.evtavo.hdmeasure.helpers.RunTestHelper;
import com.evtavo.hdmeasure.service.GeofenceIntentService;

public class RunTestReceiver extends BroadcastReceiver {
	
	private final int intervalMillis = 1800000;

	public RunTestReceiver() {
		super();
	}

	@Override
    public void onReceive(Context context, Intent intent) {
		RunTestHelper.onReceive(context, intent, RunTestReceiver.class, GeofenceIntentService.class);
	}
}
