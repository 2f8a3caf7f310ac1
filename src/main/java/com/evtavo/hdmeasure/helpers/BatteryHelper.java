/*
 * Tracks when the device last charged and last reached full charge, keeping both timestamps in
 * shared preferences. Each getter first samples the current battery state, so a device that is
 * charging or full right now has its timestamp refreshed before the elapsed time is computed.
 */
package com.evtavo.hdmeasure.helpers;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.BatteryManager;

import com.evtavo.hdmeasure.R;

public class BatteryHelper {
	private static void recordBatteryStatus(Context context){
		IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
		// Passing a null receiver returns the current sticky battery intent without registering
		// anything.
		Intent batteryStatus = context.registerReceiver(null, ifilter);

		if(batteryStatus != null){
			int status = batteryStatus.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
			// Discharging and any other state leave both stored times unchanged.
			switch (status) {
				case BatteryManager.BATTERY_STATUS_FULL:
					setLastFullChargeTime(context);
					setLastChargeTime(context); // if full charge must have charged then make last charge = last full charge
					break;
				case BatteryManager.BATTERY_STATUS_CHARGING:
					setLastChargeTime(context);
					break;
			}
		}
	}

	public static long getTimeSinceLastChargeTime(Context context){
		SharedPreferences preferences = PreferenceHelper.getPreferences(context);
		recordBatteryStatus(context);
		// With no stored time the default is the current time, so the result is about zero rather
		// than the time since epoch.
		return System.currentTimeMillis() - preferences.getLong(context.getString(R.string.pref_lastChargeTime), System.currentTimeMillis());
	}

	public static long getTimeSinceLastFullChargeTime(Context context){
		SharedPreferences preferences = PreferenceHelper.getPreferences(context);
		recordBatteryStatus(context);
		// -1 is returned as-is when no full charge was ever recorded, so callers must check for it
		// before treating the value as a duration.
		long lastFullChargeTime = preferences.getLong(context.getString(R.string.pref_lastFullChargeTime), -1);
		if(lastFullChargeTime == -1){
			return lastFullChargeTime;
		} else {
			return System.currentTimeMillis() - lastFullChargeTime;
		}
	}

	public static void setLastChargeTime(Context context){
		SharedPreferences.Editor editor = PreferenceHelper.getPreferenceEditor(context);
		editor.putLong(context.getString(R.string.pref_lastChargeTime), System.currentTimeMillis());
		editor.apply();
	}

	public static void setLastFullChargeTime(Context context){
		SharedPreferences.Editor editor = PreferenceHelper.getPreferenceEditor(context);
		editor.putLong(context.getString(R.string.pref_lastFullChargeTime), System.currentTimeMillis());
		editor.apply();
	}
}
