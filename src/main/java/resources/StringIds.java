package resources;

import uk.co.o2.android.mynetwork.R;

/**
 * Tech support texts.
 */
public final class StringIds {

	public static final int authCodeExpired = R.string.authCodeExpired;

	// Usage cards: titles, periods and units.
	public static final int chartTitle = R.string.card_connectivity;

	public static final int dataUsageTitle = R.string.card_data_usage;

	public static final int deviceDataUsageTitle = R.string.card_device_data_usage;

	public static final int radioBearerTitle = R.string.card_radio_bearer;

	public static final int title_prefix = R.string.card_signal_time;

	public static final int periodToday = R.string.period_today;

	public static final int period_today = R.string.period_today;

	public static final int periodWeek = R.string.period_one_week;

	public static final int period_week = R.string.period_one_week;

	public static final int periodOneWeek = R.string.period_one_week;

	public static final int periodAllTime = R.string.period_all_time;

	public static final int megabytesSuffix = R.string.megabytes_suffix;

	/** Takes the covered share in percent. */
	public static final int bearerCoverageFormat = R.string.card_radio_bearer_coverage;

	// Network status panel (StatusFragment).
	public static final int notifyTitle = R.string.status_notify_title;

	public static final int phoneHint = R.string.status_phone_hint;

	public static final int emailHint = R.string.status_email_hint;

	public static final int errorTitle = R.string.status_error_title;
}
