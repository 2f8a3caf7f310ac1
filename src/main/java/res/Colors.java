package res;

import uk.co.o2.android.mynetwork.R;

/**
 * The usage map card's cluster colour.
 */
public final class Colors {

	public static final int mapCluster = R.color.colorCluster;
}
