package res;

import uk.co.o2.android.mynetwork.R;

/**
 * Formats of the benchmark screen.
 */
public final class StringResourceIds {

	public static final int cellIdFormat = R.string.cellIdFormat;

	public static final int bearerFormat = R.string.bearerFormat;

	public static final int signalStrengthFormat = R.string.signalStrengthFormat;

	public static final int testRunCountFormat = R.string.testRunCountFormat;

	public static final int operatorFormat = R.string.operatorFormat;

	public static final int asuFormat = R.string.asuFormat;
}
