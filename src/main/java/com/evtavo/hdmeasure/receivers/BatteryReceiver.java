/*
 * Reads the sticky battery-changed intent for charge status and level whenever a broadcast
 * arrives. It uses these to manage a low-battery notification with id 2 and a persisted
 * lowBatteryAlreadyNotified flag. The flag keeps repeated broadcasts from posting the notice again
 * while the device stays below 15 and uncharged. On power disconnection it also records charge
 * times through BatteryHelper.
 */
package com.evtavo.hdmeasure.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.BatteryManager;

import com.evtavo.hdmeasure.helpers.BatteryHelper;
import com.evtavo.hdmeasure.helpers.NotificationHelper;
import com.evtavo.hdmeasure.helpers.PreferenceHelper;

public class BatteryReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		IntentFilter intentFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
		// A null receiver registers nothing and returns the current sticky battery intent, or null
		// if there is none.
		Intent batteryStatus = context.registerReceiver(null, intentFilter);

		if (batteryStatus == null) {
			return;
		}

		int status = batteryStatus.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
		boolean isCharging = (status == BatteryManager.BATTERY_STATUS_CHARGING) ||
				(status == BatteryManager.BATTERY_STATUS_FULL);

		// A missing level reads as 100, so it never counts as low.
		int level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, 100);
		if (isCharging) {
			//we're charging, clear battery notification
			NotificationHelper.clearNotification(context, 2);
		}
		else {
			//we're not charging
			SharedPreferences sharedPreferences = PreferenceHelper.getPreferences(context);
			boolean alreadyHasNotification = sharedPreferences.getBoolean("lowBatteryAlreadyNotified", false);

			// Example: an uncharged level of 14 posts the notice once and sets the flag, and
			// another 14 skips. Then 15 resets the flag and clears the notice, so a later drop
			// below 15 notifies again.
			if (level < 15) {
				if (!alreadyHasNotification) {

					// create notification since we don't have one and battery is low
					NotificationHelper.batteryNotification(context);
					sharedPreferences.edit().putBoolean("lowBatteryAlreadyNotified", true).apply();
				}
			}
			else {
				//battery charge is now 15% or higher
				sharedPreferences.edit().putBoolean("lowBatteryAlreadyNotified", false).apply();
				// clear notification since we're above 15%
				NotificationHelper.clearNotification(context, 2);
			}
		}

		// Runs after the notification logic whatever the charge state. A level of exactly 100 when
		// unplugged also records a full charge.
		if(intent.getAction().equals(Intent.ACTION_POWER_DISCONNECTED)) {
            if(level == 100) {
                BatteryHelper.setLastFullChargeTime(context);
                BatteryHelper.setLastChargeTime(context);
            }
            else {
                BatteryHelper.setLastChargeTime(context);
            }
        }
	}
}
