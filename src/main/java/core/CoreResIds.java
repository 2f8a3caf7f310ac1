package core;

import uk.co.o2.android.mynetwork.R;

/**
 * Preference keys HDMeasure keeps its own state under.
 */
public final class CoreResIds {

	public static final int firstInitKey = R.string.pref_firstInit;

	public static final int measurementsEnabledKey = R.string.pref_measurementsEnabled;
}
