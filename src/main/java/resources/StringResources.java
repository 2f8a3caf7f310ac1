package resources;

import uk.co.o2.android.mynetwork.R;

/**
 * Screen titles.
 */
public final class StringResources {

	public static final int enable_measurements_title = R.string.enable_measurements_title;

	// Tabs of the usage screen.
	public static final int sb_MyUsage_Tab_Charts = R.string.tab_charts;

	public static final int sb_MyUsage_Tab_History = R.string.tab_history;
}
