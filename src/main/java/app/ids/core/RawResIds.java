package app.ids.core;

import uk.co.o2.android.mynetwork.R;

/**
 * The text appearance of the benchmark map's cluster labels (CustomClusterRenderer).
 */
public final class RawResIds {
	
	public static final int resId = R.style.amu_ClusterIcon_TextAppearance;
}
