package res;

import uk.co.o2.android.mynetwork.R;

/**
 * The container VisualTestPresenter puts a visual test into.
 */
public final class Ids {

	public static final int fragmentContainer = R.id.fragmentContainer;

	// Items of the usage cards' period menu.
	public static final int periodToday = R.id.periodToday;

	public static final int periodOneWeek = R.id.periodOneWeek;

	public static final int periodAllTime = R.id.periodAllTime;

	// What's new pager: its page image, dots and pager.

	public static final int slideImageView = R.id.icon;

	public static final int indicator_container = R.id.indicator_container;

	public static final int viewPager = R.id.view_pager;
}
