package res;

import uk.co.o2.android.mynetwork.R;

/**
 * Texts of the portal summary, issues and alert place screens, and of the CPU load card.
 */
public final class StringRes {

	public static final int loadTitle = R.string.card_load;

	public static final int periodToday = R.string.period_today;

	public static final int periodOneWeek = R.string.period_one_week;

	public static final int disable_measurements = R.string.disable_measurements;

	public static final int enable_measurements = R.string.enable_measurements;

	public static final int issueLocation = R.string.issueLocation;

	public static final int issueState = R.string.issueState;

	public static final int issuesTitle = R.string.issuesTitle;

	public static final int labelLastChecked = R.string.labelLastChecked;

	public static final int labelLocation = R.string.labelLocation;

	public static final int labelReference = R.string.labelReference;

	public static final int labelStatus = R.string.labelStatus;

	public static final int labelSubmitted = R.string.labelSubmitted;

	public static final int labelSubmittedVia = R.string.labelSubmittedVia;

	public static final int measurements_disabled = R.string.measurements_disabled;

	public static final int measurements_enabled = R.string.measurements_enabled;

	public static final int portal_id_num = R.string.portal_id_num;

	public static final int portal_location = R.string.portal_location;

	public static final int portal_place_alert_current_status = R.string.portal_place_alert_current_status;

	public static final int portal_place_alert_last_status_check_on = R.string.portal_place_alert_last_status_check_on;

	public static final int portal_place_alert_submitted = R.string.portal_place_alert_submitted;

	public static final int portal_street_address = R.string.portal_street_address;

	public static final int summaryAlertsTitle = R.string.summaryAlertsTitle;

	public static final int summaryIssuesTitle = R.string.summaryIssuesTitle;

	public static final int summaryMeasurementsTitle = R.string.summaryMeasurementsTitle;

	public static final int summaryTitle = R.string.summaryTitle;

	public static final int valueReferenceKmp = R.string.valueReferenceKmp;

	public static final int valueReferenceNi = R.string.valueReferenceNi;
}
