package resources;

import uk.co.o2.android.mynetwork.R;

/**
 * Texts of the portal alert places.
 */
public final class StringRes {

	public static final int alerts_quota = R.string.alerts_quota;

	public static final int title_alerts = R.string.title_alerts;
}
