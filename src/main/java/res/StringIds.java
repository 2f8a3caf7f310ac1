package res;

import uk.co.o2.android.mynetwork.R;

/**
 * Preference keys read by PreferenceHelper and RunTestHelper; the config writes the same
 * resources through ids.CoreResIds.
 */
public final class StringIds {

	public static final int pref_load_params = R.string.pref_load_params;

	public static final int pref_upgrading = R.string.pref_upgrading;

	public static final int testInterval = R.string.pref_testInterval;

	public static final int hardKillSwitch = R.string.pref_hardKillSwitch;

	public static final int softKillSwitch = R.string.pref_softKillSwitch;

	public static final int fasterUpdate = R.string.pref_fasterUpdate;

	public static final int fasterUpdateInterval = R.string.pref_fasterUpdateInterval;
}
