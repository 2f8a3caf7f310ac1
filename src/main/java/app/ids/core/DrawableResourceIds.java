package app.ids.core;

import uk.co.o2.android.mynetwork.R;

/**
 * Benchmark icons.
 */
public final class DrawableResourceIds {

	public static final int throttleWarning = R.drawable.throttle_warning;
}
