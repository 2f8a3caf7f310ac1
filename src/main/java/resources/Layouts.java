package resources;

import uk.co.o2.android.mynetwork.R;

/**
 * Layouts of the test settings screen's popup and dialogs.
 */
public final class Layouts {

	public static final int popup_config = R.layout.popup_config;

	public static final int dialog_rate_limit = R.layout.dialog_rate_limit;

	public static final int dialog_battery_discharge = R.layout.dialog_battery_discharge;
}
