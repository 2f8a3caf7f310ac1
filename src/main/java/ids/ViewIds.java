package ids;

import uk.co.o2.android.mynetwork.R;

/**
 * Views of a row of the advanced test history (TestListAdvancedAdapter).
 */
public final class ViewIds {

	public static final int layOuter = R.id.layOuter;

	public static final int txtDate = R.id.txtDate;

	public static final int txtResult = R.id.txtResult;

	public static final int txtUnits = R.id.txtUnits;

	public static final int txtType = R.id.txtType;

	public static final int txtBearer = R.id.txtBearer;

	public static final int txtInfo = R.id.txtInfo;

	public static final int txtSignal = R.id.txtSignal;

	public static final int txtTrigger = R.id.txtTrigger;
}
