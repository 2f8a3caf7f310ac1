/*
 * Follows call-state broadcasts to put test runs into a faster mode during a call and back
 * afterwards. Ringing or off-hook sends RunTestReceiver a faster-update broadcast, once per call.
 * Idle schedules a test one second later and sends a local stop-tests broadcast. A static flag
 * carries the mode across receiver instances.
 */
package com.evtavo.hdmeasure.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.evtavo.hdmeasure.helpers.PreferenceHelper;
import com.evtavo.hdmeasure.helpers.ReceiverHelper;

public class PhoneCallReceiver extends BroadcastReceiver {
	/**
	 * Set at the start of each onReceive, before startFasterUpdate or stopFasterUpdate runs, since
	 * both use it.
	 */
	private Context context;
	private final String tag = "PhoneCallReceiver";

	/**
	 * Static because each broadcast may reach a new instance. A call that rings and then goes
	 * off-hook starts faster updates only once.
	 */
	public static boolean fasterUpdateActive = false;

	public PhoneCallReceiver() {
		super();
	}

	@Override
	@SuppressWarnings("deprecation")
    public void onReceive(final Context context, final Intent intent) {
		this.context = context;

		String state = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
		if (state == null) {
			return;
		}
		if (state.equals(TelephonyManager.EXTRA_STATE_OFFHOOK)) {
			this.startFasterUpdate();
			Log.i(tag, "State is offhook");
		}
		else if (state.equals(TelephonyManager.EXTRA_STATE_RINGING)) {
			this.startFasterUpdate();
			Log.i(tag, "State is ringing");
		}
		else if (state.equals(TelephonyManager.EXTRA_STATE_IDLE)){
			this.stopFasterUpdate();
			Log.i(tag, "State is idle");
		}
	}

	public void startFasterUpdate() {
		if (fasterUpdateActive) {
			return;
		}
		Intent startTestsIntent = new Intent(context, RunTestReceiver.class);
		startTestsIntent.putExtra("com.evtavo.hdmeasure.EXTRA_FASTER_UPDATE", true);
		context.sendBroadcast(startTestsIntent);
		fasterUpdateActive = true;
	}

	public void stopFasterUpdate() {
		PreferenceHelper.getPreferences(this.context);

		// delay until now + 1 second
		ReceiverHelper.registerExactAlarm(context.getApplicationContext(), RunTestReceiver.class, 10, 1000L, "test - call end interval reset", 40);

		LocalBroadcastManager.getInstance(this.context).sendBroadcast(
				new Intent("com.evtavo.hdmeasure.TestRunService.ACTION_STOP_TESTS"));
		// Cleared on every idle state, even when no call was active, so the next ring starts
		// faster updates again.
		fasterUpdateActive = false;
	}
}
