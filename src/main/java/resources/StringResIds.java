package resources;

import uk.co.o2.android.mynetwork.R;

/**
 * Texts of the battery card.
 */
public final class StringResIds {

	public static final int batteryTitle = R.string.card_battery;

	public static final int periodToday = R.string.period_today;

	public static final int periodWeek = R.string.period_one_week;
}
