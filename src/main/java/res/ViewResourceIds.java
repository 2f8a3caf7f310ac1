package res;

import uk.co.o2.android.mynetwork.R;

/**
 * The benchmark screen's map fragment.
 */
public final class ViewResourceIds {

	public static final int map = R.id.map;
}
