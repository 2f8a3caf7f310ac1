package res;

import uk.co.o2.android.mynetwork.R;

/**
 * The usage cards' period menu (CardTime).
 */
public final class Menus {

	public static final int timePeriod = R.menu.time_period;
}
