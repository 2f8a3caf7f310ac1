package mapsresources;

import uk.co.o2.android.mynetwork.R;

/**
 * The label view of a cluster icon (CustomClusterRenderer).
 */
public final class ViewResIds {

	public static final int resId = R.id.amu_text;
}
