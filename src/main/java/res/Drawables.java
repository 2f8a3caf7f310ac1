package res;

import uk.co.o2.android.mynetwork.R;

/**
 * Small icons of the notifications.
 */
public final class Drawables {

	public static final int notification_icon = R.drawable.notification_icon;

	public static final int survey_notification_icon = R.drawable.survey_notification_icon;

	// Map pin picker's selected entry and the what's new image.

	public static final int selectedBackground = R.drawable.pin_selected_background;

	public static final int slideImage = R.drawable.whats_new_slide_image;
}
