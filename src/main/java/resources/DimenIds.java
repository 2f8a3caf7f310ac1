package resources;

import uk.co.o2.android.mynetwork.R;

/**
 * Sizes of the map legend.
 */
public final class DimenIds {

	public static final int legendCollapsedWidth = R.dimen.legend_collapsed_width;
}
