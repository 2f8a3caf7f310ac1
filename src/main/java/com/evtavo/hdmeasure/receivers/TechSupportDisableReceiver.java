/*
 * On its alarm, builds a TechSupportManagerImpl for the received context with null as the second
 * argument and calls its startupCheck; the receiver does nothing else.
 */
package com.evtavo.hdmeasure.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.evtavo.hdmeasure.techsupport.TechSupportManagerImpl;

public class TechSupportDisableReceiver extends BroadcastReceiver {
	private static final String tag = TechSupportDisableReceiver.class.getSimpleName();

	@Override
	public void onReceive(Context context, Intent intent) {
		Log.d(tag, "Received tech support disable alarm" );
		new TechSupportManagerImpl(context, null).startupCheck();
	}
}
