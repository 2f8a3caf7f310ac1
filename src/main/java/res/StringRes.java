package res;

import uk.co.o2.android.mynetwork.R;

/**
 * Texts of the CPU load card.
 */
public final class StringRes {

	public static final int loadTitle = R.string.card_load;

	public static final int periodToday = R.string.period_today;

	public static final int periodOneWeek = R.string.period_one_week;
}
