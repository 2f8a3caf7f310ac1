package resources;

import uk.co.o2.android.mynetwork.R;

/**
 * Views of the test settings screen, its dialogs and the action bar title.
 */
public final class Ids {

	/** The title in support_actionbar (BaseActivity.setupActionBar). */
	public static final int actionBarTitle = R.id.actionbar_title;

	public static final int configText = R.id.configText;

	public static final int rateLimitEnabled = R.id.rateLimitEnabled;

	public static final int rateLimitCount = R.id.rateLimitCount;

	public static final int rateLimitSeconds = R.id.rateLimitSeconds;

	public static final int batteryDischargeLimitEnabled = R.id.batteryDischargeLimitEnabled;

	public static final int maxBatteryDischargeRate = R.id.maxBatteryDischargeRate;
}
