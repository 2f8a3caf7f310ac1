package resources;

import uk.co.o2.android.mynetwork.R;

/**
 * Keys and titles of the test settings screen (TestSettingsActivity). Rows that change a stored
 * setting use the key its readers use (hdmeasure_prefs.xml).
 */
public final class Strings {

	public static final int permission_location_key = R.string.permission_location_key;

	public static final int permission_phone_key = R.string.permission_phone_key;

	public static final int permission_appUsage_key = R.string.permission_appUsage_key;

	public static final int notexact_usage_title = R.string.notexact_usage_title;

	public static final int notexact_usage_content = R.string.notexact_usage_content;

	public static final int pref_testInterval = R.string.pref_testInterval;

	/** The interval of the speed tests, stored without rescheduling. */
	public static final int pref_alternateTestInterval = R.string.pref_speedtestInterval;

	public static final int techsupport_pref_key = R.string.techsupport_pref_key;

	public static final int category_techSupport = R.string.category_techSupport;

	public static final int pref_measurementsEnabled = R.string.pref_measurementsEnabled;

	/** Enabled only while measurements are on: the data allowance notification (NotificationHelper). */
	public static final int pref_measurementsSubOption = R.string.key_use_data_limit;

	public static final int pref_uploadPending = R.string.pref_uploadPending;

	public static final int pref_mobileUploadDataLimit = R.string.pref_mobileUploadDataLimit;

	public static final int pref_wifiUploadDataLimit = R.string.pref_wifiUploadDataLimit;

	public static final int pref_rateLimitEnabled = R.string.pref_rateLimitEnabled;

	public static final int pref_rateLimitCount = R.string.pref_rateLimitCount;

	public static final int pref_rateLimitSeconds = R.string.pref_rateLimitSeconds;

	public static final int pref_batteryDischargeLimitEnabled = R.string.pref_batteryDischargeLimitEnabled;

	public static final int pref_maxBatteryDischargeRate = R.string.pref_maxBatteryDischargeRate;

	/** The development server switch DevelopmentHelper reads. */
	public static final int pref_hdAuthDevelopment = R.string.pref_useDevOverrides;

	/** The development server overrides: domain, port and API path (DevelopmentHelper). */
	public static final int pref_restartAuthSetting = R.string.pref_hdAuthDomain;

	public static final int pref_restartAuthSettingSecondary = R.string.pref_hdAuthPort;

	public static final int pref_restartSetting = R.string.pref_hdAuthApiString;

	public static final int pref_testCrash = R.string.pref_testCrash;

	public static final int pref_clearTestData = R.string.pref_clearTestData;

	public static final int pref_basicMode = R.string.pref_basicMode;

	public static final int pref_advancedMode = R.string.pref_advancedMode;

	public static final int pref_huaweiProtectedApps = R.string.pref_huaweiProtectedApps;

	public static final int pref_httpTest = R.string.pref_httpTest;

	public static final int pref_connectivityTest = R.string.pref_connectivityTest;

	public static final int category_device = R.string.category_device;

	public static final int screen_settings = R.string.screen_settings;

	public static final int category_devTools = R.string.category_devTools;

	public static final int category_devTesting = R.string.category_devTesting;

	public static final int category_developerOptions = R.string.category_developerOptions;

	public static final int title_testSettings = R.string.title_testSettings;
}
