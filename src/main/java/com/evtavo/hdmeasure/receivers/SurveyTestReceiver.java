/*
 * Passes the survey_test id and the use_local_broadcast flag (false when absent) to
 * SurveyTest.requestTest, with a null first argument and false.
 */
package com.evtavo.hdmeasure.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.evtavo.hdmeasure.SurveyTest;

public class SurveyTestReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		SurveyTest.requestTest(null, context, intent.getStringExtra("survey_test"), false, intent.getBooleanExtra("use_local_broadcast", false));
	}
}
