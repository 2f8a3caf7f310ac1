package preferences;

import uk.co.o2.android.mynetwork.R;

/**
 * Rate-limit preference keys read by RunTests; the config writes them through ids.CoreResIds.
 */
public final class PreferenceKeys {

	public static final int rateLimitEnabled = R.string.pref_rateLimitEnabled;

	/** Metres. */
	public static final int rateLimitRadius = R.string.pref_rateLimitCount;

	/** Seconds. */
	public static final int rateLimitTime = R.string.pref_rateLimitSeconds;
}
