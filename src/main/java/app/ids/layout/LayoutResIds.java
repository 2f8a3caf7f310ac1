package app.ids.layout;

import uk.co.o2.android.mynetwork.R;

/**
 * The coverage map's style (a raw JSON resource), which HDCovMap applies to the map.
 */
public final class LayoutResIds {
	
	public static final int resId = R.raw.covmap_style;
}
