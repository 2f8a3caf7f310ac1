package res;

import uk.co.o2.android.mynetwork.R;

/**
 * The stars of the survey rating question.
 */
public final class DrawableIds {

	public static final int starEmpty = R.drawable.star_empty;

	public static final int starFilled = R.drawable.star_filled;
}
