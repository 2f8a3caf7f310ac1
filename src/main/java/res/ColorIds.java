package res;

import uk.co.o2.android.mynetwork.R;

/**
 * Text colours of the feedback form's option buttons.
 */
public final class ColorIds {

	public static final int buttonTextSelected = R.color.feedback_button_text_selected;

	public static final int buttonTextUnselected = R.color.feedback_button_text_unselected;
}
