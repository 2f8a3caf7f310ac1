package res;

import uk.co.o2.android.mynetwork.R;

/**
 * Notification texts and the data-limit preference key (NotificationHelper).
 */
public final class Strings {

	public static final int notification_title = R.string.notification_title;

	public static final int battery_notification = R.string.battery_notification;

	public static final int data_quota_notification = R.string.data_quota_notification;

	/** Takes the app name and survey_notification_arg. */
	public static final int survey_notification = R.string.survey_notification;

	public static final int survey_notification_arg = R.string.survey_notification_arg;

	/** Takes the new version. */
	public static final int update_app_notification = R.string.update_app_notification;

	public static final int key_use_data_limit = R.string.key_use_data_limit;
}
