package resources;

import uk.co.o2.android.mynetwork.R;

/**
 * Screen titles.
 */
public final class StringResources {

	public static final int enable_measurements_title = R.string.enable_measurements_title;
}
