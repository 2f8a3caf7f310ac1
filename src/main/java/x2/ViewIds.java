package x2;

import uk.co.o2.android.mynetwork.R;

/**
 * Views of the portal message component.
 */
public final class ViewIds {

	public static final int listViewItems = R.id.listViewItems;

	public static final int txtViewText = R.id.txtViewText;

	public static final int txtViewTimestamp = R.id.txtViewTimestamp;

	public static final int txtViewTitle = R.id.txtViewTitle;

	public static final int txtViewTopMessage = R.id.txtViewTopMessage;
}
