/*
 * Fetches configuration when its alarm fires, then reschedules itself from the result. onReceive
 * marks any attached alarm id as expected, stores the context in a field, and starts
 * ConfigHandler's asynchronous update with this receiver as listener. configUpdated and complete
 * therefore run later against that stored context. complete schedules the next fetch from the
 * configured interval.
 */
package com.evtavo.hdmeasure.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.evtavo.hdauthenticate.HDAuthenticate;
import com.evtavo.hdmeasure.HDMeasure;
import com.evtavo.hdmeasure.config.ConfigHandler;
import com.evtavo.hdmeasure.data.AlarmDataManager;
import com.evtavo.hdmeasure.helpers.ConfigHelper;
import com.evtavo.hdmeasure.helpers.ReceiverHelper;
import com.evtavo.hdmeasure.interfaces.IConfigListener;

import org.json.simple.JSONObject;

/**
 * Fetches an updated configuration file.
 */
public class ConfigUpdateReceiver extends BroadcastReceiver implements IConfigListener {

	/**
	 * Set in onReceive before the async update starts; both listener callbacks depend on it.
	 */
	private Context context;

	public ConfigUpdateReceiver() {
		super();
	}

	@Override
	public void complete() {
		// The interval is in minutes and is converted to milliseconds: 30 becomes 1,800,000.
		int nextConfigUpdateInterval = HDMeasure.getConfig().getConfigUpdateInterval()
				* 1000 * 60;

		ReceiverHelper.registerExactAlarm(context.getApplicationContext(), ConfigUpdateReceiver.class,
				20, nextConfigUpdateInterval, "config - interval", 20);
	}

	@Override
	public void configUpdated(String config, String user, JSONObject userAttributes) {
		ConfigHelper.updateConfig(context, config, user, userAttributes);
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		Log.d("ConfigUpdateReceiver", "Received intent");

		Bundle extras = intent.getExtras();
		String reason = "";
		if (extras != null) {
			// -1 means the intent carried no alarm id, so no alarm record is touched.
			long alarmId = extras.getLong("alarmId", -1);
			if (alarmId != -1) {
				Log.d("ConfigUpdateReceiver", "Setting alarm " + alarmId + " expected time");
				AlarmDataManager alarmDataManager = new AlarmDataManager(context);
				alarmDataManager.setExpected(alarmId);
			}
			// Missing extras or a missing key leave the reason empty.
			reason = extras.getString("Reason", "");
		}

		this.context = context;
		HDAuthenticate hdAuthenticate = HDAuthenticate.Companion.getInstance(context);
		ConfigHandler configHandler = new ConfigHandler(hdAuthenticate, context);
		configHandler.setConfigListener(this);
		configHandler.asyncUpdateConfig(reason);
	}
}
