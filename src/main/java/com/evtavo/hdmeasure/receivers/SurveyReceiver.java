/*
 * Shows a survey popup for an app or a named survey. onReceive resolves the app's label from
 * extra_package, picks a survey name through getSurveyName, and fetches the survey asynchronously.
 * Each callback posts a SurveyPopup to the main looper, passing the fetched entry only from
 * gotSurvey. getSurveyName prefers an explicit name and otherwise searches HDMeasure's survey
 * config for the package.
 */
package com.evtavo.hdmeasure.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.evtavo.hdmeasure.HDMeasure;
import com.evtavo.hdmeasure.models.survey.ConfigSurvey;
import com.evtavo.hdmeasure.models.survey.SurveyEntry;
import com.evtavo.hdmeasure.survey.ISurveyCallback;
import com.evtavo.hdmeasure.survey.Survey;
import com.evtavo.hdmeasure.survey.SurveyPopup;

public class SurveyReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(final Context context, Intent intent) {
		String packageName = intent.getStringExtra("extra_package");
		String surveyName = intent.getStringExtra("extra_survey");
		// -1 when the sender gave no app usage id; the value is passed to the popup unchanged.
		final long appUsageId = intent.getLongExtra("app_usage_id", -1);

		String applicationLabel;
		if (packageName != null) {
			try {
				PackageManager packageManager = context.getPackageManager();
				ApplicationInfo applicationInfo = packageManager.getApplicationInfo(packageName, 0);
				applicationLabel = packageManager.getApplicationLabel(applicationInfo).toString();
			}
			catch (Exception e) {
				e.printStackTrace();
				// A lookup failure leaves the label null.
				applicationLabel = null;
			}
		}
		else {
			applicationLabel = null;
		}

		// Stops when the package label could not be resolved and no survey was named, even if the
		// config lists that package.
		if (applicationLabel == null && surveyName == null) {
			return;
		}

		final String surveyName2 = getSurveyName(packageName, surveyName);
		if (surveyName2 == null) {
			return;
		}

		// applicationLabel can be assigned in both the try and the catch, so it is not effectively
		// final. This copy lets the anonymous callbacks capture it.
		final String popupLabel = applicationLabel;
		Survey survey = new Survey(surveyName2);
		survey.getSurvey(context, new ISurveyCallback() {
			@Override
			public void failedToGetSurvey() {
				// Every popup is created on the main looper, whichever thread delivers the
				// callback.
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						SurveyPopup surveyPopup = new SurveyPopup(context, surveyName2, popupLabel, null,
								appUsageId);
					}
				});
			}

			@Override
			public void gotSurvey(final SurveyEntry surveyEntry) {
				Log.d("SurveyReceiver", "Survey received! ID: " + surveyEntry.submission);
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						SurveyPopup surveyPopup = new SurveyPopup(context, surveyName2, popupLabel, surveyEntry,
								appUsageId);
					}
				});
			}

			@Override
			public void invalidSurvey() {
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						SurveyPopup surveyPopup = new SurveyPopup(context, surveyName2, popupLabel, null, appUsageId);
					}
				});
			}
		});
	}

	/**
	 * Same lookup with no explicit name, so only the config list decides.
	 */
	public static String getSurveyName(String packageName) {
		return getSurveyName(packageName, null);
	}

	public static String getSurveyName(String packageName, String surveyName) {
		if (surveyName != null) {
			return surveyName;
		}

		ConfigSurvey surveyConfig = HDMeasure.getConfig().getSurveyConfig();
		// Without a survey config, a package lookup yields no name.
		if (surveyConfig == null) {
			return null;
		}

		try {
			// Every item is checked, so when several list the package the last one wins. An
			// exception mid-scan keeps any match found before it.
			for (ConfigSurvey.SurveyItem item : surveyConfig.getList()) {
				if (item.getPackages().contains(packageName)) {
					surveyName = item.survey;
				}
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}

		return surveyName;
	}
}
