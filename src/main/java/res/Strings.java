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

	// Usage cards: titles and periods.
	public static final int connectionTimeTitle = R.string.card_connection_time_split;

	public static final int signalStrengthTitle = R.string.card_signal_strength;

	public static final int mapCardTitle = R.string.card_map;

	public static final int bearerCardTitle = R.string.card_bearer;

	public static final int connectionTimeCardTitle = R.string.card_connection_time;

	public static final int periodToday = R.string.period_today;

	public static final int periodWeek = R.string.period_one_week;

	public static final int periodOneWeek = R.string.period_one_week;

	public static final int periodAll = R.string.period_all_time;

	public static final int periodAllTime = R.string.period_all_time;

	/** Takes the connected share in percent. */
	public static final int bearerCenterText = R.string.card_bearer_center;

	// What's new pages: the measurement opt-in and the first page.

	public static final int measTitle = R.string.whats_new_meas_title;

	public static final int measBody = R.string.whats_new_meas_body;

	public static final int measButton = R.string.whats_new_meas_button;

	public static final int slideHeader = R.string.whats_new_slide_header;

	public static final int slideBody = R.string.whats_new_slide_body;

	// The Huawei protected-apps alert (HuaweiHelper).

	public static final int huaweiAlertTitle = R.string.huawei_alert_title;

	public static final int huaweiAlertContent = R.string.huawei_alert_content;
}
