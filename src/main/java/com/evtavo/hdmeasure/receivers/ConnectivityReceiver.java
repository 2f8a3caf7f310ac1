/*
 * Schedules an immediate test run through RunTestReceiver when a connectivity broadcast reports
 * mobile data as disconnected.
 */
package com.evtavo.hdmeasure.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.util.Log;

import com.evtavo.hdmeasure.helpers.ReceiverHelper;

public class ConnectivityReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		Bundle extras = intent.getExtras();
		if (extras != null) {
			NetworkInfo networkInfo = extras.getParcelable(ConnectivityManager.EXTRA_NETWORK_INFO);
			// Only the DISCONNECTED state of TYPE_MOBILE triggers a run. Other network types,
			// other states and intents without network info are ignored.
			if (networkInfo != null && networkInfo.getState() == NetworkInfo.State.DISCONNECTED) {
				if (networkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
					Log.d("ConnectivityReceiver", "State is disconnected!");

					// mobile data disconnected, schedule a test run
					ReceiverHelper.registerExactAlarm(context.getApplicationContext(), RunTestReceiver.class,
							10, 0L, "test - network disconnect", 140);
				}
			}
		}
	}
}
