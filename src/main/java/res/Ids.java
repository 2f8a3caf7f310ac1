package res;

import uk.co.o2.android.mynetwork.R;

/**
 * The container VisualTestPresenter puts a visual test into.
 */
public final class Ids {

	public static final int fragmentContainer = R.id.fragmentContainer;
}
