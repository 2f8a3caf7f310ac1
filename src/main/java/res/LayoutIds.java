package res;

import uk.co.o2.android.mynetwork.R;

/**
 * Layouts of the feedback form and its sections.
 */
public final class LayoutIds {

	public static final int feedback_comments = R.layout.feedback_comments;

	public static final int feedback_custom = R.layout.feedback_custom;

	public static final int feedback_details = R.layout.feedback_details;

	public static final int feedback_details_mandatory = R.layout.feedback_details_mandatory;

	public static final int feedback_frequency = R.layout.feedback_frequency;

	public static final int feedback_locale = R.layout.feedback_locale;

	public static final int feedback_service_affected = R.layout.feedback_service_affected;

	public static final int feedbackWhenComponent = R.layout.feedback_when;

	public static final int serviceAffectedItem = R.layout.feedback_service_affected_item;

	public static final int simpleButtonItem = R.layout.feedback_simple_button_item;

	public static final int subServiceItem = R.layout.feedback_sub_service_item;

	public static final int feedbackFragment = R.layout.feedback_fragment;

	// Layouts of the app shell's screens (hdmobile bindings).

	public static final int activity_meas = R.layout.activity_meas;

	public static final int activity_privacy_policy = R.layout.activity_privacy_policy;

	public static final int pin_select_container = R.layout.pin_select_container;

	public static final int sb_hdmobile_help = R.layout.sb_hdmobile_help;

	public static final int slide_login_portal = R.layout.slide_login_portal;

	public static final int whats_new_activity = R.layout.whats_new_activity;

	public static final int whats_new_item = R.layout.whats_new_item;

	public static final int whats_new_meas = R.layout.whats_new_meas;
}
