package ids;

import uk.co.o2.android.mynetwork.R;

/**
 * Preference keys the config and the helpers write and read, the default server domain and
 * labels. A setting reached through other holders (res.StringIds, preferences.PreferenceKeys)
 * points at the same resource, so every reader sees what the config wrote.
 */
public final class CoreResIds {

	public static final int useDevOverridesKey = R.string.pref_useDevOverrides;

	public static final int portKey = R.string.pref_hdAuthPort;

	public static final int apiStringKey = R.string.pref_hdAuthApiString;

	public static final int domainKey = R.string.pref_hdAuthDomain;

	public static final int defaultDomain = R.string.default_domain;

	public static final int lastChargeTimeKey = R.string.pref_lastChargeTime;

	public static final int lastFullChargeTimeKey = R.string.pref_lastFullChargeTime;

	public static final int hardKillSwitchKey = R.string.pref_hardKillSwitch;

	/** Config stop_collection, read back as the soft kill switch (res.StringIds.softKillSwitch). */
	public static final int stopCollectionKey = R.string.pref_softKillSwitch;

	public static final int surveyConfigKey = R.string.pref_surveyConfig;

	public static final int batteryDischargeLimitEnabledKey = R.string.pref_batteryDischargeLimitEnabled;

	public static final int maxBatteryDischargeRateKey = R.string.pref_maxBatteryDischargeRate;

	public static final int testIntervalKey = R.string.pref_testInterval;

	public static final int speedtestIntervalKey = R.string.pref_speedtestInterval;

	/** Config backoff_hours, read by ResultManager as the delay after a failed upload. */
	public static final int backoffHoursKey = R.string.pref_delay_after_failure;

	/** Config data_retention_hours, read by ResultManager as the retention time. */
	public static final int dataRetentionHoursKey = R.string.pref_retention;

	public static final int maxUploadBatchCountKey = R.string.pref_maxUploadBatchCount;

	public static final int maxUploadCountKey = R.string.pref_maxUploadCount;

	public static final int rateLimitEnabledKey = R.string.pref_rateLimitEnabled;

	public static final int rateLimitRadiusKey = R.string.pref_rateLimitCount;

	public static final int rateLimitTimeKey = R.string.pref_rateLimitSeconds;

	/** Config in_call.enabled, read back as res.StringIds.fasterUpdate. */
	public static final int inCallEnabledKey = R.string.pref_fasterUpdate;

	/** Config in_call.interval_secs, read back as res.StringIds.fasterUpdateInterval. */
	public static final int inCallIntervalKey = R.string.pref_fasterUpdateInterval;

	public static final int wifiQuotaKey = R.string.pref_wifiUploadDataLimit;

	public static final int mobileQuotaKey = R.string.pref_mobileUploadDataLimit;

	public static final int bearer2gLabel = R.string.bearer_2g;

	public static final int bearer3gLabel = R.string.bearer_3g;

	public static final int bearer4gLabel = R.string.bearer_4g;

	public static final int bearer5gLabel = R.string.bearer_5g;

	public static final int bearerWlanLabel = R.string.bearer_wlan;

	public static final int bearerWifiLabel = R.string.bearer_wifi;

	public static final int noConfigTitle = R.string.no_config_title;

	public static final int noConfigContent = R.string.no_config_content;
}
