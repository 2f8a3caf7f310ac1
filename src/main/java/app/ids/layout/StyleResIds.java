package app.ids.layout;

import uk.co.o2.android.mynetwork.R;

/**
 * The attribution line HDCovMap shows under the coverage map (a string).
 */
public final class StyleResIds {
	
	public static final int resId = R.string.covmap_attribution;
}
