/*
 * Applies a server-sent configuration to the app and helps Gson read it. updateConfig checks the
 * minimum library version and writes kill switches, intervals, limits and quotas to shared
 * preferences. It then parses the JSON into a Config through the registered Gson, whose
 * AvailableTest entries the nested adapter factory resolves by their "test_type". Finally it
 * stores that Config and notifies every registered config listener. noConfigWarning shows a
 * blocking dialog for when no config is present.
 */
package com.evtavo.hdmeasure.helpers;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.afollestad.materialdialogs.MaterialDialog;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;
import com.evtavo.hdmeasure.HDMeasure;
import com.evtavo.hdmeasure.interfaces.IConfigUpdateListener;
import com.evtavo.hdmeasure.models.Config;
import com.evtavo.hdmeasure.results.ResultManager;
import com.evtavo.hdmeasure.survey.SurveyApi;

import java.io.IOException;

import com.evtavo.hdmeasure.R;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class ConfigHelper {

	/**
	 * The dialog cannot be dismissed by back or outside taps, so the callback given to onAny is
	 * the only way out.
	 */
	public static void noConfigWarning(Context context, MaterialDialog.SingleButtonCallback callback) {
		new MaterialDialog.Builder(context)
				.title(R.string.no_config_title)
				.content(R.string.no_config_content)
				.positiveText(android.R.string.ok)
				.onAny(callback)
				.cancelable(false)
				.show();
	}

	public static class TestTypeAdapterFactory implements TypeAdapterFactory {
		@SuppressWarnings("unchecked") // we use a runtime check to guarantee that 'T' is a AvailableTest
		@Override public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type) {
			// Returning null tells Gson this factory does not handle the type, so other adapters
			// are tried.
			if (!Config.AvailableTest.class.isAssignableFrom(type.getRawType())) {
				return null;
			}

			final TypeAdapter<JsonElement> jsonElementAdapter = gson.getAdapter(JsonElement.class);
			// Delegate adapters skip this factory, so the concrete subclasses are read with Gson's
			// normal handling instead of recursing back here.
			final TypeAdapter<Config.AvailableTestDownloadUpload> downloadUploadAdapter = gson.getDelegateAdapter(
					this, TypeToken.get(Config.AvailableTestDownloadUpload.class));
			final TypeAdapter<Config.AvailableTestPing> pingAdapter = gson.getDelegateAdapter(
					this, TypeToken.get(Config.AvailableTestPing.class));
			final TypeAdapter<Config.AvailableTestConnectivity> connectivityAdapter = gson.getDelegateAdapter(
					this, TypeToken.get(Config.AvailableTestConnectivity.class));

			TypeAdapter<Config.AvailableTest> settingsAdapter = new AvailableTestTypeAdapter(jsonElementAdapter, downloadUploadAdapter, pingAdapter, connectivityAdapter);
			// nullSafe makes a JSON null read and write as null without reaching the adapter.
			return (TypeAdapter<T>) settingsAdapter.nullSafe();
		}

		private static class AvailableTestTypeAdapter extends TypeAdapter<Config.AvailableTest> {
			private final TypeAdapter<JsonElement> jsonElementAdapter;
			private final TypeAdapter<Config.AvailableTestDownloadUpload> downloadUploadAdapter;

			private final TypeAdapter<Config.AvailableTestPing> pingAdapter;
			private final TypeAdapter<Config.AvailableTestConnectivity> connectivityAdapter;

			AvailableTestTypeAdapter(TypeAdapter<JsonElement> jsonElementAdapter,
									 TypeAdapter<Config.AvailableTestDownloadUpload> downloadUploadAdapter,
									 TypeAdapter<Config.AvailableTestPing> pingAdapter,
									 TypeAdapter<Config.AvailableTestConnectivity> connectivityAdapter) {
				this.jsonElementAdapter = jsonElementAdapter;
				this.downloadUploadAdapter = downloadUploadAdapter;
				this.pingAdapter = pingAdapter;
				this.connectivityAdapter = connectivityAdapter;
			}

			@Override
			public Config.AvailableTest read(JsonReader in) throws IOException {
				// Reading the whole element into a tree first lets test_type be inspected before
				// the concrete adapter is chosen.
				JsonElement el = jsonElementAdapter.read(in);
				JsonObject returnClass = el.getAsJsonObject();
				// The four HTTP test types share one class, while "ping" and "connectivity" each
				// have their own. Any other type yields null, and a missing test_type field throws
				// because get returns null.
				if(returnClass.get("test_type").getAsString().equals("httptimeget") || returnClass.get("test_type").getAsString().equals("httptimeput") || returnClass.get("test_type").getAsString().equals("httpsizeget") || returnClass.get("test_type").getAsString().equals("httpsizeput") ){
					return downloadUploadAdapter.fromJsonTree(returnClass);
				} else if(returnClass.get("test_type").getAsString().equals("ping")) {
					return pingAdapter.fromJsonTree(returnClass);
				} else if(returnClass.get("test_type").getAsString().equals("connectivity")){
					return connectivityAdapter.fromJsonTree(returnClass);
				} else {
					return null;
				}
			}

			@Override
			public void write(JsonWriter out, Config.AvailableTest settings) throws IOException {
				// Each branch matches when the object's runtime class is the named subclass or a
				// supertype of it; an object matching none writes nothing.
				if (settings.getClass().isAssignableFrom(Config.AvailableTestDownloadUpload.class)) {
					downloadUploadAdapter.write(out, (Config.AvailableTestDownloadUpload) settings);
				} else if (settings.getClass().isAssignableFrom(Config.AvailableTestPing.class)) {
					pingAdapter.write(out, (Config.AvailableTestPing) settings);
				} else if (settings.getClass().isAssignableFrom(Config.AvailableTestConnectivity.class)) {
					connectivityAdapter.write(out, (Config.AvailableTestConnectivity) settings);
				}
			}
		}
	}

	/**
	 * Everything is written through one editor that is applied in the finally block. If a step
	 * throws, the values put before it are still saved, while later ones and the new Config are
	 * not. Listeners are notified in every case.
	 */
	public static void updateConfig(Context context, String existingConfigVersion, String newConfigVersion, JSONObject json) {
		SharedPreferences preferences = PreferenceHelper.getPreferences(context);
		SharedPreferences.Editor editor = preferences.edit();
		Log.d("ConfigHelper", "Received config update notification, old: " + existingConfigVersion + ", new: " + newConfigVersion);
		try {
			// The library's own version is compared against min_lib_version_android. When it is
			// too old, the hard kill switch is set and results not yet uploaded are deleted.
			boolean libraryNeedsUpdate = !VersionHelper.isVersionSatisfied("0.1.0-SNAPSHOT", (String) json.get("min_lib_version_android"));
			if (libraryNeedsUpdate) {
				editor.putBoolean(context.getString(R.string.pref_hardKillSwitch), true);
				Log.d("ConfigHelper", "Purging non-uploaded tests because hard kill switch");
				new ResultManager(context).cleanUnUploaded();
			} else {
				editor.putBoolean(context.getString(R.string.pref_hardKillSwitch), false);
			}
			// The cast requires stop_collection to be present as a boolean; otherwise the
			// exception ends the update at this point.
			editor.putBoolean(context.getString(R.string.pref_softKillSwitch), (boolean) json.get("stop_collection"));
			if(json.containsKey("survey")) {
				JSONObject surveyConfigJson = (JSONObject) json.get("survey");
				editor.putString(context.getString(R.string.pref_surveyConfig), surveyConfigJson.toJSONString());
			}
			// The Config is parsed from the same JSON text. Survey versions and the trigger,
			// battery and upload settings come from it, while the remaining values are read from
			// the raw JSON.
			Config newConfig = HDMeasure.gson.fromJson(json.toJSONString(), Config.class);
			new SurveyApi(context).checkAndUpdate(newConfig.getSurveyVersions());
			// When the version string is unchanged, the preference block below is skipped and only
			// survey data and the stored Config are refreshed.
			if (newConfigVersion.equals(existingConfigVersion)) {
				Log.i("ConfigHelper", "Only updating test servers");
			} else {
				Log.i("ConfigHelper", "New setti" +
						"ngs versions acquired");
				JSONArray versions = (JSONArray) json.get("test_settings");
				String interval = "60";
				String txInterval = "0";
				// The "base" entry sets the test interval in seconds. The "speedtest" entry is
				// converted to minutes with integer division, so 3600 seconds gives "60" and 90
				// gives "1". The defaults are "60" and "0" when the entries are absent.
				for (Object version : versions) {
					JSONObject configVersion = (JSONObject) version;
					String type = (String) configVersion.get("id");
					if (type.equals("base")) {
						interval = String.valueOf(configVersion.get("interval_secs"));
					} else if (type.equals("speedtest")) {
						txInterval = String.valueOf(((long) configVersion.get("interval_secs")) / 60);
					}
				}
				Config.TriggerConfig triggerConfig = newConfig.getTriggerConfig();
				// An enabled interval trigger with a value overrides the base interval taken from
				// test_settings.
				if(triggerConfig != null && triggerConfig.interval != null && triggerConfig.interval.enabled && triggerConfig.interval.interval_secs != null){
					interval = String.valueOf(triggerConfig.interval.interval_secs);
				}
				int batteryDischargeRate = -1;
				// Without a maximum discharge rate the limit is disabled, and any previously
				// stored rate is left untouched.
				if (newConfig.getMaxBatteryDischargeRate() == null) {
					editor.putBoolean(context.getString(R.string.pref_batteryDischargeLimitEnabled), false);
				} else {
					editor.putBoolean(context.getString(R.string.pref_batteryDischargeLimitEnabled), true);
					batteryDischargeRate = newConfig.getMaxBatteryDischargeRate().intValue();
					editor.putInt(context.getString(R.string.pref_maxBatteryDischargeRate), batteryDischargeRate);
				}
				editor.putString(context.getString(R.string.pref_testInterval), interval);
				editor.putString(context.getString(R.string.pref_speedtestInterval), txInterval);
				JSONObject inCallDetectionConfig = (JSONObject) json.get("in_call");
				editor.putString(context.getString(R.string.pref_delay_after_failure), json.get("backoff_hours") + "");
				editor.putString(context.getString(R.string.pref_retention), json.get("data_retention_hours") + "");
				editor.putString(context.getString(R.string.pref_maxUploadBatchCount), json.get("max_upload_batch_count") + "");
				editor.putString(context.getString(R.string.pref_maxUploadCount), json.get("max_upload_count") + "");
				JSONObject rateLimit = (JSONObject) json.get("rate_limit");
				editor.putBoolean(context.getString(R.string.pref_rateLimitEnabled), (boolean) rateLimit.get("enabled"));
				// json-simple parses whole numbers as Long, so they are unboxed to long before
				// narrowing to int.
				editor.putInt(context.getString(R.string.pref_rateLimitCount), (int) (long) rateLimit.get("radius"));
				editor.putInt(context.getString(R.string.pref_rateLimitSeconds), (int) (long) rateLimit.get("time"));
				// In-call settings are written only when both keys are present; otherwise the
				// earlier values stay.
				if (inCallDetectionConfig != null && inCallDetectionConfig.containsKey("enabled") && inCallDetectionConfig.containsKey("interval_secs")) {
					boolean enabled = (boolean) inCallDetectionConfig.get("enabled");
					Long intervalSecs = (Long) inCallDetectionConfig.get("interval_secs");
					editor.putBoolean(context.getString(R.string.pref_fasterUpdate), enabled);
					editor.putString(context.getString(R.string.pref_fasterUpdateInterval), String.valueOf(intervalSecs));
				}

				// set quotas on config refresh only if they are not already set
				JSONObject quotas = (JSONObject) json.get("data_quotas");
				// A quota is filled in only while the stored value is still the default "0", so a
				// limit already set is kept.
				if (preferences.getString(context.getString(R.string.pref_wifiUploadDataLimit), "0").equals("0")) {
					editor.putString(context.getString(R.string.pref_wifiUploadDataLimit), String.valueOf(quotas.get("wifi")));
				}
				if (preferences.getString(context.getString(R.string.pref_mobileUploadDataLimit), "0").equals("0")) {
					editor.putString(context.getString(R.string.pref_mobileUploadDataLimit), String.valueOf(quotas.get("mobile")));
				}

			}
			// The old Config is read before setConfig replaces it so that the two upload settings
			// can be compared.
			Config oldConfig = HDMeasure.getConfig();
			if ((newConfig.isUploadEnabledDirect() && !oldConfig.isUploadEnabledDirect()) ||
					(newConfig.isUploadEnabledS3() && !oldConfig.isUploadEnabledS3())) {
				Log.i("ConfigHelper", "Settings all meas to uploaded due to upload config change");
				// When direct or S3 upload is newly switched on, every row already marked as
				// uploaded by either path is marked as uploaded by both.
				new ResultManager(context).getDb().execSQL("UPDATE test_result SET uploaded_s3 = 1, uploaded = 1 WHERE uploaded_s3 = 1 OR uploaded = 1");
			}
			HDMeasure.setConfig(context, newConfig);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			editor.apply();
		}
		/* Call update listeners */
		for (IConfigUpdateListener configUpdateListener : HDMeasure.getConfigUpdateListenerSet()) {
			configUpdateListener.configUpdated();
		}
	}
}
