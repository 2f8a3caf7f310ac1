package res;

import uk.co.o2.android.mynetwork.R;

/**
 * The stars of the survey rating question.
 */
public final class DrawableIds {

	public static final int starEmpty = R.drawable.star_empty;

	public static final int starFilled = R.drawable.star_filled;

	// Option buttons and sub-service ticks of the feedback form.
	public static final int buttonSelected = R.drawable.feedback_button_selected;

	public static final int buttonUnselected = R.drawable.feedback_button_unselected;

	public static final int subServiceButtonChecked = R.drawable.feedback_sub_service_button_checked;

	public static final int subServiceButtonUnchecked = R.drawable.feedback_sub_service_button_unchecked;

	public static final int subServiceChecked = R.drawable.feedback_sub_service_checked;

	public static final int subServiceUnchecked = R.drawable.feedback_sub_service_unchecked;
}
